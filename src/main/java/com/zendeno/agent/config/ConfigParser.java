/*
 * Reads the config the native side sends. The config is an XML document whose root element
 * carries the recording switches, e.g.
 *   <config cpuRecording="true" allocRecording="false" samplingInterval="1000">
 *     <probe name="builtin.GCProbe" recording="true"/>
 *     <trigger event="shutdown"><heapdump file="exit.hprof"/></trigger>
 *   </config>
 * The probe elements are read by the probe handler, samplingInterval by the sampler and the
 * triggers by the trigger manager.
 */
package com.zendeno.agent.config;

import com.zendeno.agent.RecordingState;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class ConfigParser {
    private static volatile XMLElement currentConfig;

    private ConfigParser() {
    }

    /**
     * Parses the config from its UTF-8 bytes and keeps it as the current config. The recording
     * the root element asks for is written to recordingSwitches for the native side, which
     * switches it: [0] CPU, [1] allocation, 1 = on. A config that can't be parsed throws
     * IllegalArgumentException with a message that starts with zendenoPrefix and names the
     * config id. The plain XML config has no counterpart for the native options in nativeOptions, so
     * they are not read.
     */
    public static XMLElement parse(int configId, byte[] data, String zendenoPrefix,
                                   int[] recordingSwitches, int[] nativeOptions) {
        XMLElement config;
        try {
            config = XMLElement.parse(data);
        } catch (IOException e) {
            throw new IllegalArgumentException(
                    zendenoPrefix + "Config " + configId + " can't be read: " + e.getMessage(), e);
        }
        recordingSwitches[0] = config.getBooleanAttribute("cpuRecording", false) ? 1 : 0;
        recordingSwitches[1] = config.getBooleanAttribute("allocRecording", false) ? 1 : 0;
        currentConfig = config;
        return config;
    }

    /**
     * The config parsed last, null before the first.
     */
    public static XMLElement getCurrentConfig() {
        return currentConfig;
    }

    /**
     * Turns the recording state back on when the current config asks for CPU or allocation
     * recording.
     */
    public static void resumeRecording() {
        XMLElement config = currentConfig;
        if (config != null && (config.getBooleanAttribute("cpuRecording", false)
                || config.getBooleanAttribute("allocRecording", false))) {
            RecordingState.setRecording(true);
        }
    }
}
