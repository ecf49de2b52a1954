/*
 * Pins client protocol helpers to fixed values: the signature string, the region prefix taken from
 * an order id, the RC4-based field coding with the app key, and the default API region.
 */
package com.qualetor.sdk.commom;

import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.netword.IntenetUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * The protocol rules the backend shares with the client: signing, order regions and the field
 * encoding.
 */
@RunWith(RobolectricTestRunner.class)
public class MyCommonTest {

    @Test
    public void signHashesFieldsInKeyOrderThenTheKey() {
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("time", 1700000000L);
        fields.put("app_id", "7");
        fields.put("token", null);
        // Keys are sorted (app_id, time, token) and joined as key=value with &, with null written
        // as "null"; the key K is appended with no separator, and the result is then hashed with
        // MD5.
        assertEquals(Cryptography.md5("app_id=7&time=1700000000&token=nullK"), MyCommon.getSign(fields, "K"));
    }

    @Test
    public void orderRegionPrefixesTheHost() {
        String url = "https://www.sdk-host.example/sdk/api/modNotify";
        assertEquals("https://us-www.sdk-host.example/sdk/api/modNotify",
                MyCommon.addRegionToUrl(MyCommon.getRegionByOrderId("us-20240101"), url));
        // An order id with no prefix before a dash adds no region, so the URL is unchanged.
        assertEquals(url, MyCommon.addRegionToUrl(MyCommon.getRegionByOrderId("20240101"), url));
    }

    @Test
    public void fieldsEncodeAndServerDataDecodeWithTheAppKey() {
        String key = MyCommon.getAppKey(QualetorApplication.getApp());
        EncryptUtils utils = EncryptUtils.getEncryptUtils();
        assertEquals(",did-1", RC4.decodeRC4(utils.encode(",did-1"), key));
        // decode is given "00" ahead of the RC4 text, and it must skip those characters.
        assertEquals("a_^S1,2,1700000000_^b", utils.decode("00" + RC4.encodeRC4("a_^S1,2,1700000000_^b", key)));
    }

    @Test
    public void apiRegionDefaultsToAppParamAndKeepsTheLoginOne() {
        // The default region is the third ^-separated field of APP_PARAM_1.
        String defaultRegion = MyCommon.getChannelXml(QualetorApplication.getApp(), "APP_PARAM_1").split("\\^")[2];
        assertEquals(defaultRegion, IntenetUtil.getApiRegion());
        IntenetUtil.setApiRegion("eu");
        assertEquals("eu", IntenetUtil.getApiRegion());
    }
}
