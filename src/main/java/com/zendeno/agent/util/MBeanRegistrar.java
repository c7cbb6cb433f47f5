/*
 * Decides when the agent's MBean is registered. A VM started with the agent registers it once the
 * native side reports that the VM's management is set up (initMBean); until then the platform
 * MBean server is left alone, so the application can still pick its own MBean server builder.
 * A VM the agent attached to is already running, and vmInit registers the MBean right away.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.mbean.MBeanRegistry;

public class MBeanRegistrar {
    private static boolean waitingForVm;

    private MBeanRegistrar() {
    }

    public static synchronized void init(boolean isAttached) {
        waitingForVm = !isAttached;
    }

    public static synchronized void registerMBean() {
        if (waitingForVm) {
            waitingForVm = false;
            MBeanRegistry.register();
        }
    }
}
