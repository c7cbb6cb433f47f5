/*
 * One MongoDB operation as the probe records it: a payload named after its group (the collection
 * and operation) whose description is the event's text, with the event type (0 read, 1 getMore,
 * 2 update, 3 insert or bulk write, 4 delete, 5 command). A failed operation carries its error in
 * the description.
 */
package com.zendeno.agent.probe.mongodb;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ProbeMetaData;

public class MongoEvent extends BasePayloadInfo
{
	private final int type;
	private long timeStampMicro;

	public MongoEvent(ProbeContext context, int type, String group, String description, ProbeMetaData metaData)
	{
		super(ProbeHandler.getZendeNoDescriptor(group));
		this.type = type;
		setDescription(context, description);
	}

	@Override
	public int getType()
	{
		return -47;
	}

	/**
	 * The event type, the index of its name in the probe's custom type names.
	 */
	public int getGroupKey()
	{
		return type;
	}

	/**
	 * The agent's counter when the payload was filled in under the site that opened it.
	 */
	public void setTimeStampMicro(long timeStampMicro)
	{
		this.timeStampMicro = timeStampMicro;
	}

	/**
	 * The number of operations the event stands for.
	 */
	public long getPrimaryCount()
	{
		return 1;
	}

	void failed(Throwable error)
	{
		setDescription(null, getDescription() + " failed: " + error.getClass().getSimpleName() + ": " + error.getMessage());
	}
}
