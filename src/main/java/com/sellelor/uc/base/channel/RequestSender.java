/*
 * Static helpers for the HTTP channel: queue upstream packets on a shared thread pool, build a
 * connection from protocol, host, port and path, and copy a header map onto a connection.
 */
package com.sellelor.uc.base.channel;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

@NBSInstrumented
public class RequestSender {
  private final static String TAG = RequestSender.class.getSimpleName();

  public static void sendData(UsPacket packet) {
    // Returns as soon as the UsTask is queued on CHANNEL_THREAD_POOL; the write happens later on a
    // pool thread.
    ThreadPool.CHANNEL_THREAD_POOL.execute(new UsTask(packet));
  }

  public static HttpURLConnection newConnection(NetConnectProtocolType protocol, String szHost, int nPort, String path)
  throws IOException {
    String scheme;
    // Only HTTP maps to http; any other value, null included, gives https.
    if (protocol == NetConnectProtocolType.HTTP) {
      scheme = "http";
    } else {
      scheme = "https";
    }
    URL url = new URL(scheme, szHost, nPort, path);
    return (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection());
  }

  public static void setConnectParams(HttpURLConnection conn, Map<String, String> options) {
    if (conn == null || options == null) {
      LogUtil.i(TAG, "setConnectParams->conn or options is null, conn=%s, options=%s ", conn, options);
      return;
    }

    String key;
    String value;
    Iterator<?> it = options.keySet().iterator();
    while (it.hasNext()) {
      key = (String) it.next();
      value = (String) options.get(key);

      if ("Content-Length".equals(key)) {
        LogUtil.i(TAG, "setConnectParams->Content-Length = %s", value);
      }

      // Each entry replaces any value already set under the same key, so the map's entries win
      // over earlier request properties.
      conn.setRequestProperty(key, value);
      LogUtil.d(TAG, "setConnectParams->key = %s, value = %s", key, value);
    }
  }
}
