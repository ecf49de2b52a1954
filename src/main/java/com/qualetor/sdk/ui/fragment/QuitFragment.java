/*
 * Asks the user to confirm quitting, reusing the consent layout with its cancel button made
 * visible and exit texts set. Confirming sends callback code 1 with the JSON {"ret":1,"msg":"exit
 * success"} and closes the dialog. Cancelling only closes it, with no callback. onCreateView
 * builds the tree once, and initView must run before setData, which uses the views initView found.
 */
package com.qualetor.sdk.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.ui.UIManager;

import org.json.JSONObject;

public class QuitFragment extends BaseDialog {

    private static String TAG = "[QuitFragment]";


    private TextView tv_private_cancel;
    private TextView tv_private_content;
    private TextView tv_private_ok;
    private FrameLayout rootView;




    @Override
    protected int getLayoutResId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Built only on the first call; later calls return the same tree and listeners.
            if (rootView == null) {
                rootView = new FrameLayout(getActivity());
                initView();
                setData();

            }
        } catch (Throwable e) {
            dismiss();
            LogUtil.e(TAG + "err", e);
        }
        return rootView;
    }


    private void initView() {
        View inflate = LayoutInflater.from(getActivity()).inflate(UIManager.getLayout(getActivity(), "qualetor_res_fragment_private_1"), null);
        tv_private_ok = inflate.findViewById(UIManager.getID(getActivity(), "tv_private_ok"));
        tv_private_cancel = inflate.findViewById(UIManager.getID(getActivity(), "tv_private_cancel"));
        tv_private_content = inflate.findViewById(UIManager.getID(getActivity(), "tv_private_content"));
        // Made visible explicitly here; ProtocolView1 inflates the same layout without touching
        // this view.
        tv_private_cancel.setVisibility(View.VISIBLE);
        rootView.addView(inflate);
    }

    private void setData() {
        tv_private_ok.setText(UIManager.getText("flow_os_exit_view_yes"));
        tv_private_cancel.setText(UIManager.getText("flow_os_exit_view_no"));
        tv_private_content.setText(UIManager.getText("flow_os_exit_view"));
        // The callback is read once while the listeners are set up, so one assigned after the view
        // is built is not seen by the OK click.
        QualetorSdkCallback callback = getCallBack();
        tv_private_ok.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                    // An error from building the JSON or from the callback is logged, and dismiss
                    // is then skipped, leaving the dialog open.
                    try {
                        JSONObject data = new JSONObject();
                        data.put("ret", 1);
                        data.put("msg", "exit success");
                        callback.onFinished(1,data);
                        dismiss();
                    } catch (Throwable th) {
                        LogUtil.e(TAG + "err", th);
                }
            }
        });
        tv_private_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without notifying the callback.
                dismiss();
            }
        });
    }



}
