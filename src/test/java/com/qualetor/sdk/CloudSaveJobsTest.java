/*
 * Saves and reads two cloud slots through the bridge, then fetches the stored blob from its upload
 * URL to check its layout and corrupts it to check that the read is refused. Last, it calls
 * QualetorPlatform directly for an unsaved slot and for a save with the server down.
 */
package com.qualetor.sdk;

import com.qualetor.sdk.api.QualetorDefCallback;
import com.qualetor.sdk.commom.RC4;
import com.qualetor.sdk.commom.SpUtil;

import net.jpountz.lz4.LZ4Factory;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;

/** Job 21: cloud save and read (long runs too); the stored form (LZ4 block, RC4, CRC32 little-endian), its CRC check, a new slot and a refused save. */
public class CloudSaveJobsTest extends GameTest {

    @Test
    public void saveThenReadGivesSameDataAndCorruptSaveIsRefused() throws Exception {
        initGame();
        call("customLogin", "2");
        String uid = awaitEvent(1).getString("uid");
        String save = "{\"gold\":120,\"name\":\"Ana\",\"log\":\"cleared cleared cleared\"}";
        call("remoteDataSave", "hero", save);
        assertEquals(1, awaitEvent(10).getInt("ret"));
        call("remoteDataRead", "hero");
        assertEquals(save, awaitEvent(11).getString("data"));
        // 2000 zeros make a long run, so the round trip is tested on data that LZ4 compresses
        // heavily.
        String tiles = "{\"tiles\":\"" + "0".repeat(2000) + "\"}";
        call("remoteDataSave", "map", tiles);
        assertEquals(1, awaitEvent(10).getInt("ret"));
        call("remoteDataRead", "map");
        assertEquals(tiles, awaitEvent(11).getString("data"));

        // The upload URL is stored in SpUtil under put_url, uid and slot, ahead of the FLOW!APP@#
        // separator.
        String key = "put_url," + uid + ",hero";
        String url = SpUtil.getInstance().getSpData(player.activity(), key, key).split("FLOW!APP@#")[0];
        OkHttpClient http = new OkHttpClient();
        byte[] blob = http.newCall(new Request.Builder().url(url).build()).execute().body().bytes();
        // The last 4 bytes are a little-endian CRC32 of the bytes before them; those are RC4 over
        // an LZ4 block, decompressed with a 1024-byte output limit.
        byte[] sealed = Arrays.copyOf(blob, blob.length - 4);
        CRC32 crc = new CRC32();
        crc.update(sealed);
        assertEquals((int) crc.getValue(), ByteBuffer.wrap(blob, blob.length - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        byte[] plain = LZ4Factory.safeInstance().safeDecompressor().decompress(RC4.RC4Base(sealed, "RC4_KEY_PLACEHOLDER"), 1024);
        assertEquals(save, new String(plain, StandardCharsets.UTF_8));

        // Flipping one bit of the first byte breaks the CRC, so the read answers ret 0 with "load
        // data fail".
        blob[0] ^= 1;
        http.newCall(new Request.Builder().url(url).put(RequestBody.create(blob, MediaType.get("application/octet-stream"))).build()).execute().close();
        call("remoteDataRead", "hero");
        JSONObject corrupt = awaitEvent(11);
        assertEquals(0, corrupt.getInt("ret"));
        assertEquals("load data fail", corrupt.getString("msg"));

        // a slot never saved reads as empty data with success; a save the store refuses fails
        final int[] code = {-1, -1};
        QualetorPlatform.getInstance().remoteDataRead("new_hero", new QualetorDefCallback() {
            @Override
            public void onFinished(int ret, JSONObject data) {
                code[0] = ret;
            }
        });
        player.waitFor(1);
        assertEquals(1, code[0]);
        System.setProperty("stub.down", "true");
        QualetorPlatform.getInstance().remoteDataSave("hero", save, new QualetorDefCallback() {
            @Override
            public void onFinished(int ret, JSONObject data) {
                code[1] = ret;
            }
        });
        player.waitFor(3);
        System.clearProperty("stub.down");
        assertEquals(0, code[1]);
    }
}
