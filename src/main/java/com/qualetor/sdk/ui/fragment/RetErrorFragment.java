/*
 * Shows an error message with a title, a body and one button inside the update layout, all read
 * from the bundle returned by getBundleInfo. onCreateView copies the bundle values into fields
 * once. initView then fills the views, and initData wires the button. Pressing the button closes
 * the dialog and, when the bundle's "isCloseApp" flag is true, also finishes the host activity.
 */
package com.qualetor.sdk.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualetor.sdk.ui.UIManager;

public class RetErrorFragment extends BaseDialog {


    private Button btnBack;
    private FrameLayout rootView;
    private TextView tvContent;
    private TextView tvTitle;
    private String title;
    private String content;
    private String btnContent;
    private boolean isCloseApp;
    private boolean isRefreshAliApi;
    private String type;

    @Override
    protected int getLayoutResId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = new FrameLayout(getActivity());
            // Bundle.getBoolean returns false for a missing key and getString returns null, so an
            // absent "isCloseApp" leaves the activity running.
            Bundle bundleInfo = getBundleInfo();
            isCloseApp = bundleInfo.getBoolean("isCloseApp");
            title = bundleInfo.getString("title");
            content = bundleInfo.getString("content");
            btnContent = bundleInfo.getString("btnContent");
            isRefreshAliApi = bundleInfo.getBoolean("isRefreshAliApi");
            type = bundleInfo.getString("type");
            initView(bundleInfo);
            initData(bundleInfo);

        }
        return rootView;
    }

    private void initData(Bundle bundleInfo) {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, then the activity hosting it is finished if
                // requested.
                dismiss();
                if (isCloseApp) {
                    getActivity().finish();
                }
                if (isRefreshAliApi) {
                }
            }
        });
    }

    private void initView(Bundle bundleInfo) {
        View inflate = LayoutInflater.from(getActivity()).inflate(UIManager.getLayout(getActivity(), "qualetor_res_fragment_update"), null);
        tvTitle = inflate.findViewById(UIManager.getID(getActivity(), "tv_update_title"));
        tvContent = inflate.findViewById(UIManager.getID(getActivity(), "tv_update_content"));
        btnBack = inflate.findViewById(UIManager.getID(getActivity(), "btn_flow_update"));
        // The texts are read from the bundle again rather than from the fields, which hold the
        // same values; a null string shows as empty text.
        tvTitle.setText(bundleInfo.getString("title"));
        tvContent.setText(bundleInfo.getString("content"));
        btnBack.setText(bundleInfo.getString("btnContent"));
        rootView.addView(inflate);
    }
}
