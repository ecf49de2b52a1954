/*
 * Base for the SDK's dialog fragments: it builds its own MyDialog window in onCreateDialog from
 * settings that callers store through the setters beforehand, and keeps callbacks and a Bundle
 * that subclasses read back through the getters. The window is built once and then cached, so the
 * theme, full-screen, input and background choices only count if they are set before the first
 * onCreateDialog. Gravity and size are also pushed to a window that already exists. The callback
 * getters hand out a logging-only stub when none was set, so subclasses can call them without null
 * checks. showAllowingStateLoss can be used instead of show when the host's state may already be
 * saved.
 */
package com.qualetor.sdk.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.statistics.interf.QualetorLoginCallback;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.ui.UIManager;

import java.lang.reflect.Field;

import org.json.JSONObject;

public abstract class BaseDialog extends DialogFragment {

	/**
	 * When true, the back key runs onBackPressed; when false, the key-down is swallowed and the
	 * dialog stays open. Subclasses may change it at any time, since the key listener reads it on
	 * each press.
	 */
	protected boolean mBackPressEnabled = true;
	private FrameLayout root;
	/**
	 * Applied through setCanceledOnTouchOutside only when the window is built, so it must be set
	 * before showing.
	 */
	private boolean mEnableTouchCancel = false;
	/**
	 * 判断dialog是由哪个ui发起的
	 */
	private String viewType="";
	/**
	 * Either callback may stay null; read them through getCallBack and getLoginCallBack, which
	 * substitute logging stubs.
	 */
	private QualetorSdkCallback callBack;
	private QualetorLoginCallback loginCallBack;
	private Bundle bundleInfo;
	private MyDialog dialog;
	private boolean isFullScreen=false;
	private boolean isShowEditText=false;
	/**
	 * A color resource id, not a color value: it is passed to setBackgroundDrawableResource, and a
	 * failure there falls back to transparent.
	 */
	private int dialogBackgroundColor = android.R.color.transparent;
	private int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
	private int dialogHeight = ViewGroup.LayoutParams.MATCH_PARENT;
	private int dialogGravity = Gravity.CENTER;

	/**
	 * Notified by MyDialog.onTouchEvent with code 0 and a null message.
	 */
	private QualetorSdkCallback cancelCallBack;

	public void setBackPressEnabled(boolean enabled) {
		mBackPressEnabled = enabled;
	}
	/**
	 * 点击空白是否能够取消Dialog
	 * @param isTouch
	 */
	public void setEnableTouchCancel(boolean isTouch) {
		mEnableTouchCancel = isTouch;
	}
	/**
	 * 设置viewType
	 * @param viewType view的类型
	 */
	public void setViewType(String viewType) {
		this.viewType=viewType;
	}
	/**
	 * 设置callBack
	 * @param callBack 注册的 QualetorSdkCallback
	 */
	public void setCallBack(QualetorSdkCallback callBack) {
		this.callBack=callBack;
	}
	/**
	 * 设置LoginCallBack
	 * @param loginCallBack 注册的 QualetorLoginCallback
     */
	public void setCallBack(QualetorLoginCallback loginCallBack) {
		this.loginCallBack=loginCallBack;
	}
	/**
	 * 设置 BundleInfo 存储 Ui所需要的内容
	 * @param bundle 需要存储的内容
     */
	public void setBundleInfo(Bundle bundle) {
		this.bundleInfo=bundle;
	}

	/**
	 * 设置Dialog的位置
	 * @param gravity
     */
	public void setGravity(int gravity) {
		// Kept for onCreateDialog, and applied at once when the dialog already exists.
		dialogGravity = gravity;
		if (dialog != null) {
			dialog.getWindow().setGravity(gravity);
		}
	}

	/**
	 * 是否全屏来显示
	 * @param isFullScreen
     */
	public void setFullScreen(boolean isFullScreen) {
		this.isFullScreen=isFullScreen;
	}

	/**
	 * 是否需要显示输入框
	 * @param isShowEditText
     */
	public void setShowEditText(boolean isShowEditText) {
		this.isShowEditText=isShowEditText;
	}

	public void setInputText(String content) {

	}

	/**
	 * Only read in onCreateDialog, and ignored there when viewType is "start_protocol".
	 */
	public void setDialogBackgroundColor(int dialogBackgroundColor) {
		this.dialogBackgroundColor = dialogBackgroundColor;
	}

