/*
 * Shows a support text that the user can tap to copy to the clipboard, and an exit button that
 * copies the same text, finishes the host activity and ends the app's own process. The view is
 * built once in onCreateView, and any failure while building dismisses the dialog.
 */
package com.qualetor.sdk.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualetor.sdk.ui.UIManager;

public class LoginExceptionSupportFragment extends BaseDialog {

	private TextView tvContent;
	private TextView tvExit;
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
		tvContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed; blank text copies nothing and shows no toast.
				String result = tvContent.getText().toString().trim();
				if(!TextUtils.isEmpty(result)) {
					copyStr(result);
					// The toast shows even if copyStr failed, because copyStr swallows its errors.
					Toast.makeText(LoginExceptionSupportFragment.this.getActivity(), UIManager.getText("flow_copy_to_clipboard"), Toast.LENGTH_SHORT).show();
				}
			}
		});
		tvExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String result = tvContent.getText().toString().trim();
				if(!TextUtils.isEmpty(result)) {
					copyStr(result);
					Toast.makeText(LoginExceptionSupportFragment.this.getActivity(), UIManager.getText("flow_copy_to_clipboard"), Toast.LENGTH_SHORT).show();
				}
				// finish runs first so that the activity is closed before the process is ended
				// below; nothing after killProcess runs.
				getActivity().finish();
				//强制退出进程，为了退出app
				int pid = android.os.Process.myPid();
				if (pid != 0) {
					android.os.Process.killProcess(pid);
				}
			}
		});
	}

	private void initView() {
		View rootView = LayoutInflater.from(this.getActivity()).inflate(
				UIManager.getLayout(this.getActivity(), "qualetor_res_login_exception_support_fragment"), null);
		tvContent = rootView.findViewById(UIManager.getID(
				this.getActivity(), "tv_login_exception_support_content"));
		tvExit = rootView.findViewById(UIManager.getID(
				this.getActivity(), "tv_login_exception_support_exit"));
		this.rootView.addView(rootView);
	}

	/**
	 * 把文本复制到剪贴板
	 * @param text
	 */
	private void copyStr(String text){
		try {
			// Any failure, such as a missing clipboard service, is swallowed and nothing is
			// reported.
			ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

			// "Label" is the clip's description, not its content.
			ClipData clipData = ClipData.newPlainText("Label", text);

			cmb.setPrimaryClip(clipData);

		}catch (Throwable e) {
		}
	}

	@Override
	protected int getLayoutResId() {
		return 0;
	}

}
