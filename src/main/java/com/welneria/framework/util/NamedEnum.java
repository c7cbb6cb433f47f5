package com.welneria.framework.util;

/*
 * An enum that is saved under a property name and offers all its values.
 */
public interface NamedEnum {
    String getPropertyName();

    Enum[] getEnumValues();
}
