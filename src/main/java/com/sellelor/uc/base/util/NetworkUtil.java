/*
 * Answers questions about the device's network and changes a few network-related settings, using
 * static helpers that each stand alone and share no state. One group reads the active network from
 * ConnectivityManager (its type, whether it is connected, whether it is 2G or Wi-Fi) and falls
 * back to null or false when the lookup throws. A second group checks reachability: a TCP connect
 * with a timeout, an InetAddress ping, or a ping over each interface in turn. The rest list the
 * local addresses, install a TLS socket factory for HttpsURLConnection, and switch the Wi-Fi sleep
 * policy, saving the old value in preferences so it can be put back later.
 */
package com.sellelor.uc.base.util;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.mq.UCSSLSocketFactory;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 网络工具类
 */
public class NetworkUtil {

    private final static String TAG = NetworkUtil.class.getSimpleName();

    /**
     * Returns a label for the active network. On Wi-Fi this is the type name; on mobile it is the
     * NetworkInfo extra info.
     */
    public static String getNetworkStyle(Context context) {
        String style = null;

        try {
            ConnectivityManager ConnMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = ConnMgr.getActiveNetworkInfo();

            // The null check is repeated in both branches, so with no active network neither
            // branch runs and style stays null.
            if (info != null
                    && info.getType() == ConnectivityManager.TYPE_WIFI) {
                style = info.getTypeName();

            } else if (info != null
                    && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Any other network type (for example Ethernet) matches neither branch and also
                // gives null.
                style = info.getExtraInfo();
            }

        } catch (Exception e) {

            Log.e("NetworkUtil", "取得网络连接信息失败");
        }

        // The result is null when there is no active network, when its type is neither Wi-Fi nor
        // mobile, or when the system service call throws.
        return style;
    }

    /**
     * 判断是否有网络链接
     */
    public static boolean isNetworkAvailable(Context context) {
        // The result is true only when there is an active network and it is connected. An
        // exception is logged and leaves the result false.
        boolean isAvailable = false;

        try {
            ConnectivityManager mConnMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = mConnMgr.getActiveNetworkInfo();
            // The active network can exist while it is still connecting, so isConnected() is
            // needed as well as the null check.
            if (info != null && info.isConnected()) {
                isAvailable = true;
            }
        } catch (Exception e) {

            Log.e("NetworkUtil", "取得网络连接信息失败");
        }

        return isAvailable;
    }

