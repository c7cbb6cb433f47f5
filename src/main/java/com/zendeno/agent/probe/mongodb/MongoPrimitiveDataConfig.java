/*
 * Holds a single keepPrimitiveData option, false by default, read from an XML element or a generic
 * settings object and written back with false as the default value.
 */
package com.zendeno.agent.probe.mongodb;

import com.zendeno.agent.probe.ProbeRequestData;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class MongoPrimitiveDataConfig extends com.zendeno.agent.probe.ProbeRequestData {

    private static final String KEEP_PRIMITIVE_DATA = "keepPrimitiveData";
    private static final boolean DEFAULT_KEEP_PRIMITIVE_DATA = false;

    private boolean keepPrimitiveData;

    public MongoPrimitiveDataConfig() {
        keepPrimitiveData = DEFAULT_KEEP_PRIMITIVE_DATA;
    }

    public boolean isKeepPrimitiveData() {
        return keepPrimitiveData;
    }

    public void setKeepPrimitiveData(boolean keepPrimitiveData) {
        this.keepPrimitiveData = keepPrimitiveData;
    }

    @Override
    public void readXml(XMLElement element) throws IOException {
        super.readXml(element);
        // The current value is the fallback, so a missing attribute keeps whatever was set before.
        keepPrimitiveData = element.getBooleanAttribute(KEEP_PRIMITIVE_DATA, keepPrimitiveData);
    }

    @Override
    public void readFrom(Object value) {
        // A missing key keeps the current value, as in readXml.
        keepPrimitiveData = readBoolean(value, KEEP_PRIMITIVE_DATA, keepPrimitiveData);
    }

    @Override
    public void writeTo(Object value) {
        writeBoolean(value, KEEP_PRIMITIVE_DATA, keepPrimitiveData, DEFAULT_KEEP_PRIMITIVE_DATA);
    }

    @Override
    protected boolean isEqual(ProbeRequestData o) {
        // Equality rests on the flag alone, and hashCode returns 1 for true and 0 for false, so
        // equal configurations hash alike.
        MongoPrimitiveDataConfig that = (MongoPrimitiveDataConfig)o;
        if (keepPrimitiveData != that.keepPrimitiveData) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return keepPrimitiveData ? 1 : 0;
    }
}
