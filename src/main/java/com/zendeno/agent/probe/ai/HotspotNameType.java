/*
 * Lists the two ways a hotspot name can be chosen, and ties each to the string stored in settings.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.agent.EnumNames;

public enum HotspotNameType
{
    MODEL_NAME("modelName"),
    SCRIPT("script");

    /**
     * Matches on the stored value, not the constant name, so "script" gives SCRIPT while "Script",
     * null or an unknown string gives defaultValue.
     */
    public static HotspotNameType fromValue(String value, HotspotNameType defaultValue)
    {
        for (HotspotNameType hotspotNameType : values())
        {
            if (hotspotNameType.value.equals(value))
            {
                return hotspotNameType;
            }
        }
        return defaultValue;
    }

    private final String value;

    HotspotNameType(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public String toString()
    {
        return EnumNames.getDisplayName(this);
    }
}
