/*
 * The agent's MBean on the platform MBean server.
 */
package com.zendeno.agent.mbean;

import com.zendeno.agent.Agent;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import java.lang.management.ManagementFactory;

public class MBeanRegistry {
    private static final String OBJECT_NAME = "com.zendeno.agent:type=Agent";

    public interface AgentMXBean {
        long getInstanceId();

        boolean isCpuRecording();
    }

    private MBeanRegistry() {
    }

    /**
     * Registers the MBean unless it is registered already.
     */
    public static synchronized void register() {
        try {
            ObjectName name = new ObjectName(OBJECT_NAME);
            if (!ManagementFactory.getPlatformMBeanServer().isRegistered(name)) {
                AgentMXBean bean = new AgentMXBean() {
                    @Override
                    public long getInstanceId() {
                        return Agent.getInstanceId();
                    }

                    @Override
                    public boolean isCpuRecording() {
                        return Agent.isCpuRecording();
                    }
                };
                ManagementFactory.getPlatformMBeanServer().registerMBean(
                        new StandardMBean(bean, AgentMXBean.class, true), name);
            }
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }
}