    /**
     * Tests whether a TCP connection to host:port can be opened within 2000 ms. The socket is
     * always closed again, so a successful check leaves no connection open.
     */
    public static boolean isReachable(String host, int port) {
        boolean reachable = false;
        Socket socket = null;
        try {
            try {
                // This lookup is only used to log the resolved address. An UnknownHostException is
                // ignored here, and the connect below resolves the name again on its own.
                InetAddress addr = InetAddress.getByName(host);
                if (addr != null) {
                    LogUtil.i(TAG, "host ip: %s", addr.getHostAddress());
                }
            }
            catch (UnknownHostException e) {
                // host maybe not ip address
            }

            SocketAddress remoteAddr = new InetSocketAddress(host, port);
            socket = new Socket();
            // connect blocks for at most 2000 ms. A timeout or a refused connection throws and is
            // handled by the catch.
            socket.connect(remoteAddr, 2000);
            reachable = socket.isConnected();
        }
        catch (Exception e) {
            LogUtil.e(TAG, "isReachable exception: %s", e.getMessage());
            // After connect has thrown, the socket is normally not connected, so this usually
            // gives false. A failure in constructing the address or the socket leaves socket null
            // and also gives false.
            reachable = socket != null && socket.isConnected();
        }
        finally {
            // Closes only a socket that was created and is still open, whether or not the connect
            // succeeded.
            if(socket != null && !socket.isClosed())
                try {
                    socket.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return reachable;
    }

    public static void showNetSetCancelDialog(Context context) {
    }

    public static void showClientInvalidDialog(Context context) {
        new AlertDialog.Builder(context);
    }

    public static void showAccountFailedDialog(Context context) {
    }

    /**
     * 判断当前网络是否为2G网
     *
     * @param context
     * @return
     */
    public static boolean is2GNet(Context context) {
        // True only when the active network is mobile and its subtype is GPRS, EDGE or CDMA.
        // Wi-Fi, no network, or an exception all give false.
        boolean is2GNet = false;
        try {
            ConnectivityManager ConnMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = ConnMgr.getActiveNetworkInfo();
            if (info != null
                    && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                int netType = info.getSubtype();

                LogUtil.d(TAG, "netType=" + netType);
                // Only these three subtypes count as 2G. Other subtype values, including ones this
                // list does not name, return false.
                if (netType == TelephonyManager.NETWORK_TYPE_GPRS || netType == TelephonyManager.NETWORK_TYPE_EDGE
                        || netType == TelephonyManager.NETWORK_TYPE_CDMA) {
                    //  2G网
                    is2GNet = true;
                    LogUtil.d(TAG, "当前网络为2G网");
                }
            }
        } catch (Exception e) {

            Log.e("NetworkUtil", "取得网络连接信息失败");
        }

        return is2GNet;
    }

    public static boolean isWifi(Context context) {
        // True when the active network is Wi-Fi, and false when there is no network, another type,
        // or an exception.
        boolean isWifi = false;
        try {
            ConnectivityManager ConnMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = ConnMgr.getActiveNetworkInfo();
            if (info != null
                    && info.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifi = true;
            }
        } catch (Exception e) {

            Log.e("NetworkUtil", "取得网络连接信息失败");
        }

        return isWifi;
    }

    /**
     * ping server,确定指定ip地址是否可达（超时5000毫秒）
     *
     * @param ip ip地址
     * @return true表示ip地址可达，false表示ip地址不可达
     */
    public static boolean isHostReachable(String ip) {
        // Resolves the name, logs whether it is IPv4 or IPv6, then asks InetAddress.isReachable
        // with a 5000 ms limit. A name that cannot be resolved, or an I/O error, returns false
        // instead of throwing.
        try {
            InetAddress address = InetAddress.getByName(ip);
            if (address instanceof Inet4Address) {
                LogUtil.i(TAG, "%s is ipv4 address", ip);
            }
            else if (address instanceof Inet6Address) {
                LogUtil.i(TAG, "%s is ipv6 address", ip);
            }
            else {
                LogUtil.w(TAG, "%s is unrecognized", ip);
            }

            boolean reachable = address.isReachable(5000);
            if (reachable)
                LogUtil.i(TAG, "success ping %s with no interface", ip);
            else
            {
                LogUtil.i(TAG, "failure ping %s with no interface", ip);
            }
            return reachable;
        }
        catch (UnknownHostException e) {
            LogUtil.e(TAG, "isHostReachable->unknown host exception: %s", e.getMessage());
            return false;
        }
        catch (IOException e) {
            LogUtil.e(TAG, "isHostReachable->io exception: %s", e.getMessage());
            return false;
        }
    }

    /**
     * 逐个网络接口ping server（超时5000毫秒）
     *
     * @param ip ip地址
     * @param port 未使用
     * @return 可达时该网络接口的本地ip地址，否则为null
     */
    public static String reachHost(String ip, int port) {

        // Pings the host through each network interface in enumeration order. It returns a local
        // address of the first interface that reaches it, or null when none does or an exception
        // stops the search. The port argument is not read.
        String canReachIP = null;
        try {
            InetAddress address = InetAddress.getByName(ip);

            if (address instanceof Inet4Address) {
                LogUtil.i(TAG, "%s is ipv4 address", ip);
            }
            else if (address instanceof Inet6Address) {
                LogUtil.i(TAG, "%s is ipv6 address", ip);
            }
            else {
                LogUtil.w(TAG, "%s is unrecognized", ip);
            }

            Enumeration<NetworkInterface> interfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (interfaceEnumeration.hasMoreElements()) {
                NetworkInterface networkInterface = interfaceEnumeration.nextElement();
                System.out.println("Checking interface, DisplayName:" + networkInterface.getDisplayName() + ", Name:" + networkInterface.getName());
                // A TTL of 0 lets the implementation use its default hop limit. Each failing
                // interface can cost up to 5000 ms, so the call can take that long times the
                // number of interfaces.
                if (address.isReachable(networkInterface, 0, 5000)) {
                    System.out.println("SUCCESS - ping " + ip);
                    Enumeration<InetAddress> inetAddressEnum = networkInterface.getInetAddresses();
                    while (inetAddressEnum.hasMoreElements()) {
                        InetAddress inetAddress = inetAddressEnum.nextElement();
                        System.out.println("IP: " + inetAddress.getHostAddress());
                        // The inner loop overwrites canReachIP for each address, so the last
                        // address the interface enumerates is the one returned.
                        canReachIP = inetAddress.getHostAddress();
                    }
                    // Stops at the first interface that succeeds, so later interfaces are never
                    // tried.
                    break;
                }
                else {
                    System.out.println("FAILURE - ping " + ip);
                }
            }
        }
        catch (UnknownHostException e) {
            LogUtil.e(TAG, "isHostReachable->unknown host exception: %s", e.getMessage());
        }
        catch (SocketException e) {
            LogUtil.e(TAG, "isHostReachable->socket exception: %s", e.getMessage());
        }
        catch (IOException e) {
            LogUtil.e(TAG, "isHostReachable->io exception: %s", e.getMessage());
        }

        return canReachIP;
    }

    public static String getLocalIP() {
        // Gathers every address that is neither loopback nor link-local from all interfaces that
        // are not loopback, separated by ';'. For example, two qualifying addresses A and B give
        // "A;B".
        StringBuilder localIPPool = new StringBuilder();
        try {
            Enumeration<NetworkInterface> interfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (interfaceEnumeration.hasMoreElements()) {
                NetworkInterface networkInterface = interfaceEnumeration.nextElement();
                System.out.println("Checking interface, DisplayName:" + networkInterface.getDisplayName() + ", Name:" + networkInterface.getName());
                if (networkInterface.isLoopback()) {
                    LogUtil.d(TAG, "getLocalIP->filter loopback interface: %s", networkInterface.getDisplayName());
                    continue;
                }
                Enumeration<InetAddress> inetAddressEnum = networkInterface.getInetAddresses();
                while (inetAddressEnum.hasMoreElements()) {
                    InetAddress inetAddress = inetAddressEnum.nextElement();
                    // Link-local addresses (IPv4 169.254.x.x and IPv6 fe80::) and loopback
                    // addresses are left out, so they are not reported as local IPs.
                    if (!inetAddress.isLinkLocalAddress() && !inetAddress.isLoopbackAddress()) {
                        System.out.println("IP: " + inetAddress.getHostAddress());
                        // The separator goes in only before the second and later entries, so the
                        // string never starts or ends with ';'.
                        if (localIPPool.length() > 0)
                            localIPPool.append(';');
                        localIPPool.append(inetAddress.getHostAddress());
                    }
                }
            }
        }
        catch (SocketException e) {
            LogUtil.e(TAG, "getLocalIP->socket exception: %s", e.getMessage());
        }

        // The result is an empty string when nothing qualifies. If a SocketException stops the
        // scan, it holds whatever was collected before the exception.
        return localIPPool.toString();
    }

    public static SSLSocketFactory createUCSSLSocketFactory(){
        // Builds a TLSv1 SSLContext. Null key and trust managers make init use the platform
        // defaults. Returns null when the protocol is not available or init fails.
        SSLSocketFactory factory = null;
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLSv1");
            sslcontext.init(null, null, new SecureRandom());
            factory = sslcontext.getSocketFactory();
        } catch (Exception e) {
            LogUtil.e(TAG, "failed to createUCSSLSocketFactory: %s", e.getMessage());
        }
        return factory;
    }

    // install the UC socket factory as the default for HTTPS connections
    public static void trustAllHosts() {
        try {
            // setDefaultSSLSocketFactory affects HttpsURLConnection instances created after this
            // call, so it must run before those connections are opened.
            SSLSocketFactory sslSocketFactory = createUCSSLSocketFactory();
            UCSSLSocketFactory ucSocketFactory = new UCSSLSocketFactory(sslSocketFactory);
            HttpsURLConnection.setDefaultSSLSocketFactory(ucSocketFactory);

        }
        catch (Exception e) {
            LogUtil.e(TAG, "failed to trustAllHosts: %s", e.getMessage());
        }
    }

    public static void setWifiDormancy() {
        // Reads the current Wi-Fi sleep policy, or the default when none is stored, and saves it
        // under "wifi_sleep_policy_default". It then forces the policy to NEVER. Writing system
        // settings can throw, and such exceptions are only logged.
        Context context = MyApplication.getInstance();
        try {
            int value = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
            // The old value is saved before the write below, so restoreWifiDormancy can later put
            // back what was there before this call.
            PreferenceMgr.getInstance().setIntConfigValue("wifi_sleep_policy_default", value);
            // The setting is written only when it is not already NEVER. The saved value is updated
            // either way.
            if (Settings.System.WIFI_SLEEP_POLICY_NEVER != value) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
                        Settings.System.WIFI_SLEEP_POLICY_NEVER);
                Log.i(TAG, "setWifiDormancy->value = 2");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "setWifiDormancy->exception: %s", e.getMessage());
        }
    }

    public static void restoreWifiDormancy() {
        try {
            // Puts back the policy that setWifiDormancy saved, so it should be called after
            // setWifiDormancy. Any exception, such as a refused settings write, is only logged.
            final int defaultPolicy = PreferenceMgr.getInstance().getIntConfigValue("wifi_sleep_policy_default");
            Settings.System.putInt(MyApplication.getInstance().getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
                    defaultPolicy);
            Log.i(TAG, "restoreWifiDormancy->defaultPolicy = " + defaultPolicy);

        } catch (Exception e) {
            LogUtil.e(TAG, "restoreWifiDormancy->exception: %s", e.getMessage());
        }
    }
}
