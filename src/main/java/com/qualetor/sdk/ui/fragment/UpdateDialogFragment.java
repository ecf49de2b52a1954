/*
 * Shows the update layout with a button that passes the bundle's "url" value to
 * MyCommon.goGooglePlayStore. The view tree and its listener are built once per instance in
 * onCreateView.
 */
package com.qualetor.sdk.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.ui.UIManager;

public class UpdateDialogFragment extends BaseDialog {

    private static final String TAG = "[UpdateDialogFragment]";


    private FrameLayout rootView;
    private TextView updateButton;


    @Override
    protected int getLayoutResId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Built only when rootView is null, so later calls reuse the same tree and listener.
            rootView = new FrameLayout(getActivity());
            initView();

        }
        return rootView;



    }

    private void initView() {
        View inflate = LayoutInflater.from(getActivity()).inflate(UIManager.getLayout(getActivity(), "qualetor_res_fragment_update"), null);
        updateButton = inflate.findViewById(UIManager.getID(getActivity(), "btn_flow_update"));
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The url is read when the button is tapped, not when the view is built; an empty
                // or null value is logged, and the tap then does nothing.
                String url = getBundleInfo().getString("url");
                if (TextUtils.isEmpty(url)) {
                    LogUtil.e(TAG + "url为空");
                    return;
                }
                MyCommon.goGooglePlayStore(getActivity(), url);
            }
        });
        rootView.addView(inflate);
    }
}
