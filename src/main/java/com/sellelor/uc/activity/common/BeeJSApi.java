/*
 * Bridges calls from a web page's JavaScript to native Android features: picking, shooting,
 * previewing, uploading and downloading images, location, sending messages into the app, recording
 * and playing audio, file preview, code scanning, option-menu control, sub-task screens and
 * closing the window. initHandler registers one handler per API name. Every handler except config
 * and writeLog first checks isForbidden, which starts true and is cleared only when the config
 * call's background ticket check finds a matching SHA1 signature. Results go back through the
 * success and fail callbacks the bridge supplies, either at once or later. Flows that wait for
 * another activity's result park their callbacks in callBackMap, so config must succeed before any
 * guarded API works.
 */
package com.sellelor.uc.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.appcenter.AudioRecordActivity;
import com.sellelor.uc.activity.appcenter.BBSAudioTaskActivity;
import com.sellelor.uc.activity.appcenter.BBSChooseTaskActivity;
import com.sellelor.uc.activity.appcenter.BBSFileTaskActivity;
import com.sellelor.uc.activity.appcenter.BBSGeoTaskActivity;
import com.sellelor.uc.activity.appcenter.BBSImgTaskActivity;
import com.sellelor.uc.activity.appcenter.BBSLongTxtTaskActivity;
import com.sellelor.uc.activity.appcenter.BBSScoreTaskActivity;
import com.sellelor.uc.activity.appcenter.BBSTxtTaskActivity;
import com.sellelor.uc.activity.appcenter.BBSVideoTaskActivity;
import com.sellelor.uc.activity.chat.AlbumsActivity;
import com.sellelor.uc.activity.chat.FileReceiveActivity;
import com.sellelor.uc.activity.chat.OnMenuClickListener;
import com.sellelor.uc.activity.chat.ViewImageActivity;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ApiMessageSenderUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.FileTransferUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.GisUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UCPermission;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.jsbridge.ApiErrorCode;
import com.sellelor.uc.jsbridge.BeeBridgeHandler;
import com.sellelor.uc.jsbridge.CallBackFunction;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;
import com.google.zxing.CaptureActivity;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSApi处理类
 */
@NBSInstrumented
public class BeeJSApi extends WebViewJSApiAbsract  {
    
    /**
     * Log tag passed to every LogUtil call in this class and in its inner tasks.
     */
    private static String TAG = "BeeJSApi";


    /**
     * Values of the "type" option read by doChooseImage2 for the bbs chooseImage call; each
     * constant selects one branch there: 0 album, 1 camera, 2 camera-or-album menu, 3 shoot-only
     * menu.
     */
    public static final int IMAGE_FROM_ALBUM = 0x00;

    public static final int IMAGE_FROM_CAMERA = 0x01;
    
    public static final int IMAGE_FROM_CAMERA_AND_ALBUM = 0x02;
    
    public static final int IMAGE_SHOOT_IMAGE_MENU = 0x03;
    
    /**
     * Hosting web UI. Used as the Context and Activity for every intent launched here, and as the
     * source of strings, the current page URL, the app id, the preview flag and the option-menu
     * and back-mode controls.
     */
    private WebViewUi instance = null;
    
    /**
     * Lookup table that doCheckJsApi consults to report which names are supported; handler
     * dispatch does not read it. A name must be added here as well as registered in initHandler,
     * or checkJsApi will report it as false.
     */
    private String[] apiList = new String[] {"config", "checkJsApi","getLocation", "sendTextMessageToApp", "sendImageMessageToApp", 
            "sendFileMessageToApp", "pbxCall", "scanCode", "chooseImage", "previewImage", "uploadImage", "downloadImage",
            "recordAudio", "playAudio", "previewFile", "processSubTask", "requestParameter","writeLog", "setBackModel", "showOptionMenu",
            "hideOptionMenuItems", "showOptionMenuItems", "hideAllFuncOptionMenuItem", "showAllFuncOptionMenuItem",
            "closeWindow"};
    
    //用于check permission
    private String timestamp;
    
    /**
     * Like timestamp above, randomStr, signture and url are written by doConfig and read by
     * ReQuestTask.onPostExecute to rebuild and compare the page's signature. A second config call
     * overwrites them before an earlier task may have finished.
     */
    private String randomStr;
    
    private String signture;
    
    /**
     * Page URL captured from the web view at config time, not at check time; it is part of the
     * first signature candidate, so the page must sign the URL it was loaded with.
     */
    private String url;
    
    /**
     * Gate for every guarded handler; starts true, set false only by a matching ticket signature
     * in ReQuestTask, and set back to true only by resetPermission, not by a later failed config.
     */
    private boolean isForbidden = true;
    
    /**
     * Path of the empty temp file that shootImage creates and hands to the camera app as its
     * output target; replaced on every shootImage call, even when file creation then fails.
     */
    public String shootImagePath;
    
    /**
     * bUploadThumb, bNeedImgAddr and bNeedShootTime are copied from the bbs chooseImage options
     * (requireThumbnail, requireAddress, requireShootTime) and remain set until the next such
     * call.
     */
    public boolean bUploadThumb = false;
    
    public boolean bNeedImgAddr = false;
    
    public boolean bNeedShootTime = false;
    
    /**
     * Wall-clock milliseconds taken just before the camera is launched, written only while
     * bNeedShootTime is true; otherwise it keeps its previous value.
     */
    public long shootStartTime = 0L;
    
    /**
     * Copy of recordAudio's "uploadToFS" option; it stays set after the record screen is launched.
     */
    public boolean bUploadVoice = false;
    
