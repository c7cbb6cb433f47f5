package com.zendeno.core;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/*
 * The labels of the core library, read from the messages bundle beside this class. A missing key gives
 * the key itself, since labels are read in enum initialisers.
 */
public final class Messages {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.zendeno.core.messages");

    private Messages() {
    }

    public static String get(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public static String text(String key) {
        return get(key);
    }
}
