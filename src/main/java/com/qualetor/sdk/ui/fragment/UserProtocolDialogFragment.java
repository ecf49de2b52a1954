/*
 * Shows either the terms or the privacy page in a WebView inside a hand-built panel that stacks a
 * close icon, a bold title and the WebView vertically. setType must be called before the view is
 * built, because initView reads type for both the title and the URL. "agreement" selects the terms
 * title and the "user" path; any other value selects the privacy title and the "index" path.
 * updateRootView centres the panel and sizes the WebView from the screen, on onStart and on each
 * configuration change. onDestroy releases the WebView.
 */
package com.qualetor.sdk.ui.fragment;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualetor.sdk.netword.SdkUrlApi;
import com.qualetor.sdk.ui.UIManager;

public class UserProtocolDialogFragment extends BaseDialog {


    private FrameLayout rootView;

    /**
     * The empty default falls into the privacy branch; passing null to setType makes initView
     * throw at type.equals.
     */
    private String type = "";


    public void setType(String type) {
        this.type = type;
    }

    private WebView webView;

    @Override
    protected int getLayoutResId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once per instance, so calling setType after this does not change the page already
        // shown.
        if (rootView == null) {
            rootView = new FrameLayout(getActivity());
            initView();

        }
        return rootView;
    }

    private void initView() {
        LinearLayout rootLayout;

        // WRAP_CONTENT lets the panel size itself to its children; the WebView's real size is set
        // later in updateRootView.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        rootLayout = new LinearLayout(getActivity());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(params);
        rootLayout.setBackgroundResource(UIManager.getDrawable(getActivity(), "qualetor_res_activity_container"));

// 关闭按钮
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(UIManager.dip2px(getActivity(), 35), UIManager.dip2px(getActivity(), 35));
        ImageView closeButton = new ImageView(getActivity());
        closeButton.setImageDrawable(getResources().getDrawable(UIManager.getDrawable(getActivity(), "qualetor_res_close")));
        int padding = UIManager.dip2px(getActivity(), 6);
        closeButton.setPadding(padding, padding, padding, padding);
        closeParams.gravity = Gravity.RIGHT;
        closeButton.setLayoutParams(closeParams);

// 标题
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView titleView = new TextView(getActivity());
        // "agreement" gives the terms key; any other value, including the empty default, gives the
        // privacy key.
        titleView.setText(UIManager.getText(type.equals("agreement") ? "flow_sdk_terms_and_conditions" : "flow_sdk_privacy_protocol"));
        titleView.setTextColor(Color.BLACK);  // 黑色
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));  // 加粗
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);            // 适中字号
        titleParams.gravity = Gravity.CENTER;
        titleParams.bottomMargin = UIManager.dip2px(getActivity(), 10);
        titleView.setLayoutParams(titleParams);

// WebView
        webView = new WebView(getActivity());
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        webView.setLayoutParams(webViewParams);

// 添加
        rootLayout.addView(closeButton);
        rootLayout.addView(titleView);
        rootLayout.addView(webView);


        rootView.addView(rootLayout);

        String url = "";
        if (type.equals("agreement")) {
            url = SdkUrlApi.SDK_PRIVACY + "user";
        } else {
            url = SdkUrlApi.SDK_PRIVACY + "index";
        }

        // No WebSettings are changed, so the page loads with WebView defaults, such as JavaScript
        // disabled.
        webView.loadUrl(url);


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

    @Override
    public void onStart() {
        // Sizing runs each time the dialog starts; updateRootView returns early when the fragment
        // has no activity.
        super.onStart();
        updateRootView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroy releases the WebView's native resources; the null check covers a fragment whose
        // view was never built.
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the sizes after rotation and other configuration changes, since the screen
        // width and height can differ.
        updateRootView();
    }


    public void updateRootView() {
        // Returns without changes when detached, because the window manager comes from the
        // activity.
        if (getActivity() == null) return;

        WindowManager wm = getActivity().getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // 根布局居中

        if (rootView != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            // New wrap-content parameters with centre gravity replace whatever layout parameters
            // rootView had.
            params.gravity = Gravity.CENTER;
            rootView.setLayoutParams(params);
        }

        if (webView != null) {
            // With d = dip2px(35), the width is the screen width minus d and the height is 80% of
            // the screen height, truncated, minus d; a 1080 x 2400 px screen gives 1080 - d by
            // 1920 - d.
            int webViewWidth = screenWidth - UIManager.dip2px(getActivity(), 35);
            int webViewHeight = (int) (screenHeight * 0.8) - UIManager.dip2px(getActivity(), 35);

            LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
                    webViewWidth,
                    webViewHeight
            );
            // A 10 dp bottom margin under the page, the same as under the title.
            webParams.bottomMargin = UIManager.dip2px(getActivity(), 10);
            webView.setLayoutParams(webParams);
        }
    }

}
