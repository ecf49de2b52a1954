/*
 * Shows the startup consent prompt: three numbered lines of text, the last one holding clickable
 * privacy-policy and user-agreement links, plus a left and a right button. The right button saves
 * the shown flag under NAME and IS_SHOW and closes the dialog. The left button, after a 500 ms
 * delay, closes the dialog, finishes the activity and kills the process. Each link opens a
 * UserProtocolDialogFragment of the matching type on top. Any dismissal leads to onDismiss, which
 * sends code 0 to the callback.
 */
package com.qualetor.sdk.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.ui.UIManager;

import org.json.JSONObject;

public class StartProtocolFragment extends BaseDialog {


    /**
     * NAME and IS_SHOW form the preference location passed to SpUtil.saveSp; ProtocolView1 writes
     * the same pair, so acceptance in either dialog sets the same flag.
     */
    public static String NAME = "start_protocol";
    public static String IS_SHOW = "is_show_start_protocol";
    public static String IS_AGREE = "is_agree_start_protocol";
    private FrameLayout rootView;


    @Override
    protected int getLayoutResId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once per instance; later calls reuse the tree instead of appending the numbered
        // text again.
        if (rootView == null) {
            rootView = new FrameLayout(getActivity());
            initView();

        }
        return rootView;
    }

    public void initView() {
        View inflate = LayoutInflater.from(getActivity()).inflate(UIManager.getLayout(getActivity(), "bn_fragment_user_policy_prompt"), null);
        TextView textView = inflate.findViewById(UIManager.getID(getActivity(), "bn_tv_contact"));
        Button leftButton = inflate.findViewById(UIManager.getID(getActivity(), "bn_btn_left"));
        Button rightButton = inflate.findViewById(UIManager.getID(getActivity(), "bn_btn_right"));
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {


                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("tab_a", "2");
                } catch (Throwable th) {
                }


                // 取消按钮点击事件
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main looper 500 ms after the click. The dismiss here leads
                        // to onDismiss, so the callback receives code 0 as part of this cancel
                        // path.
                        try {
                            LogUtil.d("[StartProtocolFragment] onClick cancel");
                            dismiss();
                            getActivity().finish();
                            int pid = Process.myPid();
                            // killProcess is called only for a non-zero pid; an error anywhere in
                            // this sequence, such as getActivity returning null after the delay,
                            // is swallowed.
                            if (pid != 0) {
                                Process.killProcess(pid);
                            }
                        } catch (Throwable ignored) {

                        }
                    }
                }, 500);
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d("[StartProtocolFragment] onClick agree");
                // Acceptance is recorded only through this flag, because onDismiss reports code 0
                // for both buttons.
                SpUtil.getInstance().saveSp(getActivity(), NAME, IS_SHOW, true);
                dismiss();
            }
        });

        // Each link label gets one ClickableSpan over its full length; updateDrawState keeps the
        // default link styling and then sets the colour.
        final SpannableString agreementStr = new SpannableString("《用户协议》");
        agreementStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LogUtil.d("[StartProtocolFragment] onClick agreement");
                // The type string is passed on to UserProtocolDialogFragment, which loads the
                // "user" page for "agreement" and the "index" page for any other value.
                showProtocol("agreement");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#EA8B47"));
            }
        }, 0, agreementStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        final SpannableString privacyStr = new SpannableString("《隐私政策》");
        privacyStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LogUtil.d("[StartProtocolFragment] onClick privacy");
                showProtocol("privacy");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#EA8B47"));
            }
        }, 0, privacyStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // ==================== 拼接全部文字（1、2、3） ====================
        textView.setText("1、我们会遵循隐私政策收集、使用信息、但不会仅因同意本隐私政策而采用强制捆绑的方式收集信息\n");
        // append keeps the text already set, so the lines build up in order: item 1, item 2, then
        // item 3 ending with the privacy link, a joining word and the agreement link.
        textView.append("2、为了识别您的设备信息、方便注册认证，我们会申请获取您的手机号码、IMEI权限；为了你游览咨询级缓存文件，我们会申请存储权限；只有经过明示授权才会在实现功能或服务时使用；\n");
        textView.append("3、您可查看完整版 ");
        textView.append(privacyStr);
        textView.append(" 与 ");
        textView.append(agreementStr);

        // Needed for the ClickableSpans in the appended text to receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        rootView.addView(inflate);
    }


    /**
     * Opens the page dialog with the tag "user_protocol" on the activity's FragmentManager; a
     * failure, such as a null activity, is swallowed, and the tap then does nothing.
     */
    private void showProtocol(String type) {
        try {
            UserProtocolDialogFragment fragment = new UserProtocolDialogFragment();
            fragment.setType(type);
            fragment.showAllowingStateLoss(getActivity().getFragmentManager(), "user_protocol");
        } catch (Throwable th) {
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Called for every dismissal, whether after agreeing or during the delayed shutdown on
        // cancel; the flag saved by the right button is what tells the two apart.
        if (getCallBack() != null) {
            getCallBack().onFinished(0, MyCommon.jsonMsg("关闭"));
        }
    }

}
