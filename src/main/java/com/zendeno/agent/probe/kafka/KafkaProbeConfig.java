/*
 * Holds the Kafka probe's naming and stream settings: which source names hotspots (topic or
 * script), which names events (hotspot or script), and whether Kafka Streams threads are recorded.
 * The values are read from XML or a settings object and written back under the same keys. The
 * script metadata methods describe the two user scripts, whose record parameter type comes from
 * the subclass's getRecordClass. Script getters return null unless the matching mode is SCRIPT.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.probe.ProbeRequestData;
import com.zendeno.agent.scripts.EventNameScript;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.ScriptContext;

import java.io.IOException;

public abstract class KafkaProbeConfig extends ProbeRequestData {

  public static final String HOTSPOT_SCRIPT_KEY = "hotspotScript";
  public static final String EVENT_SCRIPT_KEY = "eventScript";


  /**
   * Keys for the three persisted values, shared by readXml, readFrom and writeTo.
   */
  private static final String HOTSPOT_NAME_TYPE_KEY = "hotspotNameType";
  private static final String EVENT_NAME_TYPE_KEY = "eventNameType";
  private static final String RECORD_STREAMS_KEY = "recordStreams";

  private static final HotspotNameType defaultHotspotNameType = HotspotNameType.TOPIC;
  private HotspotNameType hotspotNameType = defaultHotspotNameType;

  private static final EventNameType defaultEventNameType = EventNameType.HOTSPOT;
  private EventNameType eventNameType = defaultEventNameType;

  public static final boolean DEFAULT_RECORD_STREAMS = false;

  private boolean recordStreams = DEFAULT_RECORD_STREAMS;

  protected abstract Class<?> getRecordClass();

  public EventNameType getEventNameType() {
    return eventNameType;
  }

  public void setEventNameType(EventNameType eventNameType) {
    this.eventNameType = eventNameType;
  }

  public HotspotNameType getHotspotNameType() {
    return hotspotNameType;
  }

  public void setHotspotNameType(HotspotNameType hotspotNameType) {
    this.hotspotNameType = hotspotNameType;
  }

  public boolean isRecordStreams() {
    return recordStreams;
  }

  public void setRecordStreams(boolean recordStreams) {
    this.recordStreams = recordStreams;
  }


  public RequestResolverScript getHotspotScript() {
    // A null result here makes KafkaProbe name records by topic.
    if (getHotspotNameType() == HotspotNameType.SCRIPT) {
      return (RequestResolverScript)getScript("hotspotScript");
    }
    return null;
  }

  public EventNameScript getEventScript() {
    if (getEventNameType() == EventNameType.SCRIPT) {
      return (EventNameScript) getScript("eventScript");
    }
    return null;
  }

  @Override
  public void readXml(XMLElement xml) throws IOException {
    super.readXml(xml);
    // The current value is the fallback, so a missing attribute (read as an empty string) or an
    // unrecognised one leaves the setting unchanged.
    hotspotNameType = HotspotNameType.fromValue(xml.getStringAttribute(HOTSPOT_NAME_TYPE_KEY, ""), hotspotNameType);
    eventNameType = EventNameType.fromValue(xml.getStringAttribute(EVENT_NAME_TYPE_KEY, ""), eventNameType);
    recordStreams = xml.getBooleanAttribute(RECORD_STREAMS_KEY, recordStreams);
  }

  @Override
  public void readFrom(Object settings) {

    // Same fallback rule as readXml: absent or unknown values keep the current setting.
    hotspotNameType = HotspotNameType.fromValue(readString(settings, HOTSPOT_NAME_TYPE_KEY, ""), hotspotNameType);
    eventNameType = EventNameType.fromValue(readString(settings, EVENT_NAME_TYPE_KEY, ""), eventNameType);
    recordStreams = readBoolean(settings, RECORD_STREAMS_KEY, recordStreams);
  }

  @Override
  public void writeTo(Object settings) {
    // Writes the getValue strings that fromValue maps back, each paired with its default.
    writeString(settings, HOTSPOT_NAME_TYPE_KEY, hotspotNameType.getValue(), defaultHotspotNameType.getValue());
    writeString(settings, EVENT_NAME_TYPE_KEY, eventNameType.getValue(), defaultEventNameType.getValue());
    writeBoolean(settings, RECORD_STREAMS_KEY, recordStreams, DEFAULT_RECORD_STREAMS);
  }

  @Override
  public String[] getScriptKeys() {
    return new String[]{HOTSPOT_SCRIPT_KEY, EVENT_SCRIPT_KEY};
  }

  @Override
  public String[] getScriptParameterTypes(String scriptKey) {
    // Any key other than the hotspot key is treated as the event script. That script gets an extra
    // String parameter, the hotspot name that KafkaProbe passes to EventNameScript.getName.
    if (scriptKey.equals(HOTSPOT_SCRIPT_KEY)) {
      return new String[]{ScriptContext.class.getName(), getRecordClass().getName()};
    } else {
      return new String[]{ScriptContext.class.getName(), getRecordClass().getName(), String.class.getName()};
    }
  }

  @Override
  public String[] getScriptParameterNames(String scriptKey) {
    if (scriptKey.equals(HOTSPOT_SCRIPT_KEY)) {
      return new String[]{"scriptContext", "record"};
    } else {
      return new String[]{"scriptContext", "record", "hotspotName"};
    }
  }

  @Override
  public Class getScriptReturnType(String scriptKey) {
    return String.class;
  }

  @Override
  public Class getScriptInterface(String scriptKey) {
    if (scriptKey.equals(HOTSPOT_SCRIPT_KEY)) {
      return RequestResolverScript.class;
    } else {
      return EventNameScript.class;
    }
  }

  @Override
  public boolean isScriptActive(String scriptKey) {
    // Mirrors the conditions in getHotspotScript and getEventScript.
    if (scriptKey.equals(HOTSPOT_SCRIPT_KEY)) {
      return hotspotNameType == HotspotNameType.SCRIPT;
    } else {
      return eventNameType == EventNameType.SCRIPT;
    }
  }

  @Override
  protected boolean isEqual(ProbeRequestData probeData) {
    // Compares only the three fields held here; the argument must be a KafkaProbeConfig for the
    // cast to succeed.
    KafkaProbeConfig otherConfig = (KafkaProbeConfig)probeData;
    return hotspotNameType == otherConfig.hotspotNameType
        && eventNameType == otherConfig.eventNameType
        && recordStreams == otherConfig.recordStreams;
  }

  @Override
  public int hashCode() {
    // Uses the same three fields that isEqual compares.
    int result = hotspotNameType.hashCode();
    result = 31 * result + eventNameType.hashCode();
    result = 31 * result + (recordStreams ? 1 : 0);
    return result;
  }

}
