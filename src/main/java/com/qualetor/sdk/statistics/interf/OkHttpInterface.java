/*
 * Adapts OkHttp's Callback into two abstract methods that receive a status code and a decoded
 * body. onResponse picks the form of the body from the type set through setType: a decoded Bitmap
 * for img, raw bytes for get, and a string for anything else, including the default empty type.
 * Non-2xx responses go to onFailure with the HTTP code, while transport errors and exceptions
 * thrown while handling the response go with -1. CallBack declares the same two methods as a plain
 * listener.
 */
package com.qualetor.sdk.statistics.interf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class OkHttpInterface implements Callback {
    /**
     * onResponse reads this when the response arrives, so setType must be called before then to
     * change the form of the body.
     */
    private String type = "";

    public interface CallBack{
        void onSuccess(int code, Call call, Response response, Object data);
        void onFailure(int code, Call call, String failResp);
    }

    public abstract void onSuccess(int code, Call call, Response response, Object data);

    public abstract void onFailure(int code, Call call, String failResp);

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        try {
            String msg = "网络异常";
            // The extra note depends on whether the exception message is exactly timeout; with no
            // message, only the base text is sent.
            if (!TextUtils.isEmpty(e.getMessage())) {
                msg += " , " + (e.getMessage().equals("timeout") ? "连接超时" : "请求服务器失败");
            }
            onFailure(-1, call, msg);
        } catch (Throwable throwable) {
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // An exception here, such as a body that fails to read, is reported as a network failure.
        // The response is closed in every case, which frees its connection.
        try {
            if (response.isSuccessful()) {
                //成功
                if (type.equals("img")) {
                    ResponseBody responseBody = response.body();
                    InputStream inputStream = responseBody.byteStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    onSuccess(response.code(), call, response, bitmap);
                } else if (type.equals("get")) {
                    onSuccess(response.code(), call, response, response.body().bytes());
                } else {
                    onSuccess(response.code(), call, response, response.body().string());
                }
            } else {
                String msg = "服务器异常";
                msg += " , " + response.message();
                //code--响应码，failResp--错误信息
                onFailure(response.code(), call, msg);
            }
        } catch (Throwable throwable) {
            onFailure(-1, call, "网络异常");
        } finally {
            response.close();
        }
    }

    public static byte[] getBytes(InputStream is) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // Copies the stream to its end in 1024-byte chunks and leaves the input stream open for
        // the caller.
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = is.read(buffer)) != -1) {
            byteStream.write(buffer, 0, len);
        }
        byteStream.close();
        return byteStream.toByteArray();
    }
}
