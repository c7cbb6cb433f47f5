/*
 * Records the garbage collections of the JVM from the collectors' notifications. Each record holds
 * the collector, the kind of collection, its cause, its start on the native counter's time line
 * (microseconds) and its duration in milliseconds.
 */
package com.zendeno.agent.gc;

import com.sun.management.GarbageCollectionNotificationInfo;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

public class GcRecorder {
    public record Gc(String collector, String action, String cause, long startMicros,
                     long durationMillis) {
    }

    private static final List<Gc> records = new ArrayList<>();
    private static final NotificationListener listener = GcRecorder::handleNotification;

    private static volatile boolean recording;
    private static boolean listening;
    /**
     * Added to a wall-clock time in microseconds, gives the time on the native counter.
     */
    private static volatile long counterOffset;

    private GcRecorder() {
    }

    /**
     * Starts recording. counterOffset is the native counter minus the wall clock, in microseconds.
     */
    public static synchronized void startRecording(long counterOffset) {
        GcRecorder.counterOffset = counterOffset;
        if (!listening) {
            for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
                ((NotificationEmitter) collector).addNotificationListener(listener, null, null);
            }
            listening = true;
        }
        recording = true;
    }

    /**
     * Stops recording. With enableInstrumentation, the listeners stay on the collectors for the
     * next start; without, they are removed.
     */
    public static synchronized void stopRecording(boolean enableInstrumentation) {
        recording = false;
        if (listening && !enableInstrumentation) {
            for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
                try {
                    ((NotificationEmitter) collector).removeNotificationListener(listener);
                } catch (ListenerNotFoundException ignored) {
                }
            }
            listening = false;
        }
    }

    public static boolean isRecording() {
        return recording;
    }

    /**
     * The collections recorded so far, oldest first.
     */
    public static synchronized List<Gc> getRecords() {
        return new ArrayList<>(records);
    }

    private static void handleNotification(Notification notification, Object handback) {
        if (!recording || !GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION
                .equals(notification.getType())) {
            return;
        }
        GarbageCollectionNotificationInfo info =
                GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());
        long startWallMillis = ManagementFactory.getRuntimeMXBean().getStartTime()
                + info.getGcInfo().getStartTime();
        Gc gc = new Gc(info.getGcName(), info.getGcAction(), info.getGcCause(),
                startWallMillis * 1000 + counterOffset, info.getGcInfo().getDuration());
        synchronized (GcRecorder.class) {
            records.add(gc);
        }
    }
}
