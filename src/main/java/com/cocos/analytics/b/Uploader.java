/*
 * Buffers analytics events in memory and hands them to addRecordToDataBase, with background
 * threads for periodic work. The constructor starts one scheduled thread that runs
 * PeriodicUploadCheck every 30 s and HeartbeatTask every 60 s, plus a single-thread executor for
 * uploads. addEvent appends an event's JSON to eventQueue under QUEUE_LOCK and gives an
 * EventUploadCheck to the scheduler thread. flushEvents drains the same queue as "userEvent"
 * records. destroy flushes first and then shuts both executors, so it has to be the last call: an
 * addEvent after it has its execute rejected.
 */
package com.cocos.analytics.b;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public final class Uploader {

    // runs the periodic upload check and the heartbeat
    private ScheduledExecutorService scheduler = null;
    // runs the actual upload of stored logs
    ExecutorService uploadExecutor = null;
    Future uploadFuture = null;
    // guards the queue of events not yet stored
    private static final Object QUEUE_LOCK = new Object();
    /**
     * Replaced with a fresh array by flushEvents instead of being emptied in place.
     */
    private JSONArray eventQueue = new JSONArray();
    boolean heartbeatOn = false;

    public Uploader() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(new PeriodicUploadCheck(this), 30L, 30L, TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay(new HeartbeatTask(this), 60L, 60L, TimeUnit.SECONDS);
        uploadExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns without writing when f.isOpen() is false, so the record is lost, not retried.
     * Content is stored as UTF-8 bytes, or as null for null content.
     */
    private synchronized void addRecordToDataBase(String type, String content) {
        if (!f.isOpen()) {
            com.cocos.analytics.c.b.error("addRecordToDataBase, database init failed!");
            return;
        }

        f.insert(type, toBytes(content));
    }

    private static byte[] toBytes(String content) {
        byte[] data = null;
        try {
            if (null != content) {
                data = content.getBytes("UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
        }

        return data;
    }

    // moves the queued events into the database
    final void flushEvents() {
        if (eventQueue == null) {
            return;
        }

        // The lock is held from the first read to the swap, so an addEvent in between waits.
        // Releasing it earlier would let an event be appended and then dropped by the swap.
        synchronized (QUEUE_LOCK) {
            for (int i = 0; i < eventQueue.length(); ++i) {
                try {
                    addRecordToDataBase("userEvent", eventQueue.get(i).toString());
                } catch (JSONException e) {
                    com.cocos.analytics.c.b.error(e);
                }
            }
            eventQueue = new JSONArray();
        }
    }

    public final void destroy() {
        com.cocos.analytics.c.b.debug("destroy...");
        flushEvents();
        // lets a running upload finish, then ends both threads and the periodic tasks
        scheduler.shutdown();
        uploadExecutor.shutdown();
    }

    public final void addEvent(com.cocos.analytics.a.c event) {
        if (eventQueue == null) {
            return;
        }

        synchronized (QUEUE_LOCK) {
            eventQueue.put(event.toJson());
            scheduler.execute(new EventUploadCheck(this));
        }
    }

    public final void stopHeartbeat() {
        // Only the flag changes; HeartbeatTask stays scheduled and still runs every 60 s.
        heartbeatOn = false;
    }

    public final void startHeartbeat() {
        heartbeatOn = true;
    }
}
