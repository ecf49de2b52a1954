package com.cocos.analytics.b;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Buffers events in memory and moves them into the database on the scheduler thread. Uploads run
 * on a separate single thread, so the scheduler never waits on a post.
 */
public final class a {

    // runs the periodic upload check and the heartbeat
    private ScheduledExecutorService a = null;
    // runs the actual upload of stored logs
    ExecutorService b_3 = null;
    Future c = null;
    // guards the queue of events not yet stored
    private static final Object e = new Object();
    private JSONArray d = new JSONArray();
    boolean f_3 = false;

    public a() {
        a = Executors.newSingleThreadScheduledExecutor();
        // These use fixed delay, not fixed rate. The first check runs after 30 s and each later
        // one 30 s after the previous finished. The heartbeat uses 60 s.
        a.scheduleWithFixedDelay(new b(this), 30L, 30L, TimeUnit.SECONDS);
        a.scheduleWithFixedDelay(new c(this), 60L, 60L, TimeUnit.SECONDS);
        b_3 = Executors.newSingleThreadExecutor();
    }

    private synchronized void a(String type, String content) {
        if (!f.b()) {
            com.cocos.analytics.c.b.b("addRecordToDataBase, database init failed!");
            return;
        }

        f.a(type, a(content));
    }

    /**
     * Null content gives null bytes, so the stored record has no body.
     */
    private static byte[] a(String content) {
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
    final void d() {
        if (d == null) {
            return;
        }

        synchronized (e) {
            for (int i = 0; i < d.length(); ++i) {
                try {
                    a("userEvent", d.get(i).toString());
                } catch (JSONException e) {
                    com.cocos.analytics.c.b.a(e);
                }
            }
            // The buffer is replaced only after every entry was handed to the database. An entry
            // that fails to read is logged and dropped.
            d = new JSONArray();
        }
    }

    public final void a() {
        com.cocos.analytics.c.b.c("destroy...");
        d();
        // lets a running upload finish, then ends both threads and the periodic tasks
        a.shutdown();
        b_3.shutdown();
    }

    public final void a(com.cocos.analytics.a.c event) {
        if (d == null) {
            return;
        }

        synchronized (e) {
            d.put(event.b());
            // Each queued event also triggers an immediate flush and upload check, besides the 30
            // s cycle.
            a.execute(new e(this));
        }
    }

    public final void b() {
        f_3 = false;
    }

    public final void c() {
        f_3 = true;
    }
}
