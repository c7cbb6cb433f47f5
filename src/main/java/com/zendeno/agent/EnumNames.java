/*
 * Display names of enum constants, as the probes' settings show them: PROBE_RECORDING is shown
 * as "Probe recording".
 */
package com.zendeno.agent;

import java.util.Locale;

public class EnumNames {
    private EnumNames() {
    }

    public static String getDisplayName(Enum<?> constant) {
        String words = constant.name().replace('_', ' ').toLowerCase(Locale.ROOT);
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
