/*
 * Turns a scanned QR text or a typed box ID into a box binding and then a conference entry,
 * driving the view's dialog and error screens along the way. connectBox, connectBoxWitchBoxID and
 * getRemoteControl all lead into bindBox. bindBox stores the box ID and control flag, checks
 * connectivity, and then either asks the model to bind or, when the model is absent or not
 * started, requests the server list. In that case it sets mWaitServerList so that
 * onEventMainThread can retry with the stored values. Results come back through onBindBox and
 * onEnterConference, and only a successful entry records the connected box ID. start must run
 * before any replies can arrive, because it registers with EventBus and adds the HTTP sink that
 * delivers account status; stop undoes both.
 */
package com.sellelor.sdk.control.scan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.cydelix.tangnetwork.broadcast.IHttpsBroadcastListener;
import com.cydelix.tangnetwork.callbackBean.CbBoxAccountStatus;
import com.cydelix.tangnetwork.httpwrapper.MainHttpBusiness;
import com.sellelor.sdk.control.LoginInfoData;
import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.core.base.BasePresenter;
import com.sellelor.sdk.control.service.GetServerList;
import com.sellelor.sdk.control.util.SDKCoreEvents;

import de.greenrobot.event.EventBus;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;

/**
 * 扫码/输入盒子ID后连接盒子:没有服务器列表时先获取,再绑定盒子并进入会议
 */
public class ScanPresenter extends BasePresenter<ScanContract.View> implements ScanContract.Presenter {
    /**
     * Used as the log tag and as the proxy's toString result.
     */
    private static final String TAG = ScanPresenter.class.getSimpleName();
    /**
     * Upper-case prefix that parseBoxID requires of a bare QR text, or of a query value whose key
     * is not boxid.
     */
    private static final String BOX_ID_PREFIX = "GN3288";

    private Context mContext;
    /**
     * Last requested box ID, reused by getRemoteControl, by the server-list retry and by
     * onEnterConference when the connection succeeds.
     */
    private String mBoxID;
    private boolean mGetControl;
    /**
     * True only while a server-list request issued by bindBox is pending; the event handler and
     * unBindFromBox clear it so a late event cannot start a bind.
     */
    private boolean mWaitServerList;
    /**
     * Gates onBoxAccountStatus so only a reply to this presenter's own checkBoxAccountStatus
     * updates the view, and only once.
     */
    private boolean mCheckingAccount;
    /**
     * Kept as one instance so the same object is added in start and removed in stop.
     */
    private final IHttpsBroadcastListener mHttpSink;

    public ScanPresenter(Context context, ScanContract.View view) {
        super(view);
        mContext = context;
        mHttpSink = createHttpSink();
        view.setPresenter(this);
    }

