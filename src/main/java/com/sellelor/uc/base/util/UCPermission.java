/*
 * Groups Android runtime permissions into seven feature sets, and gives each set a check method, a
 * request method and a request code. A check reads the granted state through the application
 * context held in a static field. A request needs an Activity and sends the same group of
 * permissions along with its REQ_CODE value. When the system answers, the grant array can be
 * passed to isSuccess, and the request code to showDeniedToast to pick the matching message.
 * initPermission separately asks for a fixed mix of storage, calendar, contacts and phone-state
 * permissions through RxPermissions and only logs the outcome.
 */
package com.sellelor.uc.base.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

public class UCPermission {
    private static final String TAG = "UCPermission";

    /**
     * Captured once when the class is first loaded, so it keeps whatever
     * MyApplication.getInstance() returned at that moment; every check method reads permissions
     * through it rather than through an Activity.
     */
    private static Context context = MyApplication.getInstance();

    /**
     * Request codes passed to requestPermissions; each value is distinct so a result callback can
     * tell the groups apart, and showDeniedToast switches on these same values.
     */
    public static class REQ_CODE {
        public static final int CALENDAR = 1;
        public static final int LOCATION = 2;
        public static final int RECORD_AUDIO = 3;
        public static final int CONTACTS = 4;
        public static final int PHONE = 5;
        public static final int CAMERA = 6;
        public static final int STORAGE = 7;
    }

    /**
     * Each check method returns true only when every permission in its group is granted; the &&
     * chain stops at the first one that is not.
     */
    public static boolean checkCalendar() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkLocation() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkRecordAudio() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkContacts() {
        // Checks the same three permissions that requestContacts sends, so adding a permission to
        // one of the two methods means adding it to the other to keep check and request in step.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkPhone() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkCamera() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkStorage() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each request method asks asynchronously; the answer does not come back from this call but
     * through the Activity's permission-result callback, tagged with the group's REQ_CODE.
     */
    public static void requestCalendar(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, REQ_CODE.CALENDAR);
    }

    public static void requestLocation(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_CODE.LOCATION);
    }

    public static void requestRecordAudio(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.RECORD_AUDIO}, REQ_CODE.RECORD_AUDIO);
    }

    public static void requestContacts(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS}, REQ_CODE.CONTACTS);
    }

    public static void requestPhone(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE}, REQ_CODE.PHONE);
    }

    public static void requestCamera(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQ_CODE.CAMERA);
    }

    public static void requestStorage(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_CODE.STORAGE);
    }

    /**
     * Starts from false so a null array counts as failure; a non-null array counts as success
     * unless some entry is PERMISSION_DENIED. For example {GRANTED, DENIED} gives false, while an
     * empty array gives true because the loop never runs.
     */
    public static boolean isSuccess(int[] grantResults) {
        boolean isSuc = false;
        if (grantResults != null) {
            isSuc = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    isSuc = false;
                    break;
                }
            }
        }
        return isSuc;
    }

    /**
     * Maps a request code to a message string; CALENDAR and any code outside REQ_CODE leave resId
     * at 0, so no toast is shown for them.
     */
    public static void showDeniedToast(int reqCode) {
        int resId = 0;
        switch (reqCode) {
            case REQ_CODE.CALENDAR:
                break;
            case REQ_CODE.LOCATION:
                resId = R.string.uc_gps_location_invalid_msg;
                break;
            case REQ_CODE.RECORD_AUDIO:
                resId = R.string.uc_camera_shoot_no_record_permission;
                break;
            case REQ_CODE.CONTACTS:
                resId = R.string.contact_phone_no_valid_data;
                break;
            case REQ_CODE.PHONE:
                resId = R.string.nodailpermissionnote;
                break;
            case REQ_CODE.CAMERA:
                resId = R.string.chat_media_no_camera_permission_title;
                break;
            case REQ_CODE.STORAGE:
                resId = R.string.common_sdcard_notfound_msg;
                break;
        }
        if (resId != 0) {
            Toast.makeText(MyApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The parameter named context is an Activity and shadows the static application context field;
     * RxPermissions needs the Activity to host the request.
     */
    public static void initPermission(Activity context) {
        RxPermissions rxPermissions = new RxPermissions(context);
        // RxPermissions emits a single Boolean that is true only if all six permissions are
        // granted; the result is only logged, so callers still use the check methods before
        // relying on any of them.
        rxPermissions.request(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.READ_PHONE_STATE
                )
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        LogUtil.e(TAG, "initPermission result: " + aBoolean);
                    }
                });
    }
}
