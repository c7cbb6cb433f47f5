package com.zendeno.core.session;

/**
 * The settings of a saved snapshot.
 */
public class SnapshotSettings {
}
