/*
 * Shows a consent dialog: a lead-in text followed by two clickable links, one for the terms and
 * one for the privacy policy, each opening a privacy URL variant through MyCommon.fly.
 * onCreateView builds a FrameLayout once, inflates the layout into it with initView, and then
 * wires text and listeners with setData. initView must run first because setData uses the
 * TextViews it finds. Pressing OK stores the shown flag under StartProtocolFragment's NAME and
 * IS_SHOW pair. When a callback is set, the OK press also logs an analytics event, reports code 1
 * and closes the dialog.
 */
package com.qualetor.sdk.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualetor.sdk.analytics.AnalyticsUtils;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.netword.SdkUrlApi;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.ui.UIManager;

import org.json.JSONObject;

public class ProtocolView1 extends BaseDialog {

    /**
     * Prefixes log messages from this dialog, e.g. "[ProtocolView1]start_err" when building fails.
     */
    private static String TAG = "[ProtocolView1]";


    private TextView tv_private_content;
    private TextView tv_private_ok;
    private FrameLayout rootView;




    @Override
    protected int getLayoutResId() {
        // The view tree is built by hand in onCreateView, so no layout id is supplied here.
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Building only when rootView is null means a later call on the same instance returns
            // the existing tree with its listeners, instead of appending the link text a second
            // time.
            if (rootView == null) {
                rootView = new FrameLayout(getActivity());
                initView();
                setData();

            }
        } catch (Throwable e) {
            // Catching Throwable covers failures such as an unresolved layout or id; the dialog is
            // dismissed and rootView is still returned, empty or null depending on where the
            // failure happened.
            dismiss();
            LogUtil.e(TAG + "start_err", e);
        }
        return rootView;
    }


    private void setData() {


        tv_private_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // The flag is written before the callback check, so it is stored even when no
                    // callback is registered; in that case nothing else happens and the dialog
                    // stays open.
                    SpUtil.getInstance().saveSp(getActivity(), StartProtocolFragment.NAME, StartProtocolFragment.IS_SHOW, true);
                    QualetorSdkCallback callback = getCallBack();
                    if (callback != null) {
                        SpUtil.getInstance().saveSp(getActivity(), StartProtocolFragment.NAME, StartProtocolFragment.IS_SHOW, true);
                        try {
                            // Analytics errors are swallowed so the callback and dismiss below
                            // still run.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("tab_a", "1");
                            AnalyticsUtils.getInstance().customEvent("privacy", true, jsonObject.toString());
                        } catch (Throwable th) {
                        }
                        // Code 1 reports acceptance to the caller, with the payload built by
                        // MyCommon.jsonMsg("success").
                        callback.onFinished(1, MyCommon.jsonMsg("success"));
                        dismiss();
                    }


            }
        });

        // One ClickableSpan covers the whole terms label, from 0 to its full length, so any tap on
        // the label opens the page.
        SpannableString protocolSpan = new SpannableString(UIManager.getText("flow_sdk_terms_and_conditions"));
        protocolSpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LogUtil.d("[StartProtocolFragment] onClick agreement");

                // The "user" suffix matches the one UserProtocolDialogFragment loads for type
                // "agreement"; the privacy link below uses "index", as that class does for other
                // types.
                MyCommon.fly(getActivity(),SdkUrlApi.SDK_PRIVACY+"user");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The super call applies the default link styling, such as the underline, before
                // the colour is overridden.
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#00B050")); // 高亮绿色
            }
        }, 0, protocolSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

// 隐私政策部分
        SpannableString privacySpan = new SpannableString(UIManager.getText("flow_sdk_privacy_protocol"));
        privacySpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LogUtil.d("[StartProtocolFragment] onClick privacy");
                MyCommon.fly(getActivity(),SdkUrlApi.SDK_PRIVACY+"index");

            }

            @Override
            public void updateDrawState(TextPaint ds) {
               super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#00B050")); // 高亮绿色
            }
        }, 0, privacySpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);



// 拼接文本
        tv_private_content.append(UIManager.getText("flow_os_private1_content1"));
        // The newlines put the lead-in, the terms link and the privacy link on separate lines.
        tv_private_content.append("\n");
        tv_private_content.append(protocolSpan);
        tv_private_content.append("\n");
        tv_private_content.append(privacySpan);
        // Without LinkMovementMethod the TextView does not route taps to the ClickableSpans, so
        // neither link would respond.
        tv_private_content.setMovementMethod(LinkMovementMethod.getInstance());


    }


    private void initView() {
        // Inflating with a null parent gives a detached view, which is then added to rootView; the
        // layout and view ids are looked up by name through UIManager.
        View inflate = LayoutInflater.from(getActivity()).inflate(UIManager.getLayout(getActivity(), "qualetor_res_fragment_private_1"), null);
        tv_private_ok = inflate.findViewById(UIManager.getID(getActivity(), "tv_private_ok"));
        tv_private_content = inflate.findViewById(UIManager.getID(getActivity(), "tv_private_content"));
        rootView.addView(inflate);
    }



}
