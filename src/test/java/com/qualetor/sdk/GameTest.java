package com.qualetor.sdk;

import com.qualetor.example.Start;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;

/**
 * Base of the job tests: the game's activity is launched as the start launches it, and every
 * message the game receives (the Unity stand-in prints one line each) is collected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTest {
    protected Start.Player player;
    private PrintStream originalOut;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private int consumed;

    @Before
    public void launchGame() {
        originalOut = System.out;
        final PrintStream original = originalOut;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                synchronized (captured) {
                    captured.write(b);
                }
            }
        }, true));
        player = Start.Player.launch();
    }

    @After
    public void restoreOut() {
        System.setOut(originalOut);
    }

    /** A U3dBridge call, as the start takes it: the method name and its arguments as JSON. */
    protected Object call(String method, Object... args) throws Exception {
        return player.call(method, new JSONArray(args));
    }

    /**
     * Every whole line printed so far: the game's messages, the stand-in servers' request lines, ...
     * A line still being written waits for the next look.
     */
    protected String output() {
        String all;
        synchronized (captured) {
            all = new String(captured.toByteArray(), StandardCharsets.UTF_8);
        }
        return all.substring(0, all.lastIndexOf('\n') + 1);
    }

    /** All messages the game has received so far, each {"event":N,"data":{...}}. */
    protected List<JSONObject> messages() {
        List<JSONObject> out = new ArrayList<>();
        for (String line : output().split("\n")) {
            int brace = line.indexOf('{');
            if (line.contains("flowHwSDKCallback") && brace >= 0) {
                try {
                    out.add(new JSONObject(line.substring(brace)));
                } catch (Exception ignored) {
                }
            }
        }
        return out;
    }

    /** Waits (running the app) for the next message of that event not yet taken, and returns its data. */
    protected JSONObject awaitEvent(int event, double seconds) {
        for (double waited = 0; waited <= seconds; waited += 0.25) {
            List<JSONObject> all = messages();
            for (int i = consumed; i < all.size(); i++) {
                if (all.get(i).optInt("event", -1) == event) {
                    consumed = i + 1;
                    JSONObject data = all.get(i).optJSONObject("data");
                    return data == null ? new JSONObject() : data;
                }
            }
            player.waitFor(0.25);
        }
        fail("no event " + event + " in " + messages());
        return null;
    }

    protected JSONObject awaitEvent(int event) {
        return awaitEvent(event, 15);
    }

    /** The SDK's state lives in statics, which outlast a test method: init runs once a class. */
    private static JSONObject initData;

    /** init from the game, with the privacy dialog's OK tapped: the data of event 0. */
    protected JSONObject initGame() throws Exception {
        if (initData != null) {
            return initData;
        }
        call("init", "GameManager", "1.0.0", "{}");
        player.waitFor(0.5);
        try {
            player.tap("tv_private_ok");
        } catch (IllegalStateException noDialog) {
            // the privacy dialog shows only the first time
        }
        initData = awaitEvent(0);
        return initData;
    }

    /** Waits (running the app) for a line of output that contains the text, and returns it. */
    protected String awaitLine(String text) {
        for (int i = 0; i <= 60; i++) {
            for (String line : output().split("\n")) {
                if (line.contains(text)) {
                    return line;
                }
            }
            player.waitFor(0.25);
        }
        fail("no " + text);
        return null;
    }
}
