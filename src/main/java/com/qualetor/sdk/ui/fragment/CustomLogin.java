/*
 * Shows a login dialog with up to three channel buttons: "gp", "fb" and "guest". onCreateView
 * builds the view once. initView inflates the layout and picks the channel list, then setData
 * places the button panel from the bundle's x and y and wires each button. A tap shows a loading
 * dialog and starts that channel's login. On the result it closes the loading dialog, dismisses on
 * code 1, and passes every code and message on to the login callback held by BaseDialog. Any throw
 * while building dismisses the dialog and logs the error.
 */
package com.qualetor.sdk.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.qualetor.sdk.commom.DensityUtil;
import com.qualetor.sdk.commom.DeviceInfo;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.login.manager.FlowLoginManager;
import com.qualetor.sdk.login.model.FlowFacebookModel;
import com.qualetor.sdk.login.model.GoogleLoginModel;
import com.qualetor.sdk.statistics.FlowFirebaseRemoteConfig;
import com.qualetor.sdk.statistics.interf.QualetorLoginCallback;
import com.qualetor.sdk.ui.UIManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class CustomLogin extends BaseDialog {

    private static String TAG = "[CustomLogin]";

    private View loginLayout;
    private Button fbLogin;
    private Button gpLogin;
    private Button guestLogin;

    private FrameLayout rootView;
    /**
     * Filled by initView and read by setData; only the exact strings "gp", "fb" and "guest" show a
     * button.
     */
    List<String> loginChannels = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The frame is built only once per instance; later calls return the same view with its
            // listeners.
            if (rootView == null) {
                rootView = new FrameLayout(getActivity());
                initView();
                setData();
            }
        } catch (Throwable e) {
            // This also covers a missing bundle: getBundleInfo then returns null and the throw
            // lands here.
            dismiss();
            LogUtil.e(TAG+"start_err",e);
        }
        return rootView;
    }

    private void setData() {
        Bundle bundle = getBundleInfo();
        // Bundle.getInt gives 0 for a missing key, so a bundle without x and y places the panel at
        // a 0,0 margin rather than at the -1 default position.
        int x = bundle.getInt("x");
        int y = bundle.getInt("y");
        // The panel is 208dp wide and wraps its height; only the rules and margins below differ
        // from case to case.
        RelativeLayout.LayoutParams ruleParams = new RelativeLayout.LayoutParams(DensityUtil.dip2px(getActivity(),208.0F), RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Windows wider than 1080 px also get fixed button sizes: 48dp-tall, full-width gp and fb
        // buttons and a centered 150x43dp guest button, each with 8dp margins.
        if (DensityUtil.getWindowWidth(getActivity()) > 1080) {
            ruleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ruleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ruleParams.setMargins(0, 0, 0, DensityUtil.dip2px(getActivity(),68.0F));

            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getActivity(),48.0F));
            int margin = DensityUtil.dip2px(getActivity(),8.0F);
            linearParams.setMargins(margin, margin, margin, margin);
            gpLogin.setLayoutParams(linearParams);
            fbLogin.setLayoutParams(linearParams);

            LinearLayout.LayoutParams guestParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(getActivity(),150.0F), DensityUtil.dip2px(getActivity(),43.0F));
            guestParams.setMargins(margin, margin, margin, margin);
            guestParams.gravity = Gravity.CENTER;
            guestLogin.setLayoutParams(guestParams);
            loginLayout.setLayoutParams(ruleParams);
        }
        // The position below is set afresh for each orientation, so no rule above is left over.
        ruleParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        ruleParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        boolean isLandscape = DeviceInfo.isLandscape(this.getActivity());
        // x、y 为 -1 时使用默认位置
        if (isLandscape) {
            if (x == -1 && y == -1) {
                ruleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                ruleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ruleParams.setMargins(0, 0, 0, DensityUtil.dip2px(getActivity(),68.0F));
            } else {
                // A single -1 centers on that axis and counts as 0. x becomes the left margin and y
                // the top margin, in pixels. For example, x=100, y=-1 gives a 100px left margin
                // with vertical centering.
                if (x == -1) {
                    ruleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    x = 0;
                }
                if (y == -1) {
                    ruleParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    y = 0;
                }
                ruleParams.setMargins(x, y, 0, 0);
            }
            loginLayout.setLayoutParams(ruleParams);

        } else {
            // Portrait default: centered horizontally, 580dp below the top; otherwise the same
            // per-axis rule as landscape.
            if (x == -1 && y == -1) {
                ruleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                ruleParams.setMargins(0, DensityUtil.dip2px(getActivity(),580.0F), 0, 0);
            } else {
                if (x == -1) {
                    ruleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    x = 0;
                }
                if (y == -1) {
                    ruleParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    y = 0;
                }
                ruleParams.setMargins(x, y, 0, 0);
            }
            loginLayout.setLayoutParams(ruleParams);
        }
        // 获取渠道
        if (loginChannels.contains("gp")) {
            gpLogin.setVisibility(View.VISIBLE);
        }
        if (loginChannels.contains("guest")) {
            guestLogin.setVisibility(View.VISIBLE);
        }
        if (loginChannels.contains("fb")) {
            fbLogin.setVisibility(View.VISIBLE);
        }
        // Read once here, so the login callback must be set before the view is created; otherwise
        // results reach only the logging stub.
        final QualetorLoginCallback callback = getLoginCallBack();
        gpLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyCommon.showLoadingDialog(getActivity(), UIManager.getText("flow_os_loading"));
                GoogleLoginModel.getInstance().login(getActivity(),true, new QualetorLoginCallback() {
                    @Override
                    public void onLoginFinished(int code, JSONObject msg) {
                        MyCommon.closeLoadingDialog();
                        // Only code 1 closes the dialog; other codes leave it open, and the host
                        // callback receives every code either way.
                        if (code == 1) {
                            dismiss();
                        }
                        callback.onLoginFinished(code, msg);
                    }

                    @Override
                    public void onChargeFinished(int code, JSONObject msg) {
                    }
                });
            }
        });
        fbLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyCommon.showLoadingDialog(getActivity(), UIManager.getText("flow_os_loading"));
                FlowFacebookModel.getInstance().fbLogin(getActivity(), new QualetorLoginCallback() {
                    @Override
                    public void onLoginFinished(int code, JSONObject msg) {
                        MyCommon.closeLoadingDialog();
                        // Same result rule as the gp button.
                        if (code == 1) {
                            dismiss();
                        }
                        callback.onLoginFinished(code, msg);
                    }

                    @Override
                    public void onChargeFinished(int code, JSONObject msg) {
                    }
                });
            }
        });
        guestLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyCommon.showLoadingDialog(getActivity(), UIManager.getText("flow_os_loading"));
                // The guest button goes through the login manager rather than a model class, with
                // the same result rule.
                FlowLoginManager.getInstance().firebaseAnonymouslyLogin(getActivity(), "4", new QualetorLoginCallback() {
                    @Override
                    public void onLoginFinished(int code, JSONObject msg) {
                        MyCommon.closeLoadingDialog();
                        if (code == 1) {
                            dismiss();
                        }
                        callback.onLoginFinished(code, msg);
                    }

                    @Override
                    public void onChargeFinished(int code, JSONObject msg) {
                    }
                });
            }
        });
    }

    private void initView() {
        View rootView = LayoutInflater.from(getActivity()).inflate(UIManager.getLayout(getActivity(), "qualetor_res_custom_login"), null);
        loginLayout = rootView.findViewById(UIManager.getID(getActivity(), "flow_custom_login_layout"));
        gpLogin = rootView.findViewById(UIManager.getID(getActivity(), "flow_custom_gp_login"));
        fbLogin = rootView.findViewById(UIManager.getID(getActivity(), "flow_custom_fb_login"));
        guestLogin = rootView.findViewById(UIManager.getID(getActivity(), "flow_custom_guest_login"));

        // Channel order: the remote list first; if that is empty, the comma-separated login
        // parameter; if that is empty too, just "guest".
        loginChannels = FlowFirebaseRemoteConfig.getInstance().getLoginList();

        if(loginChannels.isEmpty()) {
            String loginParam = FlowLoginManager.getInstance().getLoginParam();
            if (!TextUtils.isEmpty(loginParam)) {
                // Entries are not trimmed, so "gp, fb" yields " fb", which shows no button.
                loginChannels = Arrays.asList(loginParam.split(","));
            } else {
                loginChannels.add("guest");
            }
        }

        // The local rootView shadows the field: the layout, inflated without a parent, is added
        // into the field's frame.
        this.rootView.addView(rootView);
    }

    @Override
    protected int getLayoutResId() {
        // Never read, because onCreateView is overridden and does not inflate by id.
        return 0;
    }
}
