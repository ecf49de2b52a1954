/*
 * Runs Android runtime permission requests for a host activity and reports the outcome through a
 * QualetorSdkCallback. A request enters through onRequestRunPermission, which is delayed onto the
 * main thread, or through onReqPermission. It is filtered by platform and target API levels and by
 * what is already granted, then sent to the system with request code 1. The host must forward the
 * system result to onRequestPermissionsResult and its own resume to onResume. The result handler
 * stores storage and phone-state outcomes in shared preferences and, on denial, shows a dialog to
 * retry or open app settings, after which onResume asks again.
 */
package com.qualetor.sdk.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.qualetor.sdk.commom.DeviceInfo;
import com.qualetor.sdk.commom.LogUtil;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.SpUtil;
import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;
import com.qualetor.sdk.ui.UIManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps request state in fields between the request, the system result and the later resume, so
 * one flow should run at a time per instance.
 */
public class PermissionManager {

    /**
     * Eagerly created shared instance; the constructor is public too, but a separate instance has
     * its own callback and lists.
     */
    public static final PermissionManager instance = new PermissionManager();

    /**
     * Saved at request time so the asynchronous result handler can report back; it stays null
     * until a request sets it.
     */
    private QualetorSdkCallback callback;
    /**
     * Set only when an app settings screen is opened from a failure dialog; onResume clears it and
     * asks again.
     */
    private boolean isShowConfig = false;
    /**
     * The merged list from the last onRunPermission call, reused when returning from settings in
     * the default mode.
     */
    private List<String> requestPermissionList = new ArrayList<>();
    private String[] sdkPermissionList;
    /**
     * Either "activity" or "default"; it is set only by startRequestPermissions(Activity, String)
     * and selects how a denial is handled.
     */
    private String type;
    /**
     * Permissions still to be granted, sent by startRequestPermissions(Activity, String).
     */
    private List<String> mPermissions;

    public static PermissionManager getInstance() {
        return instance;
    }

    public PermissionManager() {
        sdkPermissionList = new String[]{};
        this.type = "";
        this.mPermissions = new ArrayList<>();
    }

