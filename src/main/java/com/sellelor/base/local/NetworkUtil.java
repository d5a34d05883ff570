/*
 * Static helpers that read the device's connection state, probe hosts, list local addresses,
 * switch the Wi-Fi sleep policy, map the mobile connection to numeric codes, and build TLS socket
 * factories. The connection queries fetch the active NetworkInfo from ConnectivityManager and
 * catch every exception, answering null, false or a fallback code instead of throwing.
 * setWifiDormancy and restoreWifiDormancy share state through the common PreferenceMgr instance:
 * the first stores the current sleep policy under a derived key and the second writes it back, so
 * restore must follow set. createSSLSocketFactory tries a keystore resource via
 * createTrustManager, falls back to createDefaultTrustManager, and its result can be handed to
 * trustAllHosts to become the HttpsURLConnection default.
 */
package com.sellelor.base.local;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStore;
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
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class NetworkUtil {

    private static final String TAG = NetworkUtil.class.getSimpleName();

    /**
     * Wi-Fi yields the type name and mobile yields the network's extra info string; no active
     * network, any other type, or any exception yields null.
     */
    public static String getNetworkStyle(Context context) {
        String style = null;
        NetworkInfo info;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = cm.getActiveNetworkInfo();
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                style = info.getTypeName();
            } else if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                style = info.getExtraInfo();
            }
        } catch (Exception e) {
            Log.e("NetworkUtil", "取得网络连接信息失败");
        }
        return style;
    }

    /**
     * True only when an active network exists and reports itself connected, so a network that is
     * still connecting counts as unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {

        NetworkInfo info;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            Log.e("NetworkUtil", "取得网络连接信息失败");
        }
        return false;
    }

    /**
     * Levels above 10 use the public wireless settings action; level 10 and below name the
     * settings component directly with a VIEW action. If that launch throws, for example because
     * no activity matches, the general settings screen is tried, and a second failure is only
     * logged.
     */
    public static void startNetworkSettings(Context context) {

        try {
            Intent intent;
            if (Build.VERSION.SDK_INT > 10) {
                intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
            } else {
                intent = new Intent();
                ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                intent.setComponent(comp);
                intent.setAction("android.intent.action.VIEW");
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, " startNetworkSettings-> start Network Settings failed!");
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                context.startActivity(intent);
            } catch (Exception ex) {
                Log.e(TAG, " startNetworkSettings-> start Settings failed!");
            }
        }
    }

    /**
     * 判断当前网络是否为2G网络
     */
    public static boolean is2GNet(Context context) {
        boolean is2GNet = false;
        NetworkInfo info;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = cm.getActiveNetworkInfo();
            if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {

                int netType = info.getSubtype();
                Log.d(TAG, "netType=" + netType);
                // Only mobile connections reach this test, so Wi-Fi or no network gives false;
                // among subtypes just GPRS, EDGE and CDMA count, so a 3G or LTE subtype also gives
                // false.
                if (netType == TelephonyManager.NETWORK_TYPE_GPRS ||
                        netType == TelephonyManager.NETWORK_TYPE_EDGE ||
                        netType == TelephonyManager.NETWORK_TYPE_CDMA) {
                    is2GNet = true;
                    Log.d(TAG, "当前网络为2G网");
                }
            }
        } catch (Exception e) {
            Log.e("NetworkUtil", "取得网络连接信息失败");
        }
        return is2GNet;
    }

    /**
     * 当前网络是否为wifi
     */
    public static boolean isWifi(Context context) {
        boolean isWifi = false;
        NetworkInfo info;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = cm.getActiveNetworkInfo();
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifi = true;
            }
        } catch (Exception e) {
            Log.e("NetworkUtil", "取得网络连接信息失败");
        }
        return isWifi;
    }

    /**
     * Resolves the name first, which may need a DNS lookup, then waits up to 5000 ms for a reply,
     * so the call blocks and belongs off the UI thread. The address-family branches only log. An
     * unresolvable name or an I/O error leaves the result false.
     */
    public static boolean isHostReachable(String hostAddress) {
        boolean result = false;
        try {
            InetAddress netAddress = InetAddress.getByName(hostAddress);
            if (netAddress instanceof Inet4Address) {
                Log.i(TAG, "%s is ipv4 address" + hostAddress);
            } else if (netAddress instanceof Inet6Address) {
                Log.i(TAG, "%s is ipv6 address" + hostAddress);
            } else {
                Log.w(TAG, "%s is unrecognized" + hostAddress);
            }
            if (netAddress.isReachable(5000)) {
                result = true;
                Log.i(TAG, "success ping %s with no interface" + hostAddress);
            } else {
                result = false;
                Log.i(TAG, "failure ping %s with no interface" + hostAddress);
            }
        } catch (UnknownHostException e) {
            Log.e(TAG, "isHostReachable->unknown host exception: %s" + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "isHostReachable->io exception: %s" + e.getMessage());
        }
        return result;
    }

    /**
     * Probes the host through each network interface in enumeration order, with the default hop
     * limit (TTL 0) and a 5000 ms timeout per interface, so three failing interfaces can take
     * about 15 seconds. Null is returned when no interface reaches the host, the name does not
     * resolve, or an exception occurs.
     */
    public static String reachHost(String hostAddress, int port) {
        String canReachIP = null;
        try {
            InetAddress netAddress = InetAddress.getByName(hostAddress);
            if (netAddress instanceof Inet4Address) {
                Log.i(TAG, "%s is ipv4 address" + hostAddress);
            } else if (netAddress instanceof Inet6Address) {
                Log.i(TAG, "%s is ipv6 address" + hostAddress);
            } else {
                Log.w(TAG, "%s is unrecognized" + hostAddress);
            }

            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            while (nets.hasMoreElements()) {
                NetworkInterface netint = nets.nextElement();
                System.out.println("Checking interface, DisplayName:" + netint.getDisplayName() + ", Name:" + netint.getName());
                if (netAddress.isReachable(netint, 0, 5000)) {
                    System.out.println("SUCCESS - ping " + hostAddress);
                    // Every address of the reaching interface overwrites canReachIP, so the last
                    // one listed is returned; an interface listing an IPv6 address and then an
                    // IPv4 one yields the IPv4 one. Later interfaces are never probed.
                    Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        String interfaceAddress = inetAddresses.nextElement().getHostAddress();
                        System.out.println("IP: " + interfaceAddress);
                        canReachIP = interfaceAddress;
                    }
                    return canReachIP;
                } else {
                    System.out.println("FAILURE - ping " + hostAddress);
                }
            }
        } catch (UnknownHostException e) {
            Log.e(TAG, "isHostReachable->unknown host exception: " + e.getMessage());
        } catch (SocketException e) {
            Log.e(TAG, "isHostReachable->socket exception: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "isHostReachable->io exception: " + e.getMessage());
        }
        return canReachIP;
    }

    /**
     * Joins the addresses of all non-loopback interfaces with ';', skipping loopback and
     * link-local addresses, so two usable addresses give "a;b"; the separator goes before every
     * address after the first. An empty string means none qualified, while a SocketException
     * mid-loop still returns what was gathered so far.
     */
    public static String getLocalIP() {
        StringBuilder localIPPool = new StringBuilder();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                System.out.println("Checking interface, DisplayName:" + intf.getDisplayName() + ", Name:" + intf.getName());
                if (intf.isLoopback()) {
                    Log.d(TAG, "getLocalIP->filter loopback interface: " + intf.getDisplayName());
                    continue;
                }
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isLinkLocalAddress() || inetAddress.isLoopbackAddress()) {
                        continue;
                    }
                    System.out.println("IP: " + inetAddress.getHostAddress());
                    if (localIPPool.length() > 0)
                        localIPPool.append(';');
                    localIPPool.append(inetAddress.getHostAddress());
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, "getLocalIP->socket exception: %s" + ex.getMessage());
        }
        return localIPPool.toString();
    }

    /**
     * Stores the current Wi-Fi sleep policy, or WIFI_SLEEP_POLICY_DEFAULT when the setting is
     * absent, in the common preferences under WIFI_SLEEP_POLICY + "_default", then sets the policy
     * to never sleep unless it already is. The value is stored on every call, so calling twice
     * before restoring replaces the saved original with the never value. Any exception is only
     * logged.
     */
    public static void setWifiDormancy(Context context) {
        try {
            int value = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.WIFI_SLEEP_POLICY,
                    Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
            PreferenceMgr pref = PreferenceMgr.getInstance(context);
            pref.setInt(Settings.System.WIFI_SLEEP_POLICY + "_default", value);
            if (Settings.System.WIFI_SLEEP_POLICY_NEVER != value) {
                value = Settings.System.WIFI_SLEEP_POLICY_NEVER;
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.WIFI_SLEEP_POLICY, value);
                Log.i(TAG, "setWifiDormancy->value = " + value);
            }
        } catch (Exception e) {
            Log.e(TAG, "setWifiDormancy->exception: " + e.getMessage());
        }
    }

    /**
     * Writes back the policy saved by setWifiDormancy; if nothing was saved, getInt yields 0 and 0
     * is written.
     */
    public static void restoreWifiDormancy(Context context) {
        try {
            PreferenceMgr pref = PreferenceMgr.getInstance(context);
            int defaultPolicy = pref.getInt(Settings.System.WIFI_SLEEP_POLICY
                    + "_default");
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.WIFI_SLEEP_POLICY, defaultPolicy);
            Log.i(TAG, "restoreWifiDormancy->defaultPolicy = " + defaultPolicy);
        } catch (Exception e) {
            Log.e(TAG, "restoreWifiDormancy->exception: " + e.getMessage());
        }
    }

    /**
     * Returns one of the codes below. Wi-Fi and any type other than mobile give 6. On mobile, the
     * subscriber ID prefix sets a provisional 1, 2 or 3 (otherwise 0); then an APN row whose user
     * starts with "ctwap" returns 5 at once; then extra info equal to cmwap, 3gwap or uniwap in
     * any case returns 4; finally a GPRS, EDGE or CDMA network type replaces the provisional code
     * with 7. Any exception returns 6.
     */
    @SuppressWarnings("deprecation")
    public static int checkApn(Context mContext) {
        /*   Return values:
             0 = default
             1 = China Mobile
             2 = China Unicom
             3 = China Telecom
             4 = China Mobile / China Unicom wap
             5 = China Telecom wap
             6 = wifi, other network types or failure
             7 = 2G
         */
        try
        {
            int netType;
            int apn_type;

            /**
             * 查询API
             */
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mobNetInfoActivity = connectivityManager
                    .getActiveNetworkInfo();

            // With no active network mobNetInfoActivity is null, this line throws, and the catch
            // returns 6, the same code as Wi-Fi.
            netType = mobNetInfoActivity.getType();
            apn_type = 0;

            if (netType == ConnectivityManager.TYPE_WIFI) {
                Log.d(TAG, "=====================>wifi网络");

                /**
                 *  wifi网络
                 */
                apn_type = 6;
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {

                /**
                 *  移动， 联通
                 */
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String imsi = null;
                imsi = tm.getSubscriberId();
                // A null subscriber ID skips the prefix match and the provisional code stays 0.
                if (null != imsi) {
                    // Example: an ID starting 46002 gives 1, while one starting 46009 matches
                    // nothing and stays 0.
                    if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
                        Log.d(TAG, "中国移动");
                        apn_type = 1;
                    } else if (imsi.startsWith("46001")) {
                        Log.d(TAG, "中国联通");
                        apn_type = 2;
                    } else if (imsi.startsWith("46003")) {
                        Log.d(TAG, "中国电信");
                        apn_type = 3;
                    }


                    ContentValues _3gContentValues = new ContentValues();
                    if (apn_type == 1) {
                        _3gContentValues.put("apn", "cmnet");
                        _3gContentValues.put("type", "default");
                        _3gContentValues.put("mcc", "460");
                        _3gContentValues.put("mnc", "00");
                        _3gContentValues.put("numeric", "46000");
                    } else if (apn_type == 2) {
                        _3gContentValues.put("apn", "3gnet");
                        _3gContentValues.put("type", "default");
                        _3gContentValues.put("mcc", "460");
                        _3gContentValues.put("mnc", "01");
                        _3gContentValues.put("numeric", "46001");
                    } else if (apn_type == 3) {
                        _3gContentValues.put("name", "ctnet");
                        _3gContentValues.put("apn", "");
                        _3gContentValues.put("type", "default,supl");
                        _3gContentValues.put("mcc", "460");
                        _3gContentValues.put("mnc", "03");
                        _3gContentValues.put("numeric", "46003");
                    }
                }

                /**
                 * 电信卡检测代理访问
                 */
                Cursor c = mContext.getContentResolver().query(
                        Constants.DEFAULT_APN_URI, null, null, null, null);
                if (null != c) {
                    try {
                        // If the query returns no rows, reading the user value throws; the finally
                        // closes the cursor and the outer catch returns 6.
                        c.moveToFirst();
                        String user = c.getString(c.getColumnIndex("user"));

                        if (!TextUtils.isEmpty(user)) {
                            String proxy = c.getString(c.getColumnIndex("proxy"));
                            Log.d("", "===>代理：" + proxy);
                            // This test runs on the user column and before the netMode test, so a
                            // match gives 5 even where netMode would give 4.
                            if (user.startsWith("ctwap")) {
                                Log.d("", "=====================>电信wap网络");
                                apn_type = 5;
                                return apn_type; // 电信wap网络
                            }
                        }
                    } finally {
                        c.close();
                    }
                }


                /**
                 * 移动或联通NetMode检查
                 */
                String netMode = mobNetInfoActivity.getExtraInfo();
                Log.d("", "netMode ================== " + netMode);
                if (netMode != null) {
                    netMode = netMode.toLowerCase();
                    if (netMode.equals("cmwap") || netMode.equals("3gwap")
                            || netMode.equals("uniwap")) {
                        Log.d("", "=====================>移动联通wap网络");
                        apn_type = 4;
                        return apn_type; // 移动联通wap网络
                    }
                }

                // Reached only when neither wap test returned; a 2G type replaces any provider
                // code, so a 2G connection with an ID starting 46000 yields 7, not 1.
                int networkType = tm.getNetworkType();
                if ((networkType == TelephonyManager.NETWORK_TYPE_GPRS)
                        || (networkType == TelephonyManager.NETWORK_TYPE_EDGE)
                        || (networkType == TelephonyManager.NETWORK_TYPE_CDMA)) {
                    Log.d("", "=====================>2G网络");
                    apn_type = 7; // 2G网络Apn
                }
            } else {
                Log.d("", "netType ==================1111 " + netType);
                apn_type = 6;
            }
            return apn_type;
        }
        catch (Exception e)
        {
            Log.d(TAG, "判断网络类型异常，可能是网络已经关闭" + e.getMessage());

            return 6;
        }
    }

    /**
     * Loads a keystore from the raw resource, opened through ContextHolder.getContext(), and
     * builds trust managers from its entries. Returns null when the id is not positive or the
     * password is null, as with the no-argument createSSLSocketFactory, or when any step throws,
     * so the caller falls back to the system defaults.
     */
    private static TrustManager[] createTrustManager(int certResourceId, String password) {
        TrustManager[] trustManagers = null;
        if (certResourceId > 0 && password != null) {
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                Context context = ContextHolder.getContext();

                InputStream in = context.getResources().openRawResource(certResourceId);
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                try {
                    trustStore.load(in, password.toCharArray());
                } catch (Exception e) {
                    Log.e(TAG, "failed to load trust store:" + e.getMessage());
                } finally {
                    in.close();
                }
                trustManagerFactory.init(trustStore);
                trustManagers = trustManagerFactory.getTrustManagers();
            } catch (Exception e) {
                Log.e(TAG, "failed to createUCSSLSocketFactory: ", e);
            }

        }
        return trustManagers;
    }

    /**
     * Initialising with a null KeyStore uses the platform's installed trusted certificates; null
     * is returned only if that fails.
     */
    private static TrustManager[] createDefaultTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            return trustManagerFactory.getTrustManagers();
        } catch (Exception e) {
            Log.e(TAG, "failed to createDefaultTrustManager: ", e);
        }
        return null;
    }

    /**
     * Installs the given factory as default; host names are checked by the platform's default verifier.
     */
    public static void trustAllHosts(SSLSocketFactory sslSocketFactory) {
        try {
            // Sets the default used by HttpsURLConnection instances created afterwards in this
            // process; existing connections keep their factory, and a failure while wrapping
            // leaves the previous default in place.
            UCSSLSocketFactory ucsf = new UCSSLSocketFactory(sslSocketFactory);
            HttpsURLConnection.setDefaultSSLSocketFactory(ucsf);
        } catch (Exception e) {
            Log.e(TAG, "failed to trustAllHosts: ", e);
        }

    }

    /**
     * Passes id 0 and a null password, so createTrustManager yields null and only the system trust
     * managers are used.
     */
    public static SSLSocketFactory createSSLSocketFactory() {
        return createSSLSocketFactory(0, null);
    }

    /**
     * Builds a TLS context from the resource's trust managers, or the system ones when those are
     * null, with no key managers, so no client certificate is offered. Returns null if the context
     * cannot be created or initialised.
     */
    public static SSLSocketFactory createSSLSocketFactory(int certResourceId, String password) {
        SSLSocketFactory sslSocketFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");

            TrustManager[] trustManagers = createTrustManager(certResourceId, password);
            if (trustManagers == null) {
                trustManagers = createDefaultTrustManager();
            }
            sc.init(null, trustManagers, new SecureRandom());
            sslSocketFactory = sc.getSocketFactory();
        } catch (Exception e) {
            Log.e(TAG, "createSSLSocketFactory->exception: ", e);
        }
        return sslSocketFactory;
    }
}
