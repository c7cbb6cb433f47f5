/*
 * Runs the actions of the config's triggers. A trigger element names its event; its child
 * elements are the actions, e.g. <trigger event="shutdown"><heapdump file="exit.hprof"/></trigger>.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.Agent;
import com.zendeno.agent.config.ConfigParser;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.logging.DefaultLog;

public class TriggerManager {
    private TriggerManager() {
    }

    /**
     * Runs the actions of the current config's shutdown triggers, in config order.
     */
    public static void handleShutdownActions() {
        XMLElement config = ConfigParser.getCurrentConfig();
        if (config == null) {
            return;
        }
        for (XMLElement trigger : config.getChildren()) {
            if ("trigger".equals(trigger.getName())
                    && "shutdown".equals(trigger.getStringAttribute("event", null))) {
                for (XMLElement action : trigger.getChildren()) {
                    runAction(action);
                }
            }
        }
    }

    /**
     * A heapdump action writes an HPROF file to its file attribute, or to a temp file when it has
     * none.
     */
    private static void runAction(XMLElement action) {
        if ("heapdump".equals(action.getName())) {
            String file = action.getStringAttribute("file", null);
            Agent.triggerHprofDump(file, file != null, false, true);
        } else {
            DefaultLog.INSTANCE.info("Unknown trigger action " + action.getName());
        }
    }
}
