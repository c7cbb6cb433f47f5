/*
 * The library version an interception needs. HIBERNATE_4 means Hibernate 4 or later.
 */
package com.zendeno.agent.util;

public enum LibraryVersion {
    HIBERNATE_4
}
