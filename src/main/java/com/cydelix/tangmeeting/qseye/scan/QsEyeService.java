/*
 * Runs DNS-SD discovery for _qseye._tcp services while started, resolving each found service into
 * a CameraInfo keyed by its service name and posting CameraScannedEvent. Lost services are removed
 * from the map and reported with CameraOfflineEvent. Resolves run one at a time: later finds wait
 * in a queue, and each completion starts the next. Other code asks about a camera by posting
 * CameraUseEvent with its IP; the service looks it up, tries a socket connection and posts
 * CameraOnlineEvent on success. Discovery stops and the EventBus subscription ends in onDestroy.
 */
package com.cydelix.tangmeeting.qseye.scan;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.util.Log;

import com.cydelix.tangmeeting.qseye.CameraInfo;
import com.cydelix.tangmeeting.qseye.event.CameraOfflineEvent;
import com.cydelix.tangmeeting.qseye.event.CameraOnlineEvent;
import com.cydelix.tangmeeting.qseye.event.CameraReleaseEvent;
import com.cydelix.tangmeeting.qseye.event.CameraScannedEvent;
import com.cydelix.tangmeeting.qseye.event.CameraUseEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 在局域网中发现QsEye摄像头（网络服务发现，类型 _qseye._tcp），
 * 通过EventBus通知扫描界面；使用摄像头时确认其可连接后通知上线。
 */
public class QsEyeService extends Service {
    private static final String TAG = "QsEyeService";
    private static final String SERVICE_TYPE = "_qseye._tcp.";
    /**
     * Milliseconds allowed for the reachability connect in onCameraUse.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    private NsdManager mNsdManager;
    private NsdManager.DiscoveryListener mDiscoveryListener;
    /**
     * Written from NSD callbacks and read during EventBus background delivery, hence the
     * concurrent map.
     */
    private final Map<String, CameraInfo> mCameras = new ConcurrentHashMap<>();
    /**
     * Services waiting their turn to resolve. The queue is guarded, together with mResolving, by
     * locking this queue.
     */
    private final Queue<NsdServiceInfo> mPendingResolves = new LinkedList<>();
    /**
     * True while a resolveService call is outstanding.
     */
    private boolean mResolving;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before discovery starts so that CameraUseEvent and CameraReleaseEvent are
        // received.
        EventBus.getDefault().register(this);
        mNsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startDiscovery();
        // Not restarted by the system if killed, so discovery runs only after an explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopDiscovery();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startDiscovery() {
        // A non-null listener means discovery is already running or starting, so repeated start
        // commands are ignored.
        if (mNsdManager == null || mDiscoveryListener != null) {
            return;
        }
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.w(TAG, "start discovery failed: " + errorCode);
                // Clearing the listener lets a later start command try again.
                mDiscoveryListener = null;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.w(TAG, "stop discovery failed: " + errorCode);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.i(TAG, "discovery started");
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "discovery stopped");
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                resolve(serviceInfo);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                String sn = serviceInfo.getServiceName();
                // Only cameras that were resolved and stored produce an offline event; the service
                // name is the same key used when storing.
                if (mCameras.remove(sn) != null) {
                    EventBus.getDefault().post(new CameraOfflineEvent(sn));
                }
            }
        };
        mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    private void stopDiscovery() {
        if (mNsdManager != null && mDiscoveryListener != null) {
            try {
                // NsdManager throws IllegalArgumentException for a listener it does not have
                // registered. The exception is caught so shutdown continues.
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "discovery not running");
            }
            mDiscoveryListener = null;
        }
    }

    private void resolve(NsdServiceInfo serviceInfo) {
        synchronized (mPendingResolves) {
            // NsdManager handles one resolve at a time, so new finds are queued while one is
            // outstanding. For example, three finds in a row resolve the first and queue the other
            // two.
            if (mResolving) {
                mPendingResolves.add(serviceInfo);
                return;
            }
            mResolving = true;
        }
        mNsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.w(TAG, "resolve failed: " + serviceInfo.getServiceName() + ", " + errorCode);
                resolveNext();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo info) {
                // The next queued resolve starts first, so the queue keeps moving even when this
                // result has no host.
                resolveNext();
                if (info.getHost() == null) {
                    return;
                }
                // Missing TXT attributes become empty strings.
                CameraInfo camera = new CameraInfo(info.getServiceName(), info.getHost().getHostAddress(), info.getPort(),
                        getAttribute(info, "fw_version"), getAttribute(info, "model"));
                // A repeated serial number replaces the earlier entry, and a scanned event is
                // posted again.
                mCameras.put(camera.getSerialNumber(), camera);
                EventBus.getDefault().post(new CameraScannedEvent(camera));
            }
        });
    }

    private void resolveNext() {
        NsdServiceInfo next;
        synchronized (mPendingResolves) {
            // The flag and the queue change under the same lock that resolve uses.
            mResolving = false;
            next = mPendingResolves.poll();
        }
        if (next != null) {
            resolve(next);
        }
    }

    private static String getAttribute(NsdServiceInfo info, String key) {
        byte[] value = info.getAttributes().get(key);
        // TXT values are raw bytes and are decoded as UTF-8.
        return value != null ? new String(value, Charset.forName("UTF-8")) : "";
    }

    private CameraInfo findByIp(String ip) {
        for (CameraInfo camera : mCameras.values()) {
            // Returns the first camera with this address, or null if none matches.
            if (camera.getIpAddress().equals(ip)) {
                return camera;
            }
        }
        return null;
    }

    /**
     * 能建立连接即认为摄像头已上线
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCameraUse(CameraUseEvent event) {
        // BACKGROUND delivery keeps this off the main thread, so the blocking connect below does
        // not stall the UI. An IP that is not in the map is ignored.
        CameraInfo camera = findByIp(event.getIpAddress());
        if (camera == null) {
            return;
        }
        Socket socket = new Socket();
        try {
            // Success posts the online event. Any failure, including the timeout, is only logged
            // and posts nothing.
            socket.connect(new InetSocketAddress(camera.getIpAddress(), camera.getPort()), CONNECT_TIMEOUT);
            EventBus.getDefault().post(new CameraOnlineEvent(camera));
        } catch (Exception e) {
            Log.w(TAG, "camera not reachable: " + camera.getIpAddress());
        } finally {
            try {
                // Closed in every case; errors on close are ignored.
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCameraRelease(CameraReleaseEvent event) {
        // Release only logs the address; the camera stays in the map.
        Log.i(TAG, "camera released: " + event.getIpAddress());
    }
}
