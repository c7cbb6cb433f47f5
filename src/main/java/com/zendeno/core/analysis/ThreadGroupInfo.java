package com.zendeno.core.analysis;

/**
 * A thread group of a thread dump.
 */
public final class ThreadGroupInfo {

    private final String groupName;

    public ThreadGroupInfo(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
