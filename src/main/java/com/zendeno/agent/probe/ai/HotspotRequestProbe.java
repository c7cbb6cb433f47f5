/*
 * Holds the probe setting that decides whether hotspot names come from the model name or from a
 * user script, and declares the single script slot that this setting enables. The name type is
 * loaded from XML or from a settings object and written back as its string value. The script is
 * exposed and active only while the type is SCRIPT.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.ProbeRequestData;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.ModelRequest;
import com.zendeno.api.agent.ScriptContext;

import java.io.IOException;

public class HotspotRequestProbe extends ProbeRequestData
{
    public static final String HOTSPOT_SCRIPT_KEY = "hotspotScript";
    private static final String HOTSPOT_NAME_TYPE_KEY = "hotspotNameType";

    private static final HotspotNameType DEFAULT_NAME_TYPE = HotspotNameType.MODEL_NAME;

    /**
     * Starts as MODEL_NAME, so a probe that has never been configured uses model names.
     */
    private HotspotNameType nameType = DEFAULT_NAME_TYPE;

    public HotspotNameType getNameType()
    {
        return nameType;
    }

    public void setNameType(HotspotNameType nameType)
    {
        this.nameType = nameType;
    }

    public RequestResolverScript getScriptResolver()
    {
        if (getNameType() == HotspotNameType.SCRIPT)
        {
            // The cast relies on getScriptClass declaring RequestResolverScript for this key.
            return (RequestResolverScript) getScript(HOTSPOT_SCRIPT_KEY);
        }
        // With MODEL_NAME there is no resolver, so callers must handle null.
        return null;
    }

    @Override
    public void readXml(XMLElement xmlProbeRequest) throws IOException
    {
        super.readXml(xmlProbeRequest);
        // The current value is the fallback, so a missing or unrecognised attribute keeps whatever
        // was set before.
        nameType = HotspotNameType.fromValue(xmlProbeRequest.getStringAttribute(HOTSPOT_NAME_TYPE_KEY, ""), nameType);
    }

    @Override
    public void readFrom(Object settings)
    {
        // Same fallback rule as readXml, using the current name type.
        nameType = HotspotNameType.fromValue(readString(settings, HOTSPOT_NAME_TYPE_KEY, ""), nameType);
    }

    @Override
    public void writeTo(Object settings)
    {
        // Writes the value string, not the enum name, so readFrom can parse it back with
        // fromValue.
        writeString(settings, HOTSPOT_NAME_TYPE_KEY, nameType.getValue(), DEFAULT_NAME_TYPE.getValue());
    }

    @Override
    public String[] getScriptKeys()
    {
        return new String[]{HOTSPOT_SCRIPT_KEY};
    }

    @Override
    public String[] getScriptParameterTypes(String key)
    {
        // The script gets the script context and the model request in that order, matching the
        // parameter names below.
        return new String[]{ScriptContext.class.getName(), ModelRequest.class.getName()};
    }

    @Override
    public String[] getScriptParameterNames(String key)
    {
        return new String[]{"scriptContext", "modelRequest"};
    }

    @Override
    public Class getScriptReturnType(String key)
    {
        return String.class;
    }

    @Override
    public Class getScriptClass(String key)
    {
        return RequestResolverScript.class;
    }

    @Override
    public boolean isScriptActive(String key)
    {
        // Follows the same rule as getScriptResolver, so the script counts as active exactly when
        // it would be returned.
        return nameType == HotspotNameType.SCRIPT;
    }

    @Override
    protected boolean dataEquals(ProbeRequestData otherProbeRequest)
    {
        // The cast assumes the other request is also a HotspotRequestProbe.
        HotspotRequestProbe hotspotRequestProbe = (HotspotRequestProbe) otherProbeRequest;
        return nameType == hotspotRequestProbe.nameType;
    }

    @Override
    public int hashCode()
    {
        // Uses only nameType, which keeps it consistent with dataEquals.
        return nameType.hashCode();
    }
}
