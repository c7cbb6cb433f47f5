/*
 * The config of a probe beyond its settings, read from the probe's config element (readXml) or a
 * settings map (readFrom, writeTo), e.g. how the probe names its hotspots. A subclass may declare
 * user scripts by key (getScriptKeys): the config element gives a script's Java source in the
 * attribute named by its key, as the body of a method with the declared parameters and return
 * type, e.g.
 *   <probe name="..." hotspotNameType="script" hotspotScript="return record.getTopic();"/>
 * readXml compiles each script given, and getScript gives it as an instance of the key's script
 * interface, whose one method calls the body.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class ProbeRequestData {
    private final Map<String, Object> scripts = new HashMap<>();

    /**
     * Reads the config element and compiles its scripts. Throws IOException when a script does
     * not compile.
     */
    public void readXml(XMLElement element) throws IOException {
        scripts.clear();
        for (String key : getScriptKeys()) {
            String source = element.getStringAttribute(key, null);
            if (source != null) {
                scripts.put(key, ScriptCompiler.compile(this, key, source));
            }
        }
    }

    /**
     * The compiled script of the key, or null when the config gives none.
     */
    public Object getScript(String key) {
        return scripts.get(key);
    }

    public String[] getScriptKeys() {
        return new String[0];
    }

    /**
     * The binary names of the parameter types of the key's script.
     */
    public String[] getScriptParameterTypes(String key) {
        return new String[0];
    }

    public String[] getScriptParameterNames(String key) {
        return new String[0];
    }

    public Class getScriptReturnType(String key) {
        return Object.class;
    }

    /**
     * The interface whose one method the key's script implements.
     */
    public Class getScriptInterface(String key) {
        return getScriptClass(key);
    }

    public Class getScriptClass(String key) {
        return null;
    }

    /**
     * Whether the key's script is used with the current settings.
     */
    public boolean isScriptActive(String key) {
        return false;
    }

    /**
     * Reads the settings from a settings map (a Map of String to String).
     */
    public void readFrom(Object settings) {
    }

    /**
     * Writes the settings that differ from their defaults to a settings map.
     */
    public void writeTo(Object settings) {
    }

    protected String readString(Object settings, String key, String defaultValue) {
        String value = settingsMap(settings).get(key);
        return value != null ? value : defaultValue;
    }

    protected boolean readBoolean(Object settings, String key, boolean defaultValue) {
        String value = settingsMap(settings).get(key);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    protected void writeString(Object settings, String key, String value, String defaultValue) {
        if (value != null && !value.equals(defaultValue)) {
            settingsMap(settings).put(key, value);
        }
    }

    protected void writeBoolean(Object settings, String key, boolean value, boolean defaultValue) {
        if (value != defaultValue) {
            settingsMap(settings).put(key, String.valueOf(value));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> settingsMap(Object settings) {
        return (Map<String, String>) settings;
    }

    /**
     * Configs are equal when they are of the same class with equal settings (isEqual).
     */
    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && isEqual((ProbeRequestData) other);
    }

    protected boolean isEqual(ProbeRequestData other) {
        return dataEquals(other);
    }

    protected boolean dataEquals(ProbeRequestData other) {
        return true;
    }
}
