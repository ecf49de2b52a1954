/*
 * Shows a notice whose HTML text comes from the bundle's "content", with clickable links, and an
 * OK button that dismisses it. An "is_force_notice" of 1 hides that button. The view is built
 * once, and any failure while building dismisses the dialog.
 */
package com.qualetor.sdk.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualetor.sdk.ui.UIManager;

public class FlowNoticeFragment extends BaseDialog {

	private TextView tvContent;
	private TextView tvOk;
	private FrameLayout rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			try {
				rootView = new FrameLayout(this.getActivity());
				initView();
				setData();
			} catch (Throwable e) {
				dismiss();
			}
		}
		return rootView;
	}

	private void setData() {
        Bundle bundle = getBundleInfo();
        final String content = bundle.getString("content");
		// A missing key reads as 0, so the OK button shows; values other than 0 and 1 keep the
		// layout's visibility.
		final int isForce = bundle.getInt("is_force_notice");
		// The flag form of fromHtml exists only from API 24; older versions use the
		// single-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			tvContent.setText(Html.fromHtml(content,Html.FROM_HTML_MODE_COMPACT));
		}else{
			tvContent.setText(Html.fromHtml(content));
		}
		tvContent.setMovementMethod(LinkMovementMethod.getInstance());
		if (isForce == 1) {
			// INVISIBLE keeps the button's space. The back key can still dismiss unless
			// mBackPressEnabled is turned off.
			tvOk.setVisibility(View.INVISIBLE);
		} else if(isForce == 0){
			tvOk.setVisibility(View.VISIBLE);
		}

		tvOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private void initView() {
		View rootView = LayoutInflater.from(this.getActivity()).inflate(
				UIManager.getLayout(this.getActivity(), "qualetor_res_notice_fragment"), null);
		tvContent = rootView.findViewById(UIManager.getID(
				this.getActivity(), "tv_flow_notice_content"));
		tvOk = rootView.findViewById(UIManager.getID(
				this.getActivity(), "tv_flow_notice_ok"));
		this.rootView.addView(rootView);
	}

	@Override
	protected int getLayoutResId() {
		return 0;
	}

}
