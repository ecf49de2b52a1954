package com.qualetor.sdk;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LoginJobsTest extends GameTest {

    @Test
    public void guestLogin() throws Exception {
        initGame();
        call("login");
        JSONObject r = awaitEvent(1);
        System.out.println("RESULT1 " + r);
        player.waitFor(7);
        System.out.println("FINISHING " + player.activity().isFinishing());
    }

    @Test
    public void guestLogin2() throws Exception {
        initGame();
        call("login");
        JSONObject r = awaitEvent(1);
        System.out.println("RESULT2 " + r);
        player.waitFor(7);
        System.out.println("FINISHING " + player.activity().isFinishing());
    }
}
