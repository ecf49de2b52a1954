package com.qualetor.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.qualetor.sdk.bridge.unity.BridgeUnityActivity;
import com.qualetor.sdk.bridge.unity.U3dBridge;
import com.qualetor.stub.StubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's side of the host: Robolectric stands in for the device, BridgeUnityActivity (over
 * the Unity stand-in) is the game's activity, and each line of standard input is one call, as a
 * Unity script makes it:
 * <pre>
 *   init ["GameManager","1.0.0","{}"]      a U3dBridge method and a JSON array of its arguments
 *   tap tv_private_ok                       the player clicks that view in the front window
 *   shot init.png                           the front window saved as a PNG
 *   wait 2                                  the main looper and the network run for 2 seconds
 *   background / foreground                 the player leaves the game and comes back
 * </pre>
 * What the game receives is printed by the Unity stand-in, one line a UnitySendMessage.
 * The device is a common phone in portrait (411x891dp), so the SDK's screens lie where a phone shows them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port")
public class Start {

    @Test
    public void run() throws Exception {
        Player player = Player.launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                player.command(line);
            } catch (Exception e) {
                System.out.println("! " + line + ": " + e);
            }
        }
    }

    /** Drives the hosted SDK the way the game and its player do. Tests use it too. */
    public static class Player {
        public final ActivityController<BridgeUnityActivity> controller;

        private Player(ActivityController<BridgeUnityActivity> controller) {
            this.controller = controller;
        }

        /** Starts the stand-in servers and the game's activity; -Dmeta.KEY=value sets a meta-data value. */
        public static Player launch() {
            StubServer.start();
            Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                    .applicationInfo.metaData;
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith("meta.")) {
                    metaData.putString(name.substring(5), System.getProperty(name));
                }
            }
            Player player = new Player(Robolectric.buildActivity(BridgeUnityActivity.class).setup());
            player.waitFor(0.5);
            return player;
        }

        public Activity activity() {
            return controller.get();
        }

        public void command(String line) throws Exception {
            String[] parts = line.split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1].trim() : "";
            switch (parts[0]) {
                case "tap":
                    tap(arg);
                    break;
                case "shot":
                    shot(arg);
                    break;
                case "wait":
                    waitFor(Double.parseDouble(arg));
                    break;
                case "background":
                    controller.pause().stop();
                    waitFor(0.2);
                    break;
                case "foreground":
                    controller.restart().start().resume();
                    waitFor(0.2);
                    break;
                default:
                    call(parts[0], arg.isEmpty() ? new JSONArray() : new JSONArray(arg));
            }
        }

        /** Calls the U3dBridge method of that name with the arguments converted to its parameters. */
        public Object call(String name, JSONArray args) throws Exception {
            for (Method m : U3dBridge.class.getMethods()) {
                Class<?>[] types = m.getParameterTypes();
                if (!m.getName().equals(name) || types.length != args.length()) {
                    continue;
                }
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == int.class) {
                        values[i] = args.getInt(i);
                    } else if (types[i] == long.class) {
                        values[i] = args.getLong(i);
                    } else if (types[i] == boolean.class) {
                        values[i] = args.getBoolean(i);
                    } else {
                        values[i] = args.isNull(i) ? null : args.get(i).toString();
                    }
                }
                Object result = m.invoke(U3dBridge.getInstance(), values);
                if (m.getReturnType() != void.class) {
                    System.out.println("= " + name + " " + result);
                }
                waitFor(0.3);
                return result;
            }
            throw new NoSuchMethodException("U3dBridge." + name + " with " + args.length() + " arguments");
        }

        /** Lets the main looper (and its clock) and the background threads run for that long. */
        public void waitFor(double seconds) {
            long steps = Math.max(1, Math.round(seconds * 20));
            for (long i = 0; i < steps; i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }

        /** The window views, the front one last. */
        @SuppressWarnings("unchecked")
        public static List<View> windows() throws Exception {
            Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
            views.setAccessible(true);
            return (List<View>) views.get(WindowManagerGlobal.getInstance());
        }

        /** The view of that id name in the front-most window that holds one. */
        public View find(String idName) throws Exception {
            int id = activity().getResources().getIdentifier(idName, "id", activity().getPackageName());
            List<View> roots = windows();
            for (int i = roots.size() - 1; i >= 0; i--) {
                View v = id == 0 ? null : roots.get(i).findViewById(id);
                if (v != null && v.isShown()) {
                    return v;
                }
            }
            throw new IllegalStateException("no view " + idName + " in a window");
        }

        public void tap(String idName) throws Exception {
            find(idName).performClick();
            waitFor(0.3);
        }

        public void shot(String file) throws Exception {
            List<View> roots = windows();
            View root = roots.get(roots.size() - 1);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + file);
        }
    }
}