	public void setTouchCancelCallBack(QualetorSdkCallback cancelCallBack) {
		this.cancelCallBack=cancelCallBack;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only used by subclasses that keep this onCreateView; the three in this package override
		// it and return 0 from getLayoutResId.
		return inflater.inflate(this.getLayoutResId(), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	protected abstract int getLayoutResId();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A second call reuses the built window, so theme, touch-cancel or background settings
		// changed after the first build do not take effect.
		if(dialog!=null){
			return dialog;
		}
		root = new FrameLayout(this.getActivity());
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Theme choice: needing input wins over everything and gives the Holo dialog theme.
		// Otherwise a host activity with FLAG_FULLSCREEN, or isFullScreen, gives the translucent
		// full-screen theme, and anything else gets the default dialog theme.
		if(isShowEditText) {
			dialog = new MyDialog(this.getActivity(), android.R.style.Theme_Holo_Dialog);
		}else {
			if ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
					== WindowManager.LayoutParams.FLAG_FULLSCREEN) {
				dialog = new MyDialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			}else if(isFullScreen){
				dialog = new MyDialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			} else {
				dialog = new MyDialog(this.getActivity());
			}
		}
		dialog.setCanceledOnTouchOutside(mEnableTouchCancel);
		// Must come before setContentView, since Android rejects window feature requests once
		// content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//背景不变暗
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setContentView(root);
		LogUtil.d("BaseDialog viewType:"+viewType);
		// The protocol dialog takes a color looked up by name; in both branches, if the lookup or
		// the resource fails, the background falls back to transparent.
		if(viewType.equals("start_protocol")) {
			try {
				dialog.getWindow().setBackgroundDrawableResource(UIManager.getColor(getActivity(), "protocol_background"));
			} catch (Throwable e) {
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			}
		}else{
			try {
				dialog.getWindow().setBackgroundDrawableResource(dialogBackgroundColor);
			} catch (Throwable e) {
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			}
		}
		// MATCH_PARENT both ways unless setDialogSize ran earlier.
		dialog.getWindow().setLayout(dialogWidth,dialogHeight);
		dialog.getWindow().setGravity(dialogGravity);
		//隐藏导航栏
		if((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
				== WindowManager.LayoutParams.FLAG_FULLSCREEN || isFullScreen) {
			// On API 12 to 18 the navigation bar is hidden through the decor view; from API 19 it
			// goes through the window attributes with immersive mode; on API 11 and lower it stays
			// shown.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < 19) {
				// For lower than 4.4 API Level, we should change window flag only.
				dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			} else if (Build.VERSION.SDK_INT >= 19) {
				Window window = dialog.getWindow();
				WindowManager.LayoutParams params = window.getAttributes();
				params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
				window.setAttributes(params);
			}
		}
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the key-down of back is consumed, in both states; its key-up and every
				// other key return false and get default handling.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (mBackPressEnabled) {
						onBackPressed();
						return true;
					}else if(!mBackPressEnabled){
						return true;
					}
				}
				return false;
			}
		});
		return dialog;
	}

	/**
	 * Subclasses override this to change what back does; by default it just dismisses.
	 */
	protected void onBackPressed() {
		LogUtil.d("按了返回键");
		dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void dismiss() {
		// Any failure from the framework's dismiss, such as one raised after state is saved, is
		// swallowed, so late callbacks can call it without a guard.
		try {
			super.dismiss();
		}catch (Throwable e){

		}
	}

	/**
	 * While no callback is set, each call returns a new stub that only logs, so nothing reaches
	 * the host.
	 */
	public QualetorLoginCallback getLoginCallBack() {
		// 未设置时返回只打印日志的回调
		if(loginCallBack==null){
			return new QualetorLoginCallback() {
				@Override
				public void onLoginFinished(int code, JSONObject msg) {
					LogUtil.d("[BaseDialog] getLoginCallBack == null");
				}

				@Override
				public void onChargeFinished(int code, JSONObject msg) {
					LogUtil.d("[BaseDialog] getLoginCallBack == null");
				}
			};
		}else{
			return loginCallBack;
		}
	}

	/**
	 * Same rule as getLoginCallBack, for the general callback.
	 */
	public QualetorSdkCallback getCallBack() {
		// 未设置时返回只打印日志的回调
		if(callBack==null){
			return new QualetorSdkCallback() {
				@Override
				public void onFinished(int code, JSONObject msg) {
					LogUtil.d("[BaseDialog] getCallBack == null");
				}
			};
		}else{
			return callBack;
		}
	}

	/**
	 * Null until setBundleInfo is called; the subclasses here then throw inside their guarded
	 * onCreateView and dismiss.
	 */
	public Bundle getBundleInfo() {
		return bundleInfo;
	}

	/**
	 * 设置里面的宽高
	 * @param width  小于等于0时为MATCH_PARENT
	 * @param height  小于等于0时为MATCH_PARENT
     */
	public void setDialogSize(int width, int height) {
		// For example, setDialogSize(0, 400) gives MATCH_PARENT width and 400 px height, stored
		// for a later build and applied at once if the window exists.
		if (width <= 0) {
			width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		if (height <= 0) {
			height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		dialogWidth = width;
		dialogHeight = height;
		if (dialog != null) {
			dialog.getWindow().setLayout(width,height);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An inner class, so it can read the owning fragment's cancelCallBack.
	 */
	public class MyDialog extends Dialog{

		public MyDialog(Context context) {
			super(context);
		}

		public MyDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Fires for each touch event handed to the dialog itself, before the default handling
			// that may cancel on an outside touch.
			if(cancelCallBack!=null){
				cancelCallBack.onFinished(0,null);
			}
			return super.onTouchEvent(event);
		}
	}

	public void showAllowingStateLoss(final FragmentManager manager, final String tag) {
		// Prevent the IllegalStateException
		try {
			// Sets the same private DialogFragment flags that show sets, by reflection; if a field
			// is absent or blocked, the error is ignored and the transaction is still committed.
			Field dismissed = DialogFragment.class.getDeclaredField("mDismissed");
			dismissed.setAccessible(true);
			dismissed.set(this, false);
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		}

		try {
			Field shownByMe = DialogFragment.class.getDeclaredField("mShownByMe");
			shownByMe.setAccessible(true);
			shownByMe.set(this, true);
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		}

		// commitAllowingStateLoss lets this run after the host has saved its state; the cost is
		// that the added fragment may be lost if that state is restored.
		final FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}
}
