/*
 * Saves and loads per-role data through a remote storage URL pair that is cached in shared
 * preferences. Both saveData and loadData first require an account binding, then read the cached
 * put or get URL for the stored login uid and role; when it is missing or expired they fetch fresh
 * URLs, store both with their expiry, and call themselves again. On save the string is
 * LZ4-compressed, RC4-encrypted, and a little-endian CRC32 of the ciphertext is appended; on load
 * the last four bytes are split off and checked against the CRC of the rest before the rest is
 * decrypted and decompressed. Outcomes reach the caller through QualetorSdkCallback.onFinished, 1
 * for success and 0 for failure.
 */
package com.qualetor.sdk.storage;

import android.text.TextUtils;

import com.qualetor.sdk.QualetorApplication;
import com.qualetor.sdk.commom.LZ4Utils;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.RC4;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.commom.TimeUtil;
import com.qualetor.sdk.login.manager.SwitchAccountManager;
import com.qualetor.sdk.netword.SdkApi;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.statistics.interf.OkHttpInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class StorageUtils {
    /**
     * Eagerly created shared instance handed out by getInstance.
     */
    private static StorageUtils instance = new StorageUtils();
    private static String TAG = "[StorageUtils]";
    /**
     * 1024 * 1024 * 3 = 3,145,728 bytes, i.e. 3 MiB.
     */
    private static long size = 1024 * 1024 * 3;

    public static StorageUtils getInstance() {
        return instance;
    }

    /**
     * Key passed to RC4.RC4Base both when encrypting in saveData and when decrypting in loadData,
     * so both must see the same value for saved data to be readable.
     */
    private static String rc4Key = "RC4_KEY_PLACEHOLDER";

    /**
     * callback must be non-null: it gets 0 with ret 2 when unbound, 0 on any reported failure, and
     * 1 with ret 1 once the upload succeeds; exceptions thrown before the request is queued are
     * logged and no callback is made.
     */
    public void saveData(final String roleId, final String dataStr, final QualetorSdkCallback callback) {
        try {
            // Nothing is fetched or uploaded until the account is bound; the caller sees ret 2
            // instead.
            if (!SwitchAccountManager.getInstance().isBinding()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ret", 2);
                jsonObject.put("msg", "need to bind");
                callback.onFinished(0, jsonObject);
                return;
            }
            // Keys combine a prefix, the value stored under login_uid and the role id, e.g. uid
            // "u1" and role "r9" give "put_url,u1,r9", so each account and role caches its own
            // URLs.
            String putKey = "put_url,"
                    + SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_uid", "login_uid") + ","
                    + roleId;
            String getKey = "get_url,"
                    + SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_uid", "login_uid") + ","
                    + roleId;
            // Cached value has the form url + "FLOW!APP@#" + expire, as written by the refresh
            // branch below.
            String spPutUrl = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), putKey, putKey);
            // True when nothing is cached or the stored expire is below the current time, so fresh
            // URLs must be fetched first.
            if (isReGetPutUrl(spPutUrl)) {
                SdkApi.getInstance().getStorageUrl(roleId, new OkHttpInterface.CallBack() {
                    @Override
                    public void onSuccess(int i, Call call, Response response, Object o) {
                        // A null body is treated as a failure and reported to the caller.
                        if (o == null) {
                            LogUtil.e(TAG + "_getStorageUrl", new Throwable("请求put_url 返回data为null,response:" + response.toString()));
                            callback.onFinished(0, MyCommon.failCallback("存档失败,请稍后再试"));
                            return;
                        }
                        String responseJsonStr = String.valueOf(o);
                        try {
                            JSONObject responseJson = new JSONObject(responseJsonStr);
                            int ret = responseJson.optInt("ret");
                            String msg = responseJson.optString("msg");
                            // ret 0 is a server-side failure whose msg is passed on; any ret other
                            // than 0 or 1 falls through without calling the callback.
                            if (ret == 0) {//失败
                                LogUtil.e(TAG + "存档ret为0", new Throwable(msg));
                                callback.onFinished(0, MyCommon.failCallback(msg));
                                return;
                            }
                            if (ret == 1) {
                                JSONObject contentJson = responseJson.optJSONObject("content");
                                if (contentJson == null) {
                                    LogUtil.e(TAG + "存档content为null", new Throwable(responseJsonStr));
                                    callback.onFinished(0, MyCommon.failCallback("存档失败,请稍后再试"));
                                    return;
                                }
                                String get_url = contentJson.optString("get_url");
                                String put_url = contentJson.optString("put_url");
                                String expire = contentJson.optString("expire");
                                // Both URLs get the same expiry suffix, e.g. put_url "P" and
                                // expire "500" are stored as "PFLOW!APP@#500", which isReGetPutUrl
                                // and the split below later parse.
                                SpUtil.getInstance().saveSp(QualetorApplication.getApp(), putKey, putKey, put_url
                                        + "FLOW!APP@#" + expire);
                                SpUtil.getInstance().saveSp(QualetorApplication.getApp(), getKey, getKey, get_url
                                        + "FLOW!APP@#" + expire);
                                // Re-enters with the cache now filled, so the call normally takes
                                // the upload branch; a non-numeric or already-past expire makes it
                                // refresh or throw again, and a throw is only logged by the outer
                                // catch.
                                saveData(roleId, dataStr, callback);
                            }
                        } catch (Throwable e) {
                            // JSON parse errors here are logged only; the callback is not called.
                            LogUtil.printErrMsg(TAG + "-saveData", e);
                        }
                    }

                    @Override
                    public void onFailure(int i, Call call, String s) {
                        // Network failure while fetching URLs is reported as a save failure.
                        callback.onFinished(0, MyCommon.failCallback("存档失败,请稍后再试"));
                    }
                });
                // The upload waits for the recursive call made from the refresh callback.
                return;
            }
            // Text before the separator is the upload URL; the expiry after it is ignored here.
            String put_url = spPutUrl.split("FLOW!APP@#")[0];

            // Compress first, then encrypt; loadData undoes these in reverse order.
            byte[] lz4Bytes = LZ4Utils.getInstance().lz4CompressorData(dataStr);

            byte[] rc4Bytes = RC4.RC4Base(lz4Bytes, rc4Key);

            // CRC is taken over the encrypted bytes and stored little-endian, e.g. 0x12345678
            // becomes 78 56 34 12.
            byte[] dataCrc = intToBytes(getCrc32(rc4Bytes));//转byte

            bytesToInt(dataCrc, 0);//转int

            // Payload is ciphertext followed by the 4 CRC bytes, so its length is ciphertext
            // length + 4; loadData relies on this layout.
            byte[] sendDataByteArray = byteMerger(rc4Bytes, dataCrc);//添加crc到最后

            SdkApi.getInstance().putStorageData(sendDataByteArray, put_url, new OkHttpInterface.CallBack() {
                @Override
                public void onSuccess(int i, Call call, Response response, Object o) {
                    // Any successful response counts as a save; the body o is only logged.
                    LogUtil.d(TAG + "testPut_onSuccess message:" + o);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ret", 1);
                        jsonObject.put("msg", "success");
                        callback.onFinished(1, jsonObject);
                    } catch (Throwable e) {
                    }
                }

                @Override
                public void onFailure(int i, Call call, String s) {
                    // HTTP or network failure is passed on with the failure message s.
                    LogUtil.e("put_data_fail_message", new Throwable(call.toString()));
                    callback.onFinished(0, MyCommon.failCallback("put data fail,message:" + s));
                }
            });
        } catch (Throwable e) {
            // Catches exceptions thrown on this thread only; callbacks that run later are not
            // covered.
            LogUtil.e(TAG + "saveData err", e);
        }
    }

    /**
     * 小端序字节数组转int
     */
    public static int bytesToInt(byte[] bb, int index) {
        // Reads bb[index..index+3] with bb[index] as the lowest byte, e.g. 78 56 34 12 gives
        // 0x12345678; & 0xff stops a byte such as 0x80 from sign-extending to -128, and fewer than
        // index + 4 bytes throws ArrayIndexOutOfBoundsException.
        return (((bb[index + 3] & 0xff) << 24) | ((bb[index + 2] & 0xff) << 16) | ((bb[index + 1] & 0xff) << 8) | ((bb[index + 0] & 0xff) << 0));
    }

    /**
     * 字节数组截取一段
     */
    public byte[] subByte(byte[] src, int begin, int count) {
        // begin + count beyond src.length, or a negative value, makes arraycopy throw; count 0
        // returns an empty array.
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    private int getCrc32(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.reset();
        crc32.update(data, 0, data.length);
        // getValue returns 0..2^32-1 and the cast keeps the low 32 bits, so 0xFFFFFFFF becomes -1;
        // saveData and loadData both use this same cast value, so the sign does not affect the
        // comparison.
        return (int) crc32.getValue();
    }

    /**
     * Returns a new array holding data followed by data1; neither input is modified.
     */
    public byte[] byteMerger(byte[] data, byte[] data1) {
        byte[] merged = new byte[data.length + data1.length];
        System.arraycopy(data, 0, merged, 0, data.length);
        System.arraycopy(data1, 0, merged, data.length, data1.length);
        return merged;
    }

    /**
     * 是否过期
     */
    public boolean isReGetPutUrl(String putUrl) {
        // A missing or empty cache entry always forces a refresh.
        if (TextUtils.isEmpty(putUrl)) return true;
        // Parses the text after the separator as the expiry, e.g. "PFLOW!APP@#500" with unixTime
        // 600 gives 500 < 600, so true; a value without the separator or with a non-numeric expiry
        // throws, which the callers' catch blocks handle.
        return Long.parseLong(putUrl.split("FLOW!APP@#")[1]) < TimeUtil.unixTime();
    }

    /**
     * Reads test/test2.txt under the app's external files directory and returns its bytes, or null
     * when the file does not exist.
     */
    public static byte[] inputReaderStream() throws Exception {
        String path = QualetorApplication.getApp().getExternalFilesDir("").getAbsolutePath() + File.separator + "test" + File.separator;
        File dir = new File(path + "test2.txt");
        if (dir.exists()) {
            return toByteArray(new FileInputStream(dir));
        }
        return null;
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1; the stream is left open, so
     * closing it is the caller's job.
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * Writes bt to test/test.txt under the app's external files directory, creating the directory
     * when needed.
     */
    private void writeFile(byte[] bt) {
        String path = QualetorApplication.getApp().getExternalFilesDir("").getAbsolutePath() + File.separator + "test" + File.separator;
        try {
            //目录不存在则自动创建
            File filePath = new File(path);
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
            File fileName = new File(path, "test.txt");
            LogUtil.d(TAG + fileName.exists());
            if (fileName.exists()) {
                LogUtil.d(TAG + fileName.getAbsolutePath());
                // Only an empty existing file is removed by delSDCardFile; a non-empty one stays
                // and is truncated by the FileOutputStream below.
                delSDCardFile(fileName);
            }
            // FileOutputStream truncates an existing file, so the result holds exactly the bytes
            // of bt.
            OutputStream output = new FileOutputStream(path + "test.txt");
            InputStream input = new ByteArrayInputStream(bt);
            byte[] bufferByte = new byte[1024];
            int temp;
            while ((temp = input.read(bufferByte)) != -1) {
                output.write(bufferByte, 0, temp);
            }
            input.close();
            output.close();
        } catch (Throwable e) {

        }
    }

    /**
     * Deletes the file only when it exists and has length 0; returns false when it is missing,
     * non-empty, or the delete fails.
     */
    public boolean delSDCardFile(File file) {
        boolean delType = false;
        if (!file.exists()) {
            LogUtil.d(TAG + "delSDCard," + file + " not exists");
            return false;
        }
        try {
            long length = file.length();
            if (length == 0) {
                delType = file.delete();
                LogUtil.d(TAG + "delSDCard,delType:" + delType);
            }
        } catch (Throwable e) {
            LogUtil.printErrMsg(TAG + "-delSDCardFile", e);
        }
        return delType;
    }

    /**
     * callback must be non-null: unbound gives 0 with ret 2, a missing save gives 1 with empty
     * data, a verified save gives 1 with the decoded string in data, and other failures give 0.
     */
    public void loadData(final String roleId, final QualetorSdkCallback callback) {
        // Binding state is read before the try, so an exception from this call is not caught here.
        boolean isBinding = SwitchAccountManager.getInstance().isBinding();
        try {
            if (!isBinding) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ret", 2);
                jsonObject.put("msg", "need to bind");
                callback.onFinished(0, jsonObject);
                return;
            }
            String putKey = "put_url,"
                    + SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_uid", "login_uid") + ","
                    + roleId;
            String getKey = "get_url,"
                    + SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_uid", "login_uid") + ","
                    + roleId;
            // Uses the get URL, whose expiry was stored together with the put URL, so
            // isReGetPutUrl applies the same check.
            String spGetUrl = SpUtil.getInstance().getSpData(QualetorApplication.getApp(), getKey, getKey);
            if (isReGetPutUrl(spGetUrl)) {
                SdkApi.getInstance().getStorageUrl(roleId, new OkHttpInterface.CallBack() {
                    @Override
                    public void onSuccess(int i, Call call, Response response, Object o) {
                        if (o == null) {
                            LogUtil.e(TAG + "_getStorageUrl", new Throwable("请求put_url 返回data为null,response:" + response.toString()));
                            callback.onFinished(0, MyCommon.failCallback("load data fail"));
                            return;
                        }
                        String responseJsonStr = String.valueOf(o);
                        try {
                            JSONObject responseJson = new JSONObject(responseJsonStr);
                            int ret = responseJson.optInt("ret");
                            String msg = responseJson.optString("msg");
                            if (ret == 0) {//失败
                                LogUtil.e(TAG + "读档失败ret为0", new Throwable(msg));
                                callback.onFinished(0, MyCommon.failCallback(msg));
                                return;
                            }
                            if (ret == 1) {
                                JSONObject contentJson = responseJson.optJSONObject("content");
                                if (contentJson == null) {
                                    LogUtil.e(TAG + "读档失败content为null", new Throwable(responseJsonStr));
                                    callback.onFinished(0, MyCommon.failCallback("load data fail"));
                                    return;
                                }
                                String get_url = contentJson.optString("get_url");
                                String put_url = contentJson.optString("put_url");
                                String expire = contentJson.optString("expire");
                                SpUtil.getInstance().saveSp(QualetorApplication.getApp(), putKey, putKey, put_url
                                        + "FLOW!APP@#" + expire);
                                SpUtil.getInstance().saveSp(QualetorApplication.getApp(), getKey, getKey, get_url
                                        + "FLOW!APP@#" + expire);
                                // Re-enters with fresh URLs cached so the download branch runs.
                                loadData(roleId, callback);
                            }
                        } catch (Throwable e) {
                            LogUtil.printErrMsg(TAG + "-loadData", e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Call call, String message) {
                        callback.onFinished(0, MyCommon.failCallback("存档失败,请稍后再试"));
                    }
                });
                return;
            }
            // Text before the separator is the download URL.
            String getUrl = spGetUrl.split("FLOW!APP@#")[0];
            LogUtil.d(TAG + "getUrl:" + getUrl);
            SdkApi.getInstance().getStorageData(getUrl, new OkHttpInterface.CallBack() {
                @Override
                public void onSuccess(int i, Call call, Response response, Object o) {
                    // A null body is reported as success with an empty JSONObject as data.
                    JSONObject jsonObject = new JSONObject();
                    if (o == null) {
                        try {
                            jsonObject.put("ret", 1);
                            jsonObject.put("msg", "success");
                            jsonObject.put("data", new JSONObject());
                            callback.onFinished(1, jsonObject);
                        } catch (Throwable e) {
                            LogUtil.printErrMsg(TAG + "-loadData", e);
                        }
                        return;
                    }
                    // The body is expected to be the raw byte array written by saveData.
                    byte[] allBytes = (byte[]) o;
                    // An empty body also means no saved data and is reported as success.
                    if (allBytes.length <= 0) {
                        try {
                            jsonObject.put("ret", 1);
                            jsonObject.put("msg", "success");
                            jsonObject.put("data", new JSONObject());
                            callback.onFinished(1, jsonObject);
                        } catch (Throwable e) {
                            LogUtil.printErrMsg(TAG + "-loadData", e);
                        }
                        return;
                    }
                    // Splits off the trailing 4-byte CRC; a body of one to three bytes makes this
                    // copy throw before any callback.
                    byte[] checkBytes = new byte[4];
                    System.arraycopy(allBytes, allBytes.length - 4, checkBytes, 0, 4);
                    int check = bytesToInt(checkBytes, 0);
                    byte[] rc4Bytes = new byte[allBytes.length - 4];
                    System.arraycopy(allBytes, 0, rc4Bytes, 0, allBytes.length - 4);
                    // CRC is computed on the still-encrypted bytes, matching how saveData computed
                    // it.
                    int dataCrc = getCrc32(rc4Bytes);
                    byte[] rc4Data = RC4.RC4Base(rc4Bytes, rc4Key);
                    // Only a matching checksum leads to decompression; otherwise the data is
                    // reported as failed.
                    if (dataCrc == check) {
                        String deCodeResult = LZ4Utils.getInstance().lz4Decompressor(rc4Data);
                        try {
                            // An empty decompression result is reported as ret 0 with that empty
                            // text as msg.
                            if (TextUtils.isEmpty(deCodeResult)) {
                                jsonObject.put("ret", 0);
                                jsonObject.put("msg", deCodeResult);
                                callback.onFinished(0, jsonObject);
                                return;
                            }
                            LogUtil.d(TAG + "deCodeResult:" + deCodeResult);
                            jsonObject.put("ret", 1);
                            jsonObject.put("msg", "success");
                            // On success data is the decompressed string as a JSON string value.
                            jsonObject.put("data", deCodeResult);
                            callback.onFinished(1, jsonObject);
                        } catch (Throwable e) {
                            LogUtil.printErrMsg(TAG + "-loadData", e);
                        }
                    } else {
                        // The mismatch is logged with the stored login_uid value.
                        LogUtil.e(TAG + "crc32不一致", new Throwable("crc32不一致uid:"
                                + SpUtil.getInstance().getSpData(QualetorApplication.getApp(), "login_uid", "login_uid")));
                        callback.onFinished(0, MyCommon.failCallback("load data fail"));
                    }
                }

                @Override
                public void onFailure(int i, Call call, String s) {
                    // 404 means nothing has been saved for this role yet, so it is reported as
                    // success with data "".
                    if (i == 404) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("ret", 1);
                            jsonObject.put("msg", "success");
                            jsonObject.put("data", "");
                            callback.onFinished(1, jsonObject);
                        } catch (Throwable e) {
                            LogUtil.printErrMsg(TAG + "-loadData", e);
                        }
                        return;
                    }
                    // Any other status is a failure carrying the message s.
                    LogUtil.e(TAG + "读档失败404", new Throwable("返回404, msg:" + s));
                    callback.onFinished(0, MyCommon.failCallback("load data fail msg:" + s));
                }
            });
        } catch (Throwable e) {
            // As in saveData, only exceptions on this thread are caught here.
            LogUtil.printErrMsg(TAG + "-loadData", e);
        }
    }

    /**
     * 将int转为重新排序的byte数组,低位在前面
     */
    public static byte[] intToBytes(int value) {
        // Little-endian inverse of bytesToInt, e.g. 0x12345678 gives {0x78, 0x56, 0x34, 0x12}; the
        // & 0xFF masks make >>> and >> give the same bytes.
        byte[] src = new byte[4];
        src[3] = (byte) ((value >>> 24) & 0xFF);
        src[2] = (byte) ((value >> 16) & 0xFF);
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[0] = (byte) (value & 0xFF);
        return src;
    }
}
