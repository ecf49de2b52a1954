// Stand-in for Unity (host engine): the player's static members the SDK uses. UnitySendMessage
// delivers a message to a GameObject's method in the game; here the game is the person running
// it, so each message is printed as one line on standard output.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String obj, String method, String msg) {
        System.out.println("UnitySendMessage " + obj + " " + method + " " + msg);
        System.out.flush();
    }
}