    /**
     * Returns silently on a null activity; no callback is made in that case.
     */
    public void onRequestRunPermission(final Activity activity, final List<String> permissions, final QualetorSdkCallback callback) {
        if (activity == null) {
            return;
        }
        // Reset first, so when game_tips is already stored or permissions is null, an empty list
        // reaches onRunPermission and it reports success at once.
        this.mPermissions = new ArrayList<>();
        // The Handler targets the main looper, so the request runs on the UI thread 700 ms later,
        // whatever thread called this; the callback field is only replaced when the runnable runs.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                try {
                    PermissionManager.this.callback = callback;
                    if (!SpUtil.getInstance().getBoolean(activity, "permission_info", "game_tips") && permissions != null) {
                        // Holds the caller's own list, which onRunPermission may then add to.
                        mPermissions = permissions;
                    }
                    onRunPermission(activity, mPermissions, callback);
                } catch (Throwable th) {
                }
            }
        }, 700);
    }

    /**
     * Unlike onRunPermission, this does not skip permissions already granted and does not check
     * API levels.
     */
    public void onReqPermission(final Activity activity, List<String> permissionsList, final QualetorSdkCallback callback) {
        // Any list is copied into an ArrayList for the request. A null list or callback throws
        // before the try.
        if (permissionsList.size() > 0) {
            try {
                this.callback = callback;
                // The typed overload leaves the type field as it was, so the result handler keeps
                // using the mode of the previous request.
                startRequestPermissions(activity, new ArrayList<>(permissionsList));
                return;
            } catch (Throwable th) {
                return;
            }
        }
        LogUtil.d("PermissionManager onRequestRunPermission Success");
        callback.onFinished(1, MyCommon.jsonMsg("权限申请成功"));
    }

    /**
     * Does nothing for a null activity or an empty list, and no callback follows in that case.
     */
    public void startRequestPermissions(Activity activity, ArrayList<String> permissions) {
        if (activity != null && permissions.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), 1);
        }
    }

    /**
     * Any exception, including a non-numeric level from DeviceInfo, is caught and ignored, so the
     * callback is not called on that path.
     */
    public void onRunPermission(final Activity activity, List<String> gamePermissions, QualetorSdkCallback callback) {
        try {
            // Permissions are only requested when either the app targets below API 30 (R) or the
            // device runs below it; when both are 30 or higher, success is reported without
            // asking.
            if (activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R || Integer.parseInt(DeviceInfo.getInstance().getAndroidSDKLevel()) < Build.VERSION_CODES.R) {
                // Below API 23 (M) permissions are granted at install time, so there is nothing to
                // request.
                if (Integer.parseInt(DeviceInfo.getInstance().getAndroidSDKLevel()) < Build.VERSION_CODES.M) {
                    callback.onFinished(1, MyCommon.jsonMsg("权限申请成功"));
                } else if (activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
                    LogUtil.d("PermissionManager SDK API < 23 , onRequestRunPermission Success");
                    callback.onFinished(1, MyCommon.jsonMsg("权限申请成功"));
                } else {
                    if (gamePermissions == null || gamePermissions.size() <= 0) {
                        LogUtil.d("PermissionManager onRequestRunPermission , game permissions is null or size is 0");
                        gamePermissions = new ArrayList<>();
                    }
                    // Once any result has been stored, the SDK's own list is dropped, so only the
                    // game's permissions are merged in.
                    if (SpUtil.getInstance().getBoolean(activity, "permission_info", "game_tips")) {
                        this.sdkPermissionList = new String[0];
                    }
                    for (String sdkPermission : this.sdkPermissionList) {
                        if (!gamePermissions.contains(sdkPermission)) {
                            gamePermissions.add(sdkPermission);
                        }
                    }
                    this.callback = callback;
                    // Kept so onResume can rerun this same check after the user returns from
                    // settings.
                    this.requestPermissionList = gamePermissions;
                    // Rebuilt from scratch, so a permission granted since the last call is not
                    // asked for again.
                    this.mPermissions = new ArrayList<>();
                    LogUtil.d("PermissionManager onRequestRunPermission , requesPermissionLists : " + this.requestPermissionList.toString());
                    for (String gamePermission : gamePermissions) {
                        // Only permissions that are not yet granted and not already queued are
                        // added.
                        if (ContextCompat.checkSelfPermission(activity, gamePermission) != PackageManager.PERMISSION_GRANTED && !this.mPermissions.contains(gamePermission)) {
                            this.mPermissions.add(gamePermission);
                        }
                    }
                    // Example: with [WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE] where only storage
                    // is granted, mPermissions becomes [READ_PHONE_STATE] and is requested in
                    // "default" mode; with both granted, success is reported at once.
                    if (this.mPermissions.size() > 0) {
                        startRequestPermissions(activity, "default");
                        return;
                    } else {
                        LogUtil.d("PermissionManager onRequestRunPermission Success");
                        callback.onFinished(1, MyCommon.jsonMsg("权限申请成功"));
                        return;
                    }
                }
            } else {
                LogUtil.d("onRequestRunPermission:目标版本跟系统版本均大于等于Android11，不申请权限");
                callback.onFinished(1, MyCommon.jsonMsg("权限申请成功"));
            }
        } catch (Throwable th) {
        }
    }

    /**
     * The mode is stored only when a request is actually sent.
     */
    public void startRequestPermissions(Activity activity, String type) {
        if (activity != null && this.mPermissions.size() > 0) {
            this.type = type;
            ActivityCompat.requestPermissions(activity, this.mPermissions.toArray(new String[this.mPermissions.size()]), 1);
        }
    }

    /**
     * The host should call this from its own onResume; without the flag it does nothing, so an
     * ordinary resume starts no request.
     */
    public void onResume(Activity activity) {
        LogUtil.d("PermissionManager onResume");
        try {
            if (this.isShowConfig) {
                LogUtil.d("PermissionManager onResume , isShowConfig = true");
                this.isShowConfig = false;
                if ("activity".equals(this.type)) {
                    // In activity mode, mPermissions still holds the list from the earlier request
                    // and is sent again unchanged.
                    startRequestPermissions(activity, "activity");
                } else {
                    // The result handler has already stored game_tips by this point, so the list
                    // goes straight to onRunPermission, which asks again for what is still denied.
                    onRunPermission(activity, this.requestPermissionList, this.callback);
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Only request code 1 is handled. An empty grantResults, as when the request was interrupted,
     * leaves all state and preferences untouched and makes no callback.
     */
    public void onRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.d("PermissionManager onRequestPermissionsResult start");
        // tab_b: "1" granted, "2" denied, "4" denied without further prompts
        JSONObject storageJson = new JSONObject();
        // Either object stays empty ("{}") when its permission was not part of this request.
        JSONObject deviceJson = new JSONObject();
        if (requestCode == 1) {
            try {
                if (grantResults.length > 0) {
                    List<String> permissionsReject = new ArrayList<>();
                    // Example: storage granted and phone state denied with a rationale still
                    // allowed gives storage {"tab_a":"storage","tab_b":"1"}, device
                    // {"tab_a":"device","tab_b":"2"}, and permissionsReject holding
                    // READ_PHONE_STATE.
                    for (int i = 0; i < grantResults.length; i++) {
                        String permission = permissions[i];
                        // After a denial, a false rationale means the system will no longer show
                        // the prompt.
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                storageJson.put("tab_a", "storage");
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                                    LogUtil.d("始终拒绝了储存权限");
                                    storageJson.put("tab_b", "4");
                                } else {
                                    LogUtil.d("拒绝了储存权限");
                                    storageJson.put("tab_b", "2");
                                }
                            }
                            if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                                deviceJson.put("tab_a", "device");
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                                    LogUtil.d("始终拒绝了设备权限");
                                    deviceJson.put("tab_b", "4");
                                } else {
                                    LogUtil.d("拒绝了设备权限");
                                    deviceJson.put("tab_b", "2");
                                }
                            }
                            // Every denied permission is collected, not only the two that are
                            // recorded.
                            permissionsReject.add(permissions[i]);
                        } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                storageJson.put("tab_a", "storage");
                                storageJson.put("tab_b", "1");
                                LogUtil.d("允许了储存权限");
                            }
                            if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                                deviceJson.put("tab_a", "device");
                                deviceJson.put("tab_b", "1");
                                LogUtil.d("允许了设备权限");
                            }
                        }
                    }
                    // Stored after any answer, which makes later onRequestRunPermission calls
                    // ignore the passed list and drop the SDK list in onRunPermission.
                    SpUtil.getInstance().saveSp(activity, "permission_info", "game_tips", true);
                    SpUtil.getInstance().saveSp(activity, "permission_info", "storagePermissionJson", storageJson.toString());
                    SpUtil.getInstance().saveSp(activity, "permission_info", "devicePermissionJson", deviceJson.toString());
                    if (permissionsReject.isEmpty()) {
                        LogUtil.d("PermissionManager onRequestPermissionsResult Success");
                        // In activity mode the passed activity is closed before success is
                        // reported.
                        if ("activity".equals(this.type)) {
                            activity.finish();
                        }
                        if (this.callback != null) {
                            this.callback.onFinished(1, MyCommon.jsonMsg("权限申请成功"));
                        }
                    } else if ("false".equals(MyCommon.getChannelXml(activity, "YH_FORCE_PERMISSION"))) {
                        if (this.callback != null) {
                            this.callback.onFinished(1, MyCommon.jsonMsg("权限申请成功"));
                        }
                    } else if ("activity".equals(this.type)) {
                        // Starts true and becomes false as soon as one denied permission can still
                        // be prompted; an activity-mode retry dialog is shown only then, and
                        // otherwise the user is sent to settings.
                        boolean allPermanentlyDenied = true;
                        Iterator<String> it = permissionsReject.iterator();
                        while (it.hasNext()) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, it.next())) {
                                LogUtil.d("PermissionManager 其中一个拒绝的权限是没有选择 不再提示的 , 所以需要先跑完弱提示的权限先");
                                allPermanentlyDenied = false;
                                break;
                            }
                        }
                        if (!allPermanentlyDenied) {
                            activityRequestFail(activity, permissionsReject);
                        } else {
                            activityRequestFail2(activity, permissionsReject);
                        }
                    } else {
                        LogUtil.d("PermissionManager type != activity , run default mode");
                        // In default mode one dialog offers both a retry and a settings route,
                        // whatever the rationale state.
                        requestFail(activity, permissionsReject);
                    }
                }
            } catch (Throwable th) {
            }
        }
    }

    /**
     * The list passed in is the denied list from the last result, not mPermissions.
     */
    public void requestFail(final Activity activity, final List<String> permissions) {
        LogUtil.d("PermissionManager requestFail , permissions : " + permissions.toString());
        try {
            // The dialog cannot be cancelled, so the user must either retry or open settings.
            new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setCancelable(false).setTitle(activity.getString(UIManager.getString(activity, "bn_sdk_permission_fail"))).setMessage(activity.getString(UIManager.getString(activity, "bn_sdk_permission_prompt"))).setPositiveButton(activity.getString(UIManager.getString(activity, "bn_sdk_reacquire")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // A retry goes back through onRequestPermissionsResult with the same mode, so
                    // a further denial shows the dialog again.
                    ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), 1);
                }
            }).setNegativeButton(activity.getString(UIManager.getString(activity, "bn_sdk_open_setting")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        // The flag is set only after startActivity returns; if it throws, the flag
                        // stays false and onResume will not ask again.
                        activity.startActivity(intent);
                        PermissionManager.this.isShowConfig = true;
                    } catch (Throwable th) {
                    }
                }
            }).create().show();
        } catch (Throwable th) {
        }
    }

    /**
     * Used in activity mode when at least one denied permission can still show the system prompt.
     */
    public void activityRequestFail(final Activity activity, final List<String> permissions) {
        LogUtil.d("PermissionManager activityRequestFail , permissions : " + permissions.toString());
        try {
            // The only way forward is to request again.
            new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(false).setTitle(activity.getString(UIManager.getString(activity, "bn_sdk_permission_fail_title"))).setMessage(activity.getString(UIManager.getString(activity, "bn_sdk_permission_fail_text"))).setPositiveButton(activity.getString(UIManager.getString(activity, "bn_sdk_permission_fail_btn_text")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), 1);
                }
            }).create().show();
        } catch (Throwable th) {
        }
    }

    /**
     * Used in activity mode when no denied permission can show the system prompt any more, so
     * settings is the only route.
     */
    public void activityRequestFail2(final Activity activity, List<String> permissionsReject) {
        LogUtil.d("PermissionManager activityRequestFail2 , permissions : " + permissionsReject.toString());
        try {
            new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(false).setTitle(activity.getString(UIManager.getString(activity, "bn_sdk_permission_fail_title_2"))).setMessage(activity.getString(UIManager.getString(activity, "bn_sdk_permission_fail_text_2"))).setPositiveButton(activity.getString(UIManager.getString(activity, "bn_sdk_permission_fail_btn_text_2")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                        // On return, onResume re-requests mPermissions, since the type is still
                        // "activity".
                        PermissionManager.this.isShowConfig = true;
                    } catch (Throwable th) {
                    }
                }
            }).create().show();
        } catch (Throwable th) {
        }
    }

    /**
     * These two strings are the values compared against the type field.
     */
    public static class Type {
        public static final String ACTIVITY = "activity";
        public static final String DEFAULT = "default";

        public Type() {
        }
    }

}