    /**
     * Callbacks waiting on an activity result, keyed "scanCode", "chooseImage", "chooseImage2" or
     * "recordAudio". Each key holds one holder, so a second call of the same API replaces the
     * first caller's callbacks. Entries stay until removeCallBackHolder is called.
     */
    private HashMap<String, CallBackHolder> callBackMap = new HashMap<String, CallBackHolder>();
    
    //构造函数
    public BeeJSApi(WebViewUi inWebui, String nameSpace) {
        // Passes the namespace and the UI's bridge web view to the base class before the UI
        // reference is stored.
        super(nameSpace, inWebui.getBridgeWebView());
        this.instance = inWebui;
        
        //设置JsApi对象
        if ("bbs".equals(nameSpace)) {
            // Only the "bbs" namespace hands this object to the BBSTaskHelper singleton.
            BBSTaskHelper.getInstance().setJsApi(this);
        }
    }

    /**
     * Registers each JS API name with a wrapper that adapts the bridge signature to a do* method.
     * The guarded wrappers answer fail with the INVALID_APP_TOKEN error code while isForbidden is
     * true, so their do* method never runs until config has succeeded.
     */
    @Override
    protected void initHandler() {
        //注册基础API
        registerHandler("config", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                // config is deliberately left unguarded because it is the call that clears
                // isForbidden.
                doConfig(data, success, fail, complete, cancel, trigger);
            }          
         });        
        registerHandler("checkJsApi", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doCheckJsApi(data, success, fail, complete, cancel, trigger);
                }
            }              
         });
        
        //register chooseImage
        registerHandler("bee", "chooseImage", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doChooseImage(data, success, fail, complete, cancel, trigger);
                }
            } 
         });
        
        //register previewImage
        registerHandler("previewImage", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doPreviewImage(data, success, fail, complete, cancel, trigger);
                }
            } 
         });
        
        //register uploadImage
        registerHandler("uploadImage", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doUploadImage(data, success, fail, complete, cancel, trigger);
                }
            } 
         });
        
        //register downloadImage
        registerHandler("downloadImage", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doDownloadImage(data, success, fail, complete, cancel, trigger);
                }
            } 
         });
        
        //register getLocation
        registerHandler("getLocation", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else if (!GisUtil.isLocationServiceOpen()) {
                    LogUtil.i(TAG, "GPS or WLAN location service is close.");
                    PromptUtil.showToastMessage(instance.getString(R.string.uc_gps_location_invalid_msg), true);
                    fail.onCallBack(errorString(ApiErrorCode.UNKNOWN.getValue()));
                } else {
                    doGetLocation(data, success, fail, complete, cancel, trigger);
                }
            }   
         }); 
        
        //register sendTextMessageToApp
        registerHandler("sendTextMessageToApp", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doSendTextMessageToApp(data, success, fail, complete, cancel, trigger);
                }
            }  
         });
        
        //register sendImageMessageToApp
        registerHandler("sendImageMessageToApp", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doSendImageMessageToApp(data, success, fail, complete, cancel, trigger);
                }
            }  
         });
        
        //register sendFileMessageToApp
        registerHandler("sendFileMessageToApp", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doSendFileMessageToApp(data, success, fail, complete, cancel, trigger);
                }
            } 
         });
        
        //register pbxCall
        registerHandler("pbxCall", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doPbxCall(data, success, fail, complete, cancel, trigger);
                }
            } 
         });
        
        //register scanCode
        registerHandler("scanCode", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doScanCode(data, success, fail, complete, cancel, trigger);
                }
            } 
         });
        
        //register setBackModel
        registerHandler("setBackModel", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doSetBackModel(data, success, fail, complete, cancel, trigger);
                }
            }  
         });
        
        //register showOptionMenu
        registerHandler("showOptionMenu", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doShowOptionMenu(data, success, fail, complete, cancel, trigger);
                }
            }  
         });
        
        //register hideOptionMenuItems
        registerHandler("hideOptionMenuItems", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doHideOptionMenuItems(data, success, fail, complete, cancel, trigger);
                }
            }  
         });
        
        //register showOptionMenuItems
        registerHandler("showOptionMenuItems", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doShowOptionMenuItems(data, success, fail, complete, cancel, trigger);
                }
            }  
         });
        
        //register hideAllFuncOptionMenuItem
        registerHandler("hideAllFuncOptionMenuItem", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doHideAllFuncOptionMenuItem(data, success, fail, complete, cancel, trigger);
                }
            }  
         });
        
        //register showAllFuncOptionMenuItem
        registerHandler("showAllFuncOptionMenuItem", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doShowAllFuncOptionMenuItem(data, success, fail, complete, cancel, trigger);
                }
            }  
         });
        
        //register closeWindow
        registerHandler("closeWindow", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doCloseWindow(data, success, fail, complete, cancel, trigger);
                }
            }  
         });
        
        //注册bbs module
        registerHandler("bbs", "chooseImage", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    // The bbs variant passes no trigger callback, so the holder it stores has a
                    // null trigger.
                    doChooseImage2(data, success, fail, complete, cancel);
                }
            } 
         });
        
        registerHandler("recordAudio", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doRecordAudio(data, success, fail, complete, cancel, trigger);
                }
            } 
         });
        
        registerHandler("playAudio", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    // From here on, several handlers forward only success and fail; their
                    // complete, cancel and trigger callbacks are never used.
                    doPlayAudio(data, success, fail);
                }
            } 
         });
        
        registerHandler("previewFile", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doPreviewDoc(data, success, fail);
                }
            } 
         });
        
        registerHandler("processSubTask", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doProcessSubTask(data, success, fail);
                }
            } 
         });
        
        registerHandler("requestParameter", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                if (isForbidden) {
                    fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                } else {
                    doRequestParams(data, success, fail);
                }
            } 
         });
        
        registerHandler("writeLog", new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction success, CallBackFunction fail,
                    CallBackFunction complete,CallBackFunction cancel,CallBackFunction trigger) {
                // writeLog runs even before config has succeeded.
                doWriteLog(data, success, fail);
            } 
         });
    }
    
    //判断是否是合法的api调用
    private boolean checkValidApi(String apiName) {
        // Linear, case-sensitive exact match against apiList; for example "getlocation" returns
        // false.
        boolean result = false;
        for(int i=0; i<apiList.length; i++) {
            if (apiList[i].equals(apiName)) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    private void doCheckJsApi(String data, CallBackFunction success, CallBackFunction fail,
            CallBackFunction complete, CallBackFunction cancel, CallBackFunction trigger) {
        try {
            // Builds {"checkResult":[{name:bool},...]} in request order. For jsApiList
            // ["getLocation","foo",""] the reply is [{"getLocation":true},{"foo":false}]; empty
            // names are skipped. If jsApiList is missing or is not an array, neither callback is
            // invoked.
            JSONObject obj = new JSONObject(data);
            JSONArray nameArry = obj.optJSONArray("jsApiList");
            if (nameArry != null) {
                JSONObject returnObj = new JSONObject();
                JSONArray checkArry = new JSONArray();
                for(int i=0; i<nameArry.length(); i++) {
                    String apiName = nameArry.optString(i);
                    if (apiName != null && apiName.length() > 0) {
                        if (checkValidApi(apiName)) {
                            checkArry.put(new JSONObject().put(apiName, true));
                        } else {
                            checkArry.put(new JSONObject().put(apiName, false));
                        }
                    }
                }
                returnObj.put("checkResult", checkArry);             
                success.onCallBack(returnObj.toString());
            }
        } catch (JSONException e) {
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
        }
    }
    
    private void doPbxCall(String data, CallBackFunction success, CallBackFunction fail,
            CallBackFunction complete, CallBackFunction cancel, CallBackFunction trigger) {
        // Answers fail with the INVALID_JSON code for any input and performs no call.
        fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
    }
    
    private void doScanCode(String data, CallBackFunction success, CallBackFunction fail,
            CallBackFunction complete, CallBackFunction cancel, CallBackFunction trigger) {
        // needResult 0 (also the optInt default when absent) opens the scanner in app-center mode
        // and answers success with an empty string at once. Value 1 parks the callbacks under
        // "scanCode" and waits on request code 10001. Any other value launches nothing and invokes
        // no callback.
        Intent intent = new Intent(instance, CaptureActivity.class);
        try {
            JSONObject obj = new JSONObject(data);
            if (obj.optInt("needResult") == 0) {
                intent.putExtra("capture_action_str", CaptureActivity.CaptureAction.APPCENTER.getValue());
                instance.startActivity(intent);
                success.onCallBack("");
            } else if (obj.optInt("needResult") == 1) {
                // Stored before the launch so the result handling can find the callbacks by key.
                callBackMap.put("scanCode", new CallBackHolder(success, fail, complete, cancel, trigger));
                intent.putExtra("capture_action_str", CaptureActivity.CaptureAction.DEFAULT.getValue());
                instance.startActivityForResult(intent, 10001);
            }
        } catch (JSONException e) {
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
        }
    }
    
    private void doGetLocation(String data, CallBackFunction success, CallBackFunction fail,
            CallBackFunction complete, CallBackFunction cancel, CallBackFunction trigger) {
        try {
            JSONObject obj = new JSONObject(data);
            // An absent "type" is passed on as an empty string. A null location yields fail with
            // the UNKNOWN code, and a location yields {latitude, longitude, speed, accuracy}.
            String type = obj.optString("type");
            Location loc = instance.getGisUtil().getLocationByType(type);
            if (loc == null) {
                fail.onCallBack(errorString(ApiErrorCode.UNKNOWN.getValue()));
            } else {
                JSONObject retObj = new JSONObject();
                retObj.put("latitude", loc.getLatitude());
                retObj.put("longitude", loc.getLongitude());
                retObj.put("speed", loc.getSpeed());
                retObj.put("accuracy", loc.getAccuracy());
                success.onCallBack(retObj.toString());
            }
        } catch (JSONException e) {
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
        }
    }
    
    private void doSetBackModel(String data, CallBackFunction success, CallBackFunction fail,
            CallBackFunction complete, CallBackFunction cancel, CallBackFunction trigger) {
        // Hands the raw, unparsed request string to the UI; no callback is ever invoked.
        instance.setBackMode(data);
    }
    
    private void doShowOptionMenu(String data, CallBackFunction success, CallBackFunction fail,
            CallBackFunction complete, CallBackFunction cancel, CallBackFunction trigger) {
        try {
            JSONObject obj = new JSONObject(data);
            // Matching is case-insensitive, so "True" and "FALSE" both work. A missing "show"
            // becomes "", which matches neither branch. No callback is invoked, and parse errors
            // are only printed.
            String show = obj.optString("show");
            if ("true".equals(show.toLowerCase())) {
                instance.doShowOptionMenu(true);
            } else if ("false".equals(show.toLowerCase())) {
                instance.doShowOptionMenu(false);
            }
        } catch (JSONException e) {
           e.printStackTrace();
        }
    }
    
    private void doHideOptionMenuItems(String data, CallBackFunction success, CallBackFunction fail,
            CallBackFunction complete, CallBackFunction cancel, CallBackFunction trigger) {
        try {
            JSONObject obj = new JSONObject(data);
            if (obj != null) {
                // getJSONArray throws when "menuList" is absent or is not an array, and the catch
                // below drops that silently; an empty array hides nothing.
                JSONArray menuList = obj.getJSONArray("menuList");
                if (menuList != null && menuList.length() > 0) {
                    String[] menuIds = new String[menuList.length()];
                    for(int i = 0; i < menuList.length(); i++) {
                        menuIds[i] = menuList.getString(i);
                    }
                    instance.doHideOptionMenuItems(menuIds);
                }
            }
        } catch (JSONException e) {
        }
    }
    
    private void doShowOptionMenuItems(String data, CallBackFunction success, CallBackFunction fail,
            CallBackFunction complete, CallBackFunction cancel, CallBackFunction trigger) {
        try {
            JSONObject obj = new JSONObject(data);
            // Accepts "menuList" either as a JSON array or as a comma-separated string. The array
            // form is tried first; for example "share,copy" becomes ["share","copy"]. The split
            // does not trim, so "a, b" yields "a" and " b".
            JSONArray menuArray = obj.optJSONArray("menuList");
            String menuList = obj.optString("menuList");
            if (menuArray != null) {
                if (menuArray.length() > 0) {
                    String[] menuIds = new String[menuArray.length()];
                    for (int i = 0; i < menuArray.length(); i++) {
                        menuIds[i] = menuArray.optString(i);
                    }
                    instance.doShowOptionMenuItems(menuIds);
                }
            } else if (menuList != null && menuList.length() > 0) {
                String[] menuIds = menuList.split(",");
                if (menuIds != null && menuIds.length > 0) {
                    instance.doShowOptionMenuItems(menuIds);
                }
            }
        } catch (JSONException e) {
        }
    }
    
    private void doHideAllFuncOptionMenuItem(String data, CallBackFunction success, CallBackFunction fail,
            CallBackFunction complete, CallBackFunction cancel, CallBackFunction trigger) {
        // Takes no parameters from the request and invokes no callback; the same holds for
        // doShowAllFuncOptionMenuItem below.
        instance.doHideAllFuncOptionMenuItem();
    }
    
    private void doShowAllFuncOptionMenuItem(String data, CallBackFunction success, CallBackFunction fail,
            CallBackFunction complete, CallBackFunction cancel, CallBackFunction trigger) {
        instance.doShowAllFuncOptionMenuItem();
    }
    
    private void doConfig(String data, CallBackFunction success, CallBackFunction fail,
            CallBackFunction complete, CallBackFunction cancel, CallBackFunction trigger) {
        try {
            JSONObject obj = new JSONObject(data);
            // Missing fields become empty strings after trim. The callbacks are carried in the
            // holder to the async task, and the "check_ticket" argument must equal
            // ReQuestTask.CHECK_TICKET, or the task returns null and replies fail.
            timestamp = obj.optString("timestamp").trim();
            randomStr = obj.optString("randomStr").trim();
            signture = obj.optString("signature").trim();
            url = instance.getWebView().getUrl();
            CallBackHolder holder = new CallBackHolder(success, fail, complete, cancel, trigger);
            // Runs the network request on the shared common pool; the verdict arrives later in
            // onPostExecute on the main thread.
            new ReQuestTask(holder).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, "check_ticket");
        } catch (JSONException e) {
            e.printStackTrace();
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
        }
    }
    
    private void doChooseImage(final String data, final CallBackFunction success,
            final CallBackFunction fail, final CallBackFunction complete,
            CallBackFunction cancel, CallBackFunction trigger) {
        try {
            JSONObject obj = new JSONObject(data);
            // count is clamped into 1..9, with 0, a negative or an absent value turned into 5; for
            // example 12 becomes 9, -1 becomes 5 and 3 stays 3.
            int count = obj.optInt("count");
            String type = obj.optString("sizeType");
            
            if (count <= 0) {
                count = 5;
            }
            
            if (count > 9) {
                count = 9;
            }
            
            // An empty sizeType defaults to "compressed"; any other string, such as "original" or
            // "foo", selects ORIGINAL.
            if (type == null || type.length() == 0) {
                type = "compressed";
            }
            
            int compressedType = AlbumsActivity.MediaSizeType.ORIGINAL.getValue();
            if (type.equals("compressed")) {
                compressedType = AlbumsActivity.MediaSizeType.COMPRESSED.getValue();
            }
            
            // Callbacks are parked before the album screen opens so the code handling request code
            // 100 can retrieve them.
            callBackMap.put("chooseImage", new CallBackHolder(success, fail, complete, cancel, trigger));
            this.startAlbumSelectActivity(count, compressedType);
        } catch (JSONException e) {
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
        }
    }
    
    /*
            BBS抽象子类options
        {
	        type: 0, 1, 2, 3
	        requireThumbnail: true / false
	        requireAddress: true / false
	        requireShootTime: true / false
        }
     */
    private void doChooseImage2(final String data, final CallBackFunction success,
           final CallBackFunction fail, final CallBackFunction complete, CallBackFunction cancel) {
        // Count is clamped as in doChooseImage, and the three require* flags are stored in the
        // public fields for later result handling. Unlike the bee variant, the size type is always
        // COMPRESSED.
        try {
            JSONObject obj = new JSONObject(data);
            int count = obj.optInt("count");
            int openType = obj.optInt("type");
            bUploadThumb = obj.optBoolean("requireThumbnail");
            bNeedImgAddr = obj.optBoolean("requireAddress");
            bNeedShootTime = obj.optBoolean("requireShootTime");
            
            if (count <= 0) {
                count = 5;
            }
            
            if (count > 9) {
                count = 9;
            }
            
            // Parked before the permission check, so the holder is stored even when only the
            // settings prompt is shown.
            callBackMap.put("chooseImage2", new CallBackHolder(success, fail, complete, cancel, null));
            // Address or shoot-time data needs both an enabled location service and camera
            // permission. If either is missing, an alert is shown whose confirm button opens the
            // system settings with request code 0, and no callback is invoked.
            if ((bNeedImgAddr || bNeedShootTime)
                    && (!GisUtil.isLocationServiceOpen() || !DeviceUtil.checkDeviceCameraPermission())) {
               PromptUtil.showCustomAlertMessage(null, instance.getString(R.string.uc_bbs_shootimg_location_service_open_tip),
                        instance.getString(R.string.common_cancel_btn_title),
                        instance.getString(R.string.uc_bbs_location_setting_guide_tip), instance, null,
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                instance.startActivityForResult(intent, 0);
                            }
                        }, true);
            } else {
                int compressedType = AlbumsActivity.MediaSizeType.COMPRESSED.getValue();
                // Type 3 offers shoot or cancel, type 2 offers shoot, album or cancel, and type 1
                // opens the camera directly. The item ids are string resource ids, which
                // mediaMenuClickListener compares against.
                if (openType == IMAGE_SHOOT_IMAGE_MENU) {
                    List<Integer> menuIdList = new ArrayList<Integer>(2);
                    menuIdList.add(R.string.chatmedia_shoot_label);
                    menuIdList.add(R.string.msg_cancel_menu_title);
                    PromptUtil.showMsgMenu(null, menuIdList, instance, new mediaMenuClickListener(count, compressedType), false);   
                } else if (openType == IMAGE_FROM_ALBUM) {
                    //do nothing
                } else if (openType == IMAGE_FROM_CAMERA) {
                    shootImage();
                } else if (openType == IMAGE_FROM_CAMERA_AND_ALBUM) {
                    List<Integer> menuIdList = new ArrayList<Integer>(3);
                    menuIdList.add(R.string.chatmedia_shoot_label);
                    menuIdList.add(R.string.chatmedia_select_menu_image);
                    menuIdList.add(R.string.msg_cancel_menu_title);
                    PromptUtil.showMsgMenu(null, menuIdList, instance, new mediaMenuClickListener(count, compressedType), false);
                }
            } 
        } catch (JSONException e) {
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue())); 
        }
    }
    
    /**
     * Opens the picker for images only, since video loading is off, with the given limit and size
     * type, using request code 100.
     */
    private void startAlbumSelectActivity(int count, int typeIntVal) {
        Intent intent = new Intent(instance, AlbumsActivity.class);
        intent.putExtra("extra_media_type", 1);
        intent.putExtra("extra_media_size_type", typeIntVal);
        intent.putExtra("extra_media_count", count);
        intent.putExtra("extra_albums_is_load_video", false);
        intent.putExtra("picture_picken_action_name", AlbumsActivity.PicturePickenAction.CHOOSE_IMG.getValue());
        instance.startActivityForResult(intent, 100);
    }
    
    /**
     * Exits with a denial toast, and invokes no JS callback, when there is no SD card or no camera
     * permission, checked in that order.
     */
    public void shootImage() {
        LogUtil.i(TAG, "shootImage");
        if (!DeviceUtil.hasSDCard()) {
            UCPermission.showDeniedToast(7);
            return;
        }
        
        if (!DeviceUtil.checkDeviceCameraPermission()) {
            UCPermission.showDeniedToast(6);
            return;
        }
        
        // Replaces the process-wide VM policy with an empty one. This drops StrictMode's file-URI
        // exposure check, which the Uri.fromFile passed to the camera below would otherwise
        // trigger on newer Android versions. The change lasts for the whole process, not just this
        // call.
        StrictMode.VmPolicy.Builder vmpolicyBuilder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(vmpolicyBuilder.build());
        
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Unique name, temp directory plus a random UUID plus ".jpg", so repeated shots never
        // overwrite each other. The file is created empty so the camera app has a target. On
        // IOException the method logs and returns without launching, with shootImagePath already
        // pointing at the uncreated file.
        shootImagePath = Configuration.getTempDirectoryPath() + UniqueKeyUtil.generateRandomUUID() + ".jpg";
        File file = new File(shootImagePath);
        try {
            file.createNewFile();
        } catch (IOException e) {
            LogUtil.e(TAG, "shootImage->io exception: %s", e.getMessage());
            return;
        }
        Uri uri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The start time is taken only when shoot time was requested, immediately before the
        // camera launches with request code 2.
        if (bNeedShootTime) {
            shootStartTime = System.currentTimeMillis();
        }
        instance.startActivityForResult(intent, 2);
    } 
        
    /*
{
    currentIndex: 1
    urls:[‘123.jpg’,'456.jpg','7890.jpg']
}
     */
    private void doPreviewImage(final String data, final CallBackFunction success,
            final CallBackFunction fail, final CallBackFunction complete,
            CallBackFunction cancel, CallBackFunction trigger) {
        // Each URL becomes an image MediaContent in order. A missing or empty "urls" still opens
        // the viewer with an empty list, and an absent currentIndex means 0. Success is answered
        // as soon as the viewer is started, not when it closes.
        Intent intent = new Intent(instance, ViewImageActivity.class);
        try {
            JSONObject obj = new JSONObject(data);
            int currentIndex = obj.optInt("currentIndex");
            JSONArray urlsArry = obj.optJSONArray("urls");          
            // 构建多张图片预览数据集
            ArrayList<MediaContent> datas = new ArrayList<MediaContent>();
            if (urlsArry != null && urlsArry.length() > 0) {
                for (int i = 0; i < urlsArry.length(); i++) {
                    final MediaContent item = new MediaContent();
                    item.media_down_url = urlsArry.optString(i);
                    item.media_type = ChatMediaType.MediaTypeImage;
                    datas.add(item);
                }
            }
            intent.putExtra("extra_custom_index", 0);
            intent.putExtra("extra_current_index", currentIndex);
            intent.putExtra("extra_clip_Msg_Flag", false);
            intent.putExtra("extra_need_data", false);
            intent.putExtra("extra_media_content_list", datas);
            instance.startActivity(intent);
            
            success.onCallBack("");
        } catch (JSONException e) {
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
        }
    }
    
    private void doUploadImage(String data, CallBackFunction success,
            CallBackFunction fail, CallBackFunction complete,
            CallBackFunction cancel, CallBackFunction trigger) {
        try {
            JSONObject obj = new JSONObject(data);
            String localPath = obj.optString("localPath");
            // Checks run in this order: the trimmed path must exist, it must be an image, and the
            // network must be up. Each failure gives its own error code, and after the checks
            // FileTransferUtil owns the callbacks.
            if ((localPath == null || !FileUtil.fileExists(localPath.trim()))) {
                fail.onCallBack(errorString(ApiErrorCode.ERROR_FILE_PATH.getValue()));
            } else {
                if (!ImageUtil.isImg(localPath)) {
                    fail.onCallBack(errorString(ApiErrorCode.ERROR_FILE_PATH.getValue()));
                } else {
                    if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance())) {
                        fail.onCallBack(errorString(ApiErrorCode.NETWORK_ERROR.getValue()));
                    } else {
                        FileTransferUtil.getInstance().uploadJsApiFile(localPath.trim(), instance,
                                new CallBackHolder(success, fail, complete, cancel, trigger));
                    }
                }
            }          
        } catch (JSONException e) {
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
        }
    }
    
    private void doDownloadImage(String data, CallBackFunction success,
            CallBackFunction fail, CallBackFunction complete,
            CallBackFunction cancel, CallBackFunction trigger) {
        try {
            JSONObject obj = new JSONObject(data);
            // The id is forwarded unchanged; FileTransferUtil invokes the callbacks once the
            // download finishes or fails.
            String serverId = obj.optString("serverId");
            if (serverId == null) {
                fail.onCallBack(errorString(ApiErrorCode.ERROR_FILE_ID.getValue()));
            } else {
                if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance())) {
                    fail.onCallBack(errorString(ApiErrorCode.NETWORK_ERROR.getValue()));
                } else {
                    FileTransferUtil.getInstance().downloadJsApiFile(serverId, instance,
                            new CallBackHolder(success, fail, complete, cancel, trigger));
                }
            }          
        } catch (JSONException e) {
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
        }
    }
    
    private void doSendTextMessageToApp(String data, CallBackFunction success,
            CallBackFunction fail, CallBackFunction complete,
            CallBackFunction cancel, CallBackFunction trigger) {
        try {
            JSONObject obj = new JSONObject(data);
            String message = obj.optString("message");
            // An empty or absent message fails with the INVALID_PARMETER code before any network
            // check.
            if (message == null || message.length() == 0) {
                fail.onCallBack(errorString(ApiErrorCode.INVALID_PARMETER.getValue()));
            } else {             
                if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance())) {
                    fail.onCallBack(errorString(ApiErrorCode.NETWORK_ERROR.getValue()));
                } else {
                    // The host's app id goes along with the message; ApiMessageSenderUtil is then
                    // responsible for invoking the callbacks.
                    ApiMessageSenderUtil.getInstance().sendApiTextMessage(message, instance,
                            new CallBackHolder(success, fail, complete, cancel, trigger),
                            instance.getAppId());
                }
            }
        } catch (JSONException e) {
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
        }
    }
    
    private void doSendImageMessageToApp(String data, CallBackFunction success,
            CallBackFunction fail, CallBackFunction complete,
            CallBackFunction cancel, CallBackFunction trigger) {
        try {
            JSONObject obj = new JSONObject(data);
            String localPath = obj.optString("localPath");

            // Same path and network checks as doUploadImage, except there is no image-type check
            // here; doSendFileMessageToApp below follows the same pattern.
            if ((localPath == null || !FileUtil.fileExists(localPath.trim()))) {
                fail.onCallBack(errorString(ApiErrorCode.ERROR_FILE_PATH.getValue()));
            } else {
                if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance())) {
                    fail.onCallBack(errorString(ApiErrorCode.NETWORK_ERROR.getValue()));
                } else {
                    ApiMessageSenderUtil.getInstance().sendApiImageMessage(localPath.trim(), instance,
                            new CallBackHolder(success, fail, complete, cancel, trigger),
                            instance.getAppId());
                }
            }         
        } catch (JSONException e) {
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
        }
    }
    
    private void doSendFileMessageToApp(String data, CallBackFunction success,
            CallBackFunction fail, CallBackFunction complete,
            CallBackFunction cancel, CallBackFunction trigger) {
        try {
            JSONObject obj = new JSONObject(data);
            String localPath = obj.optString("localPath");
            if ((localPath == null || !FileUtil.fileExists(localPath.trim()))) {
                fail.onCallBack(errorString(ApiErrorCode.ERROR_FILE_PATH.getValue()));
            } else {
                if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance())) {
                    fail.onCallBack(errorString(ApiErrorCode.NETWORK_ERROR.getValue()));
                } else {
                    ApiMessageSenderUtil.getInstance().sendApiFileMessage(localPath.trim(), instance,
                            new CallBackHolder(success, fail, complete, cancel, trigger),
                            instance.getAppId());
                }
            }          
        } catch (JSONException e) {
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
        }
    }
    
    //录音
    private void doRecordAudio(String data, CallBackFunction success,
            CallBackFunction fail, CallBackFunction complete,
            CallBackFunction cancel, CallBackFunction trigger) {
        try {
            JSONObject obj = new JSONObject(data);
            // Stores the upload flag for the result handling, parks the callbacks under
            // "recordAudio", and opens the recorder in record mode with request code 103.
            bUploadVoice = obj.optBoolean("uploadToFS");
            callBackMap.put("recordAudio", new CallBackHolder(success, fail, complete, cancel, trigger));
            Intent intent = new Intent(instance, AudioRecordActivity.class);
            intent.putExtra("extra_is_voice_record", true);
            instance.startActivityForResult(intent, 103);
        } catch (JSONException e) {
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
        }
    }
    
    private void doPlayAudio(String data, CallBackFunction success,
            CallBackFunction fail) {
        try {
            JSONObject obj = new JSONObject(data);
            String url = obj.optString("url");
            int duration = obj.optInt("duration");
            Intent intent = new Intent(instance, AudioRecordActivity.class);
            intent.putExtra("voice/", url);
            // Duration arrives in milliseconds and is passed on in whole seconds by integer
            // division, so 4500 becomes 4 and 999 becomes 0. No success callback is sent.
            intent.putExtra("extra_audio_duration", duration/1000);
            instance.startActivity(intent);
        } catch (JSONException e) {
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
        }
    }
    
    private void doPreviewDoc(String data, CallBackFunction success,
            CallBackFunction fail) {
        try {
            JSONObject obj = new JSONObject(data);
            String downloadUrl = obj.optString("url");
            String name = obj.optString("name");
            int fileSize = obj.optInt("size");
            
            // Opens the file screen in its JS mode with URL, title and size taken from the
            // request; absent fields become "" or 0, and no success callback is sent.
            Intent intent = new Intent(instance, FileReceiveActivity.class);
            intent.putExtra("extra_from_js", true);
            intent.putExtra("extra_doc_download_url", downloadUrl);
            intent.putExtra("extra_title", name);
            intent.putExtra("extra_file_size", fileSize);
            instance.startActivity(intent);
            
        } catch (JSONException e) {
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
        }
    }
    
    private void doProcessSubTask(String data, CallBackFunction success,
            CallBackFunction fail) {
        try {
            LogUtil.i(TAG, "doProcessSubTask-> data = %s", data);
            JSONObject dataSet = new JSONObject(data);
            JSONObject taskInfo = dataSet.optJSONObject("taskInfo");
            // The preview flag and the whole taskInfo are stored on the helper before any sub-task
            // screen starts, so that screen works from this data set.
            BBSTaskHelper.getInstance().setPreview(instance.isPreview());
            BBSTaskHelper.getInstance().setDataSet(taskInfo);
            int currentSubId = taskInfo.optInt("current_sub_task_id");
            JSONArray subList = taskInfo.optJSONArray("sub_task_list");
            if (subList != null) {
                // Only the first sub-task whose id equals current_sub_task_id is opened. The type
                // selects the screen, and radio and checkbox share one screen that is told apart
                // by the boolean extra. An unknown type opens nothing but still stops the loop,
                // and no callback is invoked either way.
                for (int i = 0; i < subList.length(); i++ ) {
                    JSONObject subObj = (JSONObject) subList.get(i);
                    long id = subObj.optInt("id");
                    if (id == currentSubId) {
                        String type = subObj.optString("type");
                        Intent intent = null;
                        if ("text".equals(type)) {
                            intent = new Intent(instance, BBSTxtTaskActivity.class);
                        } else if ("image".equals(type)) {
                            intent = new Intent(instance, BBSImgTaskActivity.class);
                        } else if ("audio".equals(type)) {
                            intent = new Intent(instance, BBSAudioTaskActivity.class);
                        } else if ("geo".equals(type)) {
                            intent = new Intent(instance, BBSGeoTaskActivity.class);
                        } else if ("video".equals(type)) {
                            intent = new Intent(instance, BBSVideoTaskActivity.class);
                        } else if ("longtext".equals(type)) {
                            intent = new Intent(instance, BBSLongTxtTaskActivity.class);
                        } else if ("radio".equals(type)) {
                            intent = new Intent(instance, BBSChooseTaskActivity.class);
                            intent.putExtra("extra_bbs_sub_task_is_radio", true);
                        } else if ("checkbox".equals(type)) {
                            intent = new Intent(instance, BBSChooseTaskActivity.class);
                            intent.putExtra("extra_bbs_sub_task_is_radio", false);
                        } else if ("score".equals(type)) {
                            intent = new Intent(instance, BBSScoreTaskActivity.class);
                        } else if ("file".equals(type)) {
                            intent = new Intent(instance, BBSFileTaskActivity.class);
                        }
                        if (intent != null) {
                            // The id is passed as a long extra, because it is held in a long
                            // variable even though it was read with optInt.
                            intent.putExtra("extra_bbs_sub_task_id", id);
                            instance.startActivity(intent);
                        }
                        break;
                    }
                }
            }         
        } catch (JSONException e) {
            e.printStackTrace();
        }   
    }
    
    //获取api请求参数
    private void doRequestParams(String data, CallBackFunction success,
            CallBackFunction fail) {
        try {
            JSONObject retObj = new JSONObject();
            // Returns {"session": ...} when a user is logged in and "{}" otherwise; the log line
            // records only that the session was added, not its value.
            UserInfo myUser = MyApplication.getInstance().getUserInfo();
            if (myUser != null) {
                retObj.put("session", myUser.loginSessionID);
                LogUtil.d(TAG, "doRequestParams -> session added");
            }
            success.onCallBack(retObj.toString());
        } catch (JSONException e) {
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
        }
    }
    
    private void doWriteLog(String data, CallBackFunction success,
            CallBackFunction fail) {
        try {
            JSONObject obj = new JSONObject(data);
            obj.optInt("logLevel");
            // Content is written at info level whatever logLevel is, and no success callback is
            // sent.
            String contentStr = obj.optString("content");
            LogUtil.i(TAG, "js api log: "+contentStr);
        } catch (JSONException e) {
            fail.onCallBack(errorString(ApiErrorCode.INVALID_JSON.getValue()));
        }
    }
    
    private void doCloseWindow(String data, CallBackFunction success, CallBackFunction fail,
            CallBackFunction complete, CallBackFunction cancel, CallBackFunction trigger) {
        // Finishes the hosting screen; no callback is sent before it closes.
        if (instance != null && (instance instanceof Activity)) {
            instance.finish();
        }
    }
    
    /**
     * Returns null when nothing is parked under the key or after it has been removed; callers must
     * remove the entry once it has been used, since a stale holder stays otherwise.
     */
    public CallBackHolder getCallBackHolder(String key) {
        return callBackMap.get(key);
    }
    
    public void removeCallBackHolder(String key) {
        callBackMap.remove(key);
    }
    
    /**
     * Builds the error payload by hand; for example code 5 gives {"errorCode":5}.
     */
    public static String errorString(int errorCode) {
        return "{" + "\"" + "errorCode" + "\"" + ":" + errorCode + "}";
    }
    
    /**
     * Re-closes the gate so that every guarded call fails until a new config passes the ticket
     * check.
     */
    public void resetPermission() {
        isForbidden = true;
    }
    
    /**
     * Bundles the five JS callbacks of one request so they can be parked or handed to helpers.
     * This is an inner class, so each holder also references this object, and any field may be
     * null, such as trigger for the bbs chooseImage call.
     */
    public class CallBackHolder {
        public CallBackFunction success;
        public CallBackFunction fail;
        public CallBackFunction complete;
        public CallBackFunction cancel;
        public CallBackFunction trigger;
        
        public CallBackHolder(CallBackFunction success, CallBackFunction fail, CallBackFunction complete,
                CallBackFunction cancel, CallBackFunction trigger) {
            this.success = success;
            this.fail = fail;
            this.complete = complete;
            this.cancel = cancel;
            this.trigger = trigger;
        }
    }
    
    /**
     * Fetches an app ticket for the current user, site and app id on a pool thread, then verifies
     * the page's config signature on the main thread.
     */
    class ReQuestTask extends AsyncTask<String, String, ReturnMessage> {
        
        private CallBackHolder handler;
        private String action;
        
        public final String CHECK_TICKET = "check_ticket";    //验证ticket是否合法

        public ReQuestTask(CallBackHolder handler) {
            this.handler = handler;
        }
        
        @Override
        protected ReturnMessage doInBackground(String... params) {
            ReturnMessage rm = null;
            UserInfo info = MyApplication.getInstance().getUserInfo();
            if (params != null && params.length > 0) {
                action = params[0];
            }
            // Any action other than CHECK_TICKET leaves rm null, which onPostExecute answers with
            // fail.
            if (CHECK_TICKET.equals(action)) {
                rm = UCClient.getInstance().requestAppTicket(info.userID, info.loginSessionID, instance.getAppId(), info.siteID);
            }
            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            if (result != null && result.isSuccessFul()) {
                // A successful reply's body is expected to be a JSONObject; a missing or empty
                // "ticket" fails with the INVALID_APP_TOKEN code.
                JSONObject body = (JSONObject) result.body;
                String ticket = body.optString("ticket");
                if (ticket != null && ticket.length() > 0) {
                    // First candidate: SHA1 of ticket, URL, timestamp and random string joined
                    // without separators. Only the page's signature is lowercased before
                    // comparison, so the generated value must match it exactly.
                    String string1 = ticket + url + timestamp + randomStr;
                    String signatureStr1 = StringUtil.getSignature(string1, "SHA1");
                    LogUtil.i(TAG, "checkTicket--> url: "+ url+", timestamp: "+timestamp+", randomStr: "+randomStr);
                    LogUtil.i(TAG, "origianl signature: "+ signture +", generate sigatureStr1: "+ signatureStr1);
                    
                    if (signture.toLowerCase().equals(signatureStr1)) {
                        isForbidden = false;
                    } else {
                        // Second candidate drops the URL: SHA1 of ticket, timestamp and random
                        // string, tried only when the first does not match.
                        String string2 = ticket + timestamp+randomStr;
                        String signatureStr2 = StringUtil.getSignature(string2, "SHA1");
                        LogUtil.i(TAG, "origianl signature: "+ signture +", generate sigatureStr2: "+ signatureStr2);
                        if (signture.toLowerCase().equals(signatureStr2)) {
                            isForbidden = false;
                        }
                    }
                    // On a mismatch isForbidden is not reset, so a gate opened by an earlier
                    // config stays open and this call then answers success.
                    if (handler != null) {
                        if (isForbidden) {
                            handler.fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                        } else {
                            handler.success.onCallBack("");
                        }
                    }
                } else if (handler != null) {
                    handler.fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
                }
            } else if (handler != null) {
                handler.fail.onCallBack(errorString(ApiErrorCode.INVALID_APP_TOKEN.getValue()));
            }
        }   
    }
    
    /**
     * Handles the menus from doChooseImage2; which is the string resource id of the chosen item.
     * Only the shoot item starts an action, and the dialog is dismissed after any choice, cancel
     * included.
     */
    private class mediaMenuClickListener implements OnMenuClickListener{

        private int count = 0;
        
        private int compressType = 0;
        
        public mediaMenuClickListener(int count, int compressType) {
            this.count = count;
            this.compressType = compressType;
        }
        
        @Override
        public void onClick(Dialog dialog, int which) {
            if (which == R.string.chatmedia_shoot_label) {
                shootImage();
            } else if (which == R.string.chatmedia_select_menu_image) {
            }
            
            //取消菜单
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        
    }
    
}
