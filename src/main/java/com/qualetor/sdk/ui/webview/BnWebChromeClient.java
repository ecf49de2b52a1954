/*
 * Handles page file-upload requests and page-load progress for the WebView. A chooser request from
 * the page, through onShowFileChooser or the older openFileChooser forms, stores its callback, and
 * showFile then launches a picker from the fragment with request code 1001. The host forwards the
 * result to onActivityResult, which delivers the picked URIs or null and clears the stored
 * callback. Progress percentages go straight to the listener set by BaseWebView.
 */
package com.qualetor.sdk.ui.webview;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.qualetor.sdk.ui.webview.BaseWebView.OnProgressListener;
import com.safedk.android.utils.Logger;

/**
 * 处理webView 上传文件 并且处理返回信息
 *
 */
public class BnWebChromeClient extends WebChromeClient {

    /**
     * WebView的Activity引用
     */
    private Activity activity;
    /**
     * WebView的Fragment引用
     */
    private Fragment fragment;
    /**
     * 进度条的监听
     */
    private OnProgressListener onProgressListener;
    /**
     * H5的选择文件回调
     */
    private ValueCallback<Uri> valueCallback;

    /**
     * H5的选择文件回调
     */
    private ValueCallback<Uri[]> valueCallbackList;
    /**
     * 获取选择界面的请求码
     */
    private final int INTENT_PHOTO = 1001;

    /**
     * 构造函数，设置Activity的引用
     *
     * @param activity 当前Activity引用
     */
    public BnWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * 设置当前的fragment引用
     *
     * @param fragment fragment
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 设置进度条的监听
     *
     * @param onProgressListener OnProgressListener
     */
    public void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        super.onProgressChanged(webView, newProgress);
        if (null != onProgressListener) {
            onProgressListener.onProgressChanged(webView, newProgress);
        }
    }
    /**
     * H5的上传文件处理
     * @param valueCallback ValueCallback
     * @param acceptType 获取类型
     */
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
        // The legacy entry points keep a single-URI callback, which selectH5File answers only on
        // pre-Lollipop devices.
        this.valueCallback = valueCallback;
        showFile(acceptType);
    }
    /**
     * H5的上传文件处理
     * @param uploadMsg ValueCallback
     * @param acceptType 获取类型
     * @param capture 获取类型
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                String capture) {
        valueCallback = uploadMsg;
        showFile(acceptType);
    }

    /**
     * H5的上传文件处理
     * @param webView WebView
     * @param filePathCallback ValueCallback
     * @param fileChooserParams FileChooserParams
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        valueCallbackList = filePathCallback;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  {
            if (null != fileChooserParams && fileChooserParams.getAcceptTypes().length > 0) {
                String acceptTypes = fileChooserParams.getAcceptTypes()[0];
                showFile(acceptTypes);
            } else {
                showFile("*/*");
            }
        }

        return true;
    }

    /**
     * 显示选择窗口
     *
     * @param type 选择窗口类型
     */
    private void showFile(String type) {
        if(TextUtils.isEmpty(type)) {
            type = "*/*";
        }
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType(type);
            } else {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, type);
            }
            // Without a fragment, no picker is opened.
            if (null != fragment) {
                startActivityForResult(fragment, intent, INTENT_PHOTO);
            }
        }  catch (Throwable localThrowable) {
            // If building or launching the intent throws, a cancel result is simulated so the
            // page's callback still receives null.
            onActivityResult(INTENT_PHOTO, Activity.RESULT_CANCELED, null);
        }

    }

    /**
     * 选择文件后回调文件给HTML页面
     * @param data Intent
     */
    private void selectH5File(Intent data) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if(valueCallback == null) {
                    return;
                }
                // Pre-Lollipop devices receive the single data URI of the pick.
                Uri result = data.getData();
                valueCallback.onReceiveValue(result);
            } else {
                if(valueCallbackList == null) {
                    return;
                }
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                Uri[] results = null;
                // Multiple picks arrive as clip items, each copied into the array. A non-null data
                // string then replaces that array with a one-element array, so a single pick
                // reported both ways yields one URI.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
                // If neither clip data nor a data string is present, null is delivered, which is
                // the same value sent on cancel.
                valueCallbackList.onReceiveValue(results);
            }
        }  catch (Throwable localThrowable) {

        }
        // Both callbacks are cleared whatever happened above, so a later result cannot reach an
        // earlier request.
        valueCallback = null;
        valueCallbackList = null;
    }
    /**
     * 处理Activity的返回信息
     * @param requestCode int
     * @param resultCode int
     * @param data Intent
     */
    public  void onActivityResult(int requestCode, int resultCode,
                                         Intent data) {
            // Other request codes are ignored. On a result other than OK, the legacy callback gets
            // the intent's data if there is any, while the newer callback gets null; either one is
            // then cleared.
            if (requestCode == INTENT_PHOTO) {
                if (resultCode == Activity.RESULT_OK) {
                    selectH5File(data);
                    return;
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP &&  valueCallback != null) {
                    valueCallback.onReceiveValue(data == null ? null : data.getData());
                    valueCallback = null;
                    return;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && valueCallbackList != null) {
                    valueCallbackList.onReceiveValue(null);
                    valueCallbackList = null;
                    return;
                }
            }
    }

    /**
     * 记录日志后以请求码启动Activity，Intent为空时不做处理
     * @param fragment Fragment
     * @param intent Intent
     * @param requestCode 请求码
     */
    public static void startActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        // Logs a fixed message, skips a null intent and otherwise lets the fragment launch the
        // picker. A missing picker app throws into the catch in showFile.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

}