    /**
     * 只处理盒子账号状态的回调
     */
    private IHttpsBroadcastListener createHttpSink() {
        return (IHttpsBroadcastListener) Proxy.newProxyInstance(IHttpsBroadcastListener.class.getClassLoader(),
                new Class[]{IHttpsBroadcastListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Proxy routes equals, hashCode and toString to this handler too, so they
                        // are answered with identity semantics; this lets removeSink match the
                        // instance that addSink received. Every callback other than
                        // onCbBoxAccountStatus falls through to return null.
                        if ("equals".equals(method.getName())) {
                            return proxy == args[0];
                        } else if ("hashCode".equals(method.getName())) {
                            return System.identityHashCode(proxy);
                        } else if ("toString".equals(method.getName())) {
                            return TAG;
                        } else if ("onCbBoxAccountStatus".equals(method.getName())) {
                            final CbBoxAccountStatus cb = (CbBoxAccountStatus) args[0];
                            // Posting to the SDK handler runs onBoxAccountStatus on that handler's
                            // thread instead of the caller's, so view calls and the
                            // mCheckingAccount flag are handled there.
                            QSRemoteControllerSDK.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    onBoxAccountStatus(cb);
                                }
                            });
                        }
                        return null;
                    }
                });
    }

    @Override
    public void start() {
        super.start();
        // Guarded because EventBus rejects registering the same subscriber twice, and start may
        // run more than once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        MainHttpBusiness.getInstance().addSink(mHttpSink);
    }

    @Override
    public void stop() {
        super.stop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        MainHttpBusiness.getInstance().removeSink(mHttpSink);
    }

    @Override
    public void connectBox(String qrText, boolean getControl) {
        // parseBoxID returns null for empty or unrecognised text, and can return an empty value;
        // both show the invalid-QR message and bind nothing.
        String boxID = parseBoxID(qrText);
        if (TextUtils.isEmpty(boxID)) {
            mView.showErrorMessage(QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_scan_invalid_qrcode));
            return;
        }
        bindBox(boxID, getControl);
    }

    @Override
    public void connectBoxWitchBoxID(String boxID, boolean getControl) {
        // Unlike connectBox, the typed ID is passed to bindBox without parsing or prefix checks.
        bindBox(boxID, getControl);
    }

    @Override
    public boolean getRemoteControl() {
        // With no box requested yet, nothing is sent and false is returned; otherwise the last box
        // is bound again with control requested.
        if (TextUtils.isEmpty(mBoxID)) {
            return false;
        }
        bindBox(mBoxID, true);
        return true;
    }

    @Override
    public void unBindFromBox() {
        // Cleared first so a server-list event that is still pending cannot bind again after
        // unbinding.
        mWaitServerList = false;
        if (getModel() != null) {
            getModel().unBindBox();
        }
        LoginInfoData.getInstance().setConnectedBoxID(null);
    }

    @Override
    public void checkBoxAccountStatus(String boxID) {
        // The network check comes before the flag, so an offline call leaves mCheckingAccount
        // false and a stray reply is ignored.
        if (!isNetworkAvailable()) {
            mView.invalidNetwork();
            return;
        }
        mCheckingAccount = true;
        mView.showDialog();
        MainHttpBusiness.getInstance().getHttp().checkBoxAccountStatus(boxID);
    }

    @Override
    public boolean isConferenceDataReady() {
        return getModel() != null && getModel().isConferenceDataReady();
    }

    private void onBoxAccountStatus(CbBoxAccountStatus cb) {
        if (!mCheckingAccount) {
            return;
        }
        mCheckingAccount = false;
        mView.cancelDialog();
        CLogCatAdapter.i(TAG, "onBoxAccountStatus:" + cb.isSuccess() + "," + cb.getErrorCode());
        if (!cb.isSuccess()) {
            mView.showErrorMessage(cb.getErrorMsg());
        }
        // The result is always reported, after the error message when the check failed.
        mView.boxAccountStatus(cb.isSuccess());
    }

    private void bindBox(String boxID, boolean getControl) {
        // Stored before the network check so getRemoteControl and the server-list retry can reuse
        // them even after an offline attempt.
        mBoxID = boxID;
        mGetControl = getControl;
        if (!isNetworkAvailable()) {
            mView.invalidNetwork();
            return;
        }
        mView.showDialog();
        // A model that is not started is treated the same as having no server list yet.
        if (getModel() == null || !getModel().isStarted()) {
            // 还没有服务器列表,取得后再连接
            mWaitServerList = true;
            GetServerList.getInstance().requestRemoteServerList();
            return;
        }
        // Credentials come from LoginInfoData. Success is reported to onBindBox with 0 and then to
        // onEnterConference, and the dialog stays open until then.
        getModel().bindBox(boxID, LoginInfoData.getInstance().getNickName(), LoginInfoData.getInstance().getPcode(),
                LoginInfoData.getInstance().getConferenceId(), getControl);
    }

    /**
     * The onEventMainThread name makes EventBus deliver this on the main thread. It acts only when
     * bindBox is waiting for the list.
     */
    public void onEventMainThread(SDKCoreEvents.GetServerListEvent event) {
        if (!mWaitServerList) {
            return;
        }
        mWaitServerList = false;
        // The retry goes through bindBox again, so connectivity is re-checked and the dialog is
        // shown again. Failure, or a model that is still not started, ends the flow with the
        // server-list error.
        if (event.isSuccess() && getModel() != null && getModel().isStarted()) {
            bindBox(mBoxID, mGetControl);
        } else {
            mView.cancelDialog();
            mView.showBDevGetServerListFailed();
        }
    }

    @Override
    public void onBindBox(long errorCode) {
        CLogCatAdapter.i(TAG, "onBindBox:" + errorCode);
        // Zero is not final, so the dialog stays up for onEnterConference; a nonzero code ends the
        // flow here.
        if (errorCode != 0) {
            mView.cancelDialog();
            mView.showBindStatus(errorCode);
        }
    }

    @Override
    public void onEnterConference(long errorCode, String boxNickName) {
        CLogCatAdapter.i(TAG, "onEnterConference:" + errorCode);
        mView.cancelDialog();
        if (errorCode == 0) {
            // The connected box ID is recorded only on a successful entry; unBindFromBox clears
            // it.
            LoginInfoData.getInstance().setConnectedBoxID(mBoxID);
            mView.showMainActivity();
        } else {
            mView.showEnterConferenceFailed(errorCode, boxNickName);
        }
    }

    /**
     * 二维码内容为盒子ID,或带boxId参数的链接
     */
    private static String parseBoxID(String qrText) {
        // Text that contains '?' is matched only by its query parameters. A parameter is returned
        // if its key equals boxid ignoring case, or if its upper-cased value starts with
        // BOX_ID_PREFIX. For example, "x?a=1&BoxId=ab12" returns "AB12". A parameter with an empty
        // key, such as "=v", is skipped. Text without '?' must itself start with the prefix.
        // Results are always upper-cased, and "x?boxid=" returns an empty string.
        if (TextUtils.isEmpty(qrText)) {
            return null;
        }
        String text = qrText.trim();
        int index = text.indexOf('?');
        if (index >= 0) {
            for (String param : text.substring(index + 1).split("&")) {
                int pos = param.indexOf('=');
                if (pos > 0) {
                    String key = param.substring(0, pos);
                    String value = param.substring(pos + 1);
                    if ("boxid".equalsIgnoreCase(key) || value.toUpperCase(Locale.ENGLISH).startsWith(BOX_ID_PREFIX)) {
                        return value.toUpperCase(Locale.ENGLISH);
                    }
                }
            }
            return null;
        }
        if (text.toUpperCase(Locale.ENGLISH).startsWith(BOX_ID_PREFIX)) {
            return text.toUpperCase(Locale.ENGLISH);
        }
        return null;
    }

    private boolean isNetworkAvailable() {
        // A missing ConnectivityManager, no active network, or an active network that is not
        // connected all count as offline.
        ConnectivityManager manager = (ConnectivityManager) mContext.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
