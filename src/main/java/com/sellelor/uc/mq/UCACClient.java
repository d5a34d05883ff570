/*
 * Keeps the app's long-lived link to the message server. One background thread holds a streaming
 * HTTPS GET open and hands each received line to MessageProcessor. A second thread takes queued
 * outgoing messages in batches, compresses them, POSTs them and reports each message's success or
 * failure. startUCAC and releaseUCAC create and stop the two Runnable tasks under a shared lock.
 * The receive task drives the 0/1/2 channel state through updateChannelState, which on reaching 2
 * announces presence, restarts the heartbeat and broadcasts a first-connect or reconnect event.
 * sendMsg queues onto the deliver task only while the channel is 2, and acks come back through
 * onMessageSend to a thread-pool task.
 */
package com.sellelor.uc.mq;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.biz.conf.ConferenceMgrImpl;
import com.sellelor.uc.biz.conf.TripRemindMgr;
import com.sellelor.uc.biz.msgmgr.MessageSender;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.biz.settings.SystemInit;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.settings.UserMgr;
import com.sellelor.uc.event.impl.AudioChatImpl;
import com.sellelor.uc.mq.msgprocessor.MessageProcessor;
import com.sellelor.uc.mq.msgsender.MessageDeliver;
import com.sellelor.uc.service.NotifyService;
import com.sellelor.uc.thrift.PresenceType;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

public class UCACClient {
    private static final String TAG = "UCACClient";

    /**
     * Guards creation and teardown of the two task references in startUCAC and releaseUCAC.
     * sendMsg reads deliverTask without this lock, so it copies the reference into a local first.
     */
    private static Lock lock = new ReentrantLock();
    /**
     * A stopped task is never restarted; once its stopFlag is set, startUCAC replaces it with a
     * fresh instance on a new thread.
     */
    private static MessageRecvTask recvTask = null;
    private static MessageDeliverTask deliverTask = null;
    // 0: 未连接, 1: 连接中, 2: 已连接
    private static volatile int channelState = 0;
    /**
     * Zero until the channel first drops to state 0, and zero again after reset(). A positive
     * value is what makes the next transition to state 2 count as a reconnect rather than a first
     * connect.
     */
    private static volatile long syncOfflineStartTime;
    /**
     * Wall-clock millis of the last transition to state 2, exposed through getLastOnlineTimestamp.
     */
    private static volatile long syncOnlineStartTime;

    /**
     * Calling this again while running does no harm: each task thread is spawned only if its
     * reference is null or its loop has ended. If the receive loop is still alive, possibly
     * sleeping between retries, its retry counter is zeroed. That gives it a fresh budget of
     * attempts instead of giving up once the old count passes 10.
     */
    public static void startUCAC() {
        LogUtil.i(TAG, "startUCAC->start");
        lock.lock();
        NetworkUtil.trustAllHosts();
        if (recvTask == null || recvTask.isStoped() == true) {
            recvTask = new MessageRecvTask();
            new Thread(recvTask).start();
            LogUtil.i(TAG, "startUCAC->start recv task");
        } else {
            recvTask.resetRetrys();
        }
        if (deliverTask == null || deliverTask.isStoped() == true) {
            deliverTask = new MessageDeliverTask();
            new Thread(deliverTask).start();
            LogUtil.i(TAG, "startUCAC->start deliver task");
        }

        lock.unlock();
        LogUtil.i(TAG, "startUCAC->end");
        return;
    }

    /**
     * Publishes state 0 before stopping the tasks, because a task whose stopFlag is set ignores
     * its own updateConnectionState calls. stop() wakes any retry or idle wait so the threads can
     * exit. The references are cleared so the next startUCAC builds new tasks.
     */
    public static void releaseUCAC() {
        LogUtil.i(TAG, "releaseUCAC->start");

        UCACClient.updateChannelState(0);
        lock.lock();
        if (recvTask != null) {
            recvTask.stop();
            recvTask = null;
        }
        if (deliverTask != null) {
            deliverTask.stop();
            deliverTask = null;
        }

        lock.unlock();
        LogUtil.i(TAG, "releaseUCAC->end");
        return;
    }

    public static int getChannelState() {
        return channelState;
    }

    /**
     * Serialised on the TAG constant, so transitions coming from the receive thread and from
     * releaseUCAC are applied and broadcast one at a time. Every call broadcasts the connState
     * action, even when the value did not change.
     */
    public static void updateChannelState(int newState) {
        synchronized (TAG) {
            channelState = newState;
            LogUtil.i(TAG, "updateChannelState->current ucas connection state: %d", channelState);
            BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.connState"));
            if (channelState == 2) {
                // 发送上线状态给服务端
                MessageDeliver.sendStatusMessage(PresenceType.Online, "");
                // 发送立即心跳给服务端
                MessageDeliver.sendHeatMessage();

                //开始心跳任务
                Context context = MyApplication.getInstance().getApplicationContext();
                // This block runs on each transition to 2, including reconnects, so the previous
                // heartbeat task is ended before another is started.
                TimerUtil.endHeatbeatTask(context);
                TimerUtil.startHeatbeatTask(context);

                //记录上线时间点
                syncOnlineStartTime = System.currentTimeMillis();
                //上线后将会议标识重置
                ConferenceMgrImpl.getInstance().updateConfLocalUpdateTime();
                //try to fetch the last call invitation
                AudioChatImpl.notifyLastCallInvite(MyApplication.getInstance().getAppUserId());


                SystemInit.processFsSecurity();

                // syncOfflineStartTime was filled in from SessionMgr by an earlier transition to
                // 0. A positive value means this is a reconnect after a drop, so cached trip
                // reminders and session sync flags are cleared before the reconnect broadcast.
                // Zero (never dropped, or after reset()) sends the first-connect broadcast
                // instead.
                if (syncOfflineStartTime > 0) {
                    //清空出差提醒列表
                    TripRemindMgr.getInstance().clearRemindInfos();
                    //断线重连，清除会话同步标识
                    SessionMgr.getInstance().clearSyncFlag();
                    BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.ucasReconnect"));
                } else {
                    /* send ucas-first-connect broadcast */
                    BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.ucas.first.connect"));
                }

            } else if (channelState == 0) {
                // Remembered so the next transition to 2 can tell a reconnect from a first
                // connect. If SessionMgr returns 0 or less, that next connect is treated as a
                // first connect.
                syncOfflineStartTime = SessionMgr.getInstance().getOfflineStartTime();
            }
        }
    }

    public static long getLastOnlineTimestamp() {
        return syncOnlineStartTime;
    }

    /**
     * Clears the offline marker, so the next transition to state 2 sends the first-connect
     * broadcast instead of the reconnect one.
     */
    public static void reset() {
        syncOfflineStartTime = 0;
    }

    /**
     * Returns 1 when the buffer was queued on a running deliver task while the channel is 2,
     * otherwise -1. A return of 1 means only that the message was accepted locally; its real
     * outcome arrives later through onMessageSend.
     */
    public static int sendMsg(byte[] buffer, int length, int messageID) {
        int nState = -1;
        // Copied to a local because releaseUCAC may null the static field between the check and
        // pushMsg.
        MessageDeliverTask task = deliverTask;
        if (channelState == 2 && task != null && task.isStoped() != true) { //通道可以使用
            task.pushMsg(buffer, length, messageID);
            nState = 1;
        } else {
            int userId = MyApplication.getInstance().getAppUserId();
            // Composite key with the user id in the upper 32 bits and the message id in the lower
            // bits. Example: user 5 and message 7 give 5 * 2^32 + 7 = 21474836487.
            long key = (long) userId << 32 | messageID;
            // Only messages that MessageSender reports as in flight are failed here; all others
            // are left untouched.
            boolean sending = MessageSender.isMsgSending(key);
            if (sending) {
                LogUtil.w(TAG, "sendMsg->ucas not connected, send failure, msgId = %d", messageID);
                MessageSender.notifyFailTask(key);
            }
        }
        return nState;
    }

    /**
     * The ack lists are handed to an AckProcessTask on the message thread pool, so the deliver
     * thread is not blocked by ack handling. Nothing is scheduled only when both lists are null;
     * two empty lists are still scheduled.
     */
    public static void onMessageSend(List<MessageAck> successList, List<MessageAck> failList) {
        if (successList != null || failList != null) {
            LogUtil.i(TAG, "sendCallBack->receive successList->count = %d, failList->count = %d", (successList != null ? successList.size() : 0),
                     (failList != null ? failList.size() : 0));
            ThreadPool.executeAsyncTask(new AckProcessTask(successList, failList), ThreadPool.MSG_THREAD_POOL);
        }
    }

    /**
     * When the network is up, the client is started through NotifyService.startUCAC rather than by
     * starting the tasks directly. When it is down, both tasks are released at once.
     */
    public static void processNetworkChange(Context context, boolean isConnected, int networkType, int netWorkSubType) {
        if (isConnected) {
            NotifyService.startUCAC(context);
        } else {
            UCACClient.releaseUCAC();
        }
    }

    /**
     * Runs on its own thread in a loop: connect, read the stream until it ends, report state 0,
     * then reconnect. The loop ends when stopped, when authentication fails, or after more than 10
     * consecutive failed attempts. conn is touched only from this thread, through connect,
     * canConnect and receiveMessage.
     */
    @NBSInstrumented
    static class MessageRecvTask implements Runnable {
        private HttpsURLConnection conn;
        private volatile boolean stopFlag = false;
        /**
         * Counts consecutive failed connection attempts. It is zeroed on success or by
         * resetRetrys, which startUCAC calls from another thread; that is why the field is
         * volatile.
         */
        private volatile int retrys = 0;
        /**
         * Monitor for the back-off wait between attempts. stop() notifies it so a stopping task
         * does not sleep out its timeout.
         */
        private final Object reTryLock = new Object();

        /**
         * Sets the flag and wakes a back-off wait. A blocking stream read is not interrupted; it
         * returns only when the stream delivers a line, ends or hits the read timeout.
         */
        public void stop() {
            stopFlag = true;
            notifyContinue();
        }

        public boolean isStoped() {
            return stopFlag;
        }

        public void resetRetrys() {
            retrys = 0;
        }

        @Override
        public void run() {
            // Back-off delay in milliseconds: 3000 for the first wait and 1000 more after each
            // failure. If every attempt fails, the waits run 3000, 4000, ... 13000 ms, 88 seconds
            // in total, before the 11th failure ends the loop.
            int timeout = 3000;
            while (!stopFlag) {
                updateConnectionState(1);
                // A new partial wake lock is created and acquired on each pass, so the CPU stays
                // awake through the connect attempt and the retry wait. Each exit path of the pass
                // releases it exactly once. The success path releases it before the long stream
                // read, so the device may sleep while idle on the socket.
                PowerManager powerManager = ((PowerManager) MyApplication.getInstance().getSystemService(Context.POWER_SERVICE));
                // ---- 唤醒锁 ----
                PowerManager.WakeLock mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                // ---- 开始获取/持有锁 ----
                mWakeLock.acquire();
                LogUtil.i(TAG, "MessageRecvTask->connecting, curRetry = %d", retrys);
                int nState = connect();
                // On success the state is 2 while the stream is read and 0 when it ends. The
                // continue then reconnects at once with the back-off reset, without waiting.
                if (nState == 0) {
                    //连接成功后释放锁
                    mWakeLock.release();
                    timeout = 3000;
                    LogUtil.i(TAG, "MessageRecvTask->connect success, curRetry = %d", retrys);
                    retrys = 0;
                    updateConnectionState(2);
                    receiveMessage();
                    updateConnectionState(0);
                    continue;
                }

                // No logged-in user: a login task is started and this loop ends for good.
                // Connecting again needs a new MessageRecvTask from startUCAC.
                if (nState == 9) { //认证失败
                    updateConnectionState(0);
                    UserMgr.getInstance().executeLoginTask();
                    mWakeLock.release();
                    break;
                }

                // Both no-network (7) and failed-connection (16) results land here. The wait ends
                // early only when stop() notifies; resetRetrys changes the count but does not wake
                // the wait.
                synchronized (reTryLock) {
                    try {
                        reTryLock.wait(timeout);
                    } catch (Exception ex) {
                        LogUtil.i(TAG, "MessageRecvTask startUCAC->interrupt exception when ucac wait for net connect: %s", ex.getMessage());
                    }
                }
                retrys++;
                timeout += 1000;
                // Giving up reports state 0 and ends the thread. startUCAC then sees isStoped and
                // starts a new task.
                if (retrys > 10) {
                    mWakeLock.release();
                    updateConnectionState(0);
                    break;
                }
                mWakeLock.release();
            }
            // Marking the task stopped on every exit lets startUCAC replace it.
            stopFlag = true;
        }

        private void notifyContinue() {
            synchronized (reTryLock) {
                try {
                    reTryLock.notify();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Suppressed once stopped, so a task being torn down cannot overwrite the state set by
         * releaseUCAC or by a newer task.
         */
        private void updateConnectionState(int state) {
            if (!isStoped()) {
                UCACClient.updateChannelState(state);
            }
        }

        // 0: 连接成功, 7: 无网络, 9: 未登录, 16: 连接失败
        private int connect() {
            // The default 16 covers non-200 responses and every exception that leaves no working
            // connection.
            int connectState = 16;
            if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance().getApplicationContext())) {
                LogUtil.i(TAG, "MessageRecvTask->network not available, cancel connect task");
                connectState = 7;
                return connectState;
            }

            UserInfo user = MyApplication.getInstance().getCurLoginUser();
            if (null == user || !user.isLogined()) {
                LogUtil.e(TAG, "init->not login user info exist");
                connectState = 9;
                return connectState;
            }

            // The configured address is tried first. Only host-resolution, TLS, refused-connection
            // or connect-timeout errors fall back to ucasAddressIP, and only when that address is
            // non-empty. Any other exception fails the attempt with no fallback.
            try {
                Uri ucasAddressUri = Uri.parse(user.ucasAddress);
                if (canConnect(user, ucasAddressUri)) {
                    connectState = 0;
                }
            } catch (UnknownHostException | SSLException | ConnectException | ConnectTimeoutException ex) {
                LogUtil.e(TAG, "MessageRecvTask->openConnection error: %s", ex.getMessage());
                try {
                    if (!TextUtils.isEmpty(user.ucasAddressIP)) {
                        Uri ucasAddressUri = Uri.parse(user.ucasAddressIP);
                        if (canConnect(user, ucasAddressUri)) {
                            connectState = 0;
                        }
                    }
                } catch (Exception e1) {
                    LogUtil.e(TAG, "MessageRecvTask->openConnection error: %s", e1.getMessage());
                }
                // Drops any connection left behind by a failed fallback, so receiveMessage is not
                // handed a stale conn.
                if (connectState != 0 && conn != null) {
                    conn.disconnect();
                    conn = null;
                }
            } catch (Exception ex) {
                LogUtil.e(TAG, "MessageRecvTask->openConnection error: %s", ex.getMessage());
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
            }

            return connectState;

        }

        private boolean canConnect(UserInfo user, Uri ucasAddressUri) throws IOException {
            String ucasIp = ucasAddressUri.getHost();
            String ucasProtocol = ucasAddressUri.getScheme();
            int ucasPort = ucasAddressUri.getPort();

            String urlPath = String.format("/stream?cname=%s&token=%s", user.channelName, user.token);
            String serverURL = ucasProtocol + "://" + ucasIp + (ucasPort > 0 ? ":" + ucasPort : "") + urlPath;
            LogUtil.i(TAG, "connect->ucas url: %s", serverURL.replaceAll("token=[^&]*", "token=***"));
            URL url = new URL(serverURL);
            conn = (HttpsURLConnection) NBSInstrumentation.openConnection(url.openConnection());
            conn.setConnectTimeout(10000);
            // The 80-second read timeout limits how long a silent stream is held. A timeout
            // surfaces as an exception in receiveMessage, which closes the connection and lets run
            // reconnect.
            conn.setReadTimeout(80000);
            UCSSLSocketFactory ucsf = new UCSSLSocketFactory(NetworkUtil.createUCSSLSocketFactory());
            conn.setSSLSocketFactory(ucsf);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            conn.setRequestProperty("Accept-Encoding", "zip");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setDoInput(true);
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                LogUtil.e(TAG, "connect->invalid responseCode : %d", responseCode);
                conn.disconnect();
                conn = null;
                return false;
            }
        }


        /**
         * Reads the open stream as newline-separated JSON messages until one of four things
         * happens: stop, end of stream, a read error, or a line that procRecvMessage rejects. conn
         * is always disconnected and nulled on the way out, so run's next pass opens a fresh one.
         */
        private void receiveMessage() {
            if (conn == null) {
                LogUtil.w(TAG, "receiveMessage->invalid conn null");
                return;
            }

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String sCurrentLine;
                while (!stopFlag && (sCurrentLine = reader.readLine()) != null) {
                    // Checked again because readLine can block for a long time; if stop() was
                    // called meanwhile, the line just read is discarded.
                    if (stopFlag)
                        break;

                    if (!procRecvMessage(sCurrentLine)) {
                        LogUtil.w(TAG, "recvRun->procRecvMessage failure, will disconnect");
                        break;
                    }
                }
            } catch (Exception ex) {
                LogUtil.e(TAG, "MessageRecvTask->run error: %s", ex.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        LogUtil.e(TAG, "MessageRecvTask->inStream exception: %s", e.getMessage());
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
            }

        }

        /**
         * Returns false only when a data message's content cannot be decoded, which makes
         * receiveMessage drop the connection. The type match ignores case, so "DATA" also counts.
         * Other types are forwarded with null data and length 0. Any JSON or processing error is
         * logged and still returns true, so the stream keeps being read.
         */
        private boolean procRecvMessage(String msg) {
            try {
                JSONObject obj = NBSJSONObjectInstrumentation.init(msg);
                String type = obj.getString("type");
                byte[] ds = null;
                if (type.compareToIgnoreCase("data") == 0) {
                    String content = obj.getString("content");
                    ds = decodeData(content);
                    if (ds == null) {
                        LogUtil.e(TAG, "procRecvMessage->not found data in ucas msg : %s", msg);
                        return false;
                    }
                } else {
                    LogUtil.i(TAG, "procRecvMessage->not data msg from ucas: %s", msg);
                }

                int len = 0;
                if (ds != null) {
                    len = ds.length;
                }

                MessageRecv recv = new MessageRecv(ds, len, type);
                List<MessageRecv> msgList = new ArrayList<>();
                msgList.add(recv);
                MessageProcessor.processMessage(msgList);
            } catch (Exception ex) {
                LogUtil.e(TAG, "MessageRecvTask->procRecvMessage error: %s", ex.getMessage());
            }
            return true;
        }

        /**
         * Reverses the server's encoding: Base64 first, then raw deflate, since Inflater(true)
         * expects no zlib header or checksum. Returns the inflated bytes, or null on any Base64 or
         * inflate error. The streams are closed in every case.
         */
        private byte[] decodeData(String content) {
            byte[] msg = null;
            InflaterInputStream is = null;
            ByteArrayOutputStream os = null;
            try {
                byte[] data = Base64.decode(content, Base64.DEFAULT);

                Inflater inflater = new Inflater(true);
                is = new InflaterInputStream(new ByteArrayInputStream(data), inflater);
                os = new ByteArrayOutputStream();
                int len = 0;
                byte[] buffer = new byte[1024];
                while ((len = is.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
                msg = os.toByteArray();
                // Needed because InflaterInputStream.close() does not end an Inflater that was
                // passed in explicitly; without this call its native memory stays held until
                // finalisation.
                inflater.end();

            } catch (Exception ex) {
                msg = null;
                LogUtil.e(TAG, "decodeData->decode error: %s", ex.getMessage());
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "decodeData->close stream error: %s", e.getMessage());
                }

            }

            return msg;
        }
    }

    /**
     * Runs on its own thread. It waits for queued messages, takes up to five per batch, frames and
     * compresses them, and POSTs the batch with send. The server's reply becomes success and
     * failure ack lists passed to onMessageSend.
     */
    @NBSInstrumented
    static class MessageDeliverTask implements Runnable {
        /**
         * One queued outgoing message: the caller's id, bytes and length exactly as passed to
         * pushMsg.
         */
        class DeliverMessage {
            public int msgId;
            public byte[] buffer;
            public int length;

            public DeliverMessage(byte[] b, int l, int id) {
                msgId = id;
                buffer = b;
                length = l;
            }

        }

        /**
         * Static, so it is shared by every MessageDeliverTask instance. It guards this instance's
         * messages queue in pushMsg, in getDeliverData and in the idle check in run.
         */
        private static Lock sendlock = new ReentrantLock();
        private volatile boolean stopFlag = false;
        /**
         * Monitor for the idle wait; pushMsg and stop notify it.
         */
        private final Object waiteLock = new Object();
        private List<DeliverMessage> messages = new ArrayList<>();
        /**
         * The send URL is cached after it is first built from the cluster server address. The IP
         * fallback in send overwrites it, and later batches keep using whichever URL was set last
         * for the life of this task.
         */
        private String serverURL = null;

        /**
         * Wakes the idle wait. A send in progress finishes its current attempt, and the retry loop
         * in send does not start another.
         */
        public void stop() {
            stopFlag = true;
            notifyContinue();
        }

        public boolean isStoped() {
            return stopFlag;
        }

        @Override
        public void run() {
            List<MessageAck> sucessList = null;
            List<MessageAck> failList = null;
            List<DeliverMessage> sends = new ArrayList<>();

            while (!stopFlag) {
                sends.clear();
                byte[] msg = getDeliverData(sends);
                if (msg == null) {
                    // The queue is checked again under sendlock while waiteLock is already held.
                    // pushMsg must take waiteLock to notify, so a message added after the check
                    // either is seen here or its notify arrives once wait releases the monitor; it
                    // cannot be lost. With nothing queued, the thread sleeps up to five minutes
                    // and then polls again.
                    synchronized (waiteLock) {
                        try {
                            sendlock.lock();
                            boolean empty = messages.isEmpty();
                            sendlock.unlock();
                            if (empty) {
                                waiteLock.wait(5 * 60 * 1000);
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                    continue;
                }

                sucessList = new ArrayList<>();
                failList = new ArrayList<>();
                String rsp = send(msg);
                // null means both attempts failed, the task was stopped, or no fallback address
                // was available. Every message in the batch is then reported failed.
                if (rsp == null) {
                    //将本批消息全部标记为发送失败
                    for (int i = 0; i < sends.size(); i++) {
                        int msgId = sends.get(i).msgId;
                        failList.add(new MessageAck(0, 0, msgId, 0, 0, 0));
                    }
                    UCACClient.onMessageSend(sucessList, failList);
                    continue;
                }

                LogUtil.i(TAG, "send->response: %s", rsp);
                try {
                    // An empty response (no network or no logged-in user in send) fails JSON
                    // parsing here. Both lists then stay empty, and the finally block marks the
                    // whole batch failed.
                    JSONObject obj = NBSJSONObjectInstrumentation.init(rsp);
                    getResponseList(obj.getJSONArray("success_data"), sucessList);
                    getResponseList(obj.getJSONArray("failed_data"), failList);
                } catch (Exception e) {
                    LogUtil.e(TAG, "MessageDeliverTask->getResponseList error: %s", e.getMessage());
                } finally {
                    // The two counts must add up to the batch size exactly; otherwise every id not
                    // confirmed in the success list is failed. Example: ids 7, 8 and 9 are sent,
                    // the success list holds only 7 and failed_data could not be read, so 8 and 9
                    // are reported failed.
                    if (sucessList.size() + failList.size() == sends.size()) {
                        UCACClient.onMessageSend(sucessList, failList);
                    } else {
                        LogUtil.e(TAG, "MessageDeliverTask->Response decod error: %s", rsp);

                        //未确认成功的消息标记为发送失败
                        failList.clear();
                        for (int i = 0; i < sends.size(); i++) {
                            int id = sends.get(i).msgId;
                            boolean sucessed = false;
                            for (int j = 0; j < sucessList.size(); j++) {
                                if (sucessList.get(j).msgId == id) {
                                    sucessed = true;
                                    break;
                                }
                            }
                            if (sucessed == false) {
                                failList.add(new MessageAck(0, 0, id, 0, 0, 0));
                            }
                        }
                        UCACClient.onMessageSend(sucessList, failList);
                    }
                }


            }
            stopFlag = true;

        }

        /**
         * Appends under sendlock, then wakes the deliver thread. The message is actually sent only
         * when run next calls getDeliverData.
         */
        public void pushMsg(byte[] buffer, int length, int msgId) {
            DeliverMessage msg = null;
            sendlock.lock();
            msg = new DeliverMessage(buffer, length, msgId);
            messages.add(msg);
            sendlock.unlock();
            notifyContinue();
        }

        private void notifyContinue() {
            synchronized (this.waiteLock) {
                try {
                    this.waiteLock.notify();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Produces zlib-format deflate at best compression, using the Deflater's default wrapping,
         * unlike the raw stream decodeData expects on receive. Returns null if compression throws.
         * The Deflater is ended in every case to release native memory.
         */
        private byte[] compressData(byte[] data) {
            byte[] out = null;
            Deflater compressor = new Deflater();
            ByteArrayOutputStream os = null;
            try {
                compressor.setLevel(Deflater.BEST_COMPRESSION);
                compressor.setInput(data, 0, data.length);
                compressor.finish();

                byte[] buf = new byte[1024];
                os = new ByteArrayOutputStream();
                while (!compressor.finished()) {
                    int count = compressor.deflate(buf);
                    os.write(buf, 0, count);
                }

                out = os.toByteArray();
            } catch (Exception ex) {
                LogUtil.e(TAG, "MessageDeliverTask->compressData error: %s", ex.getMessage());
            } finally {
                compressor.end();
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            return out;
        }

        /**
         * Moves up to five of the oldest messages into sends and packs them as a sequence of
         * length-prefixed entries: a 4-byte little-endian length from the array's full length,
         * followed by the bytes. Example: buffers of 3 and 300 bytes give 3 + 4 + 300 + 4 = 311
         * bytes, with headers 03 00 00 00 and 2C 01 00 00. Returns the compressed block, or null
         * when the queue is empty or packing fails.
         */
        private byte[] getDeliverData(List<DeliverMessage> sends) {
            try {
                sendlock.lock();
                if (messages.size() <= 0) {
                    return null;
                }
                int sum = 0;
                int body_len = 0;
                // The sum < 5 check comes before next(), so exactly min(5, queue size) messages
                // are moved. Removing through the iterator keeps the list consistent while it is
                // walked.
                for (Iterator<DeliverMessage> sListIterator = messages.iterator(); sListIterator.hasNext() && sum < 5; ) {
                    sum++;
                    DeliverMessage msg = sListIterator.next();
                    sends.add(msg);
                    body_len += msg.buffer.length + 4;
                    sListIterator.remove();
                }

                byte[] data = new byte[body_len];//({0},{1}),({2},{3}) 每个发送的byte[]头部用4个byte表示其长度
                int npos = 0;
                for (int i = 0; i < sends.size(); i++) {
                    DeliverMessage msg = sends.get(i);
                    int len = msg.buffer.length;
                    data[npos++] = (byte) (len & 0xFF);
                    data[npos++] = (byte) ((len >> 8) & 0xFF);
                    data[npos++] = (byte) ((len >> 16) & 0xFF);
                    data[npos++] = (byte) ((len >> 24) & 0xFF);
                    System.arraycopy(msg.buffer, 0, data, npos, msg.buffer.length);
                    npos += msg.buffer.length;
                }

                return compressData(data);

            } catch (Exception ex) {
                LogUtil.e(TAG, "MessageDeliverTask->popDeliverData error: %s", ex.getMessage());
            } finally {
                sendlock.unlock();
            }

            return null;
        }

        /**
         * Makes at most two attempts. If an attempt fails on host resolution, TLS, a refused
         * connection or a connect timeout, it retries at once against
         * Constants.UC_CURRENT_SERVER_IP within the same attempt, and gives up with null if that
         * address is empty. Returns the joined response lines on HTTP 200, an empty string when
         * there is no network or no logged-in user, and null once all attempts fail or the task is
         * stopped.
         */
        private String send(byte[] data) {
            int retrys = 2;
            String response = "";
            while (!stopFlag && retrys > 0) {
                retrys--;
                HttpsURLConnection conn = null;
                DataOutputStream outStream = null;
                BufferedReader reader = null;
                try {
                    if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance().getApplicationContext())) {
                        LogUtil.i(TAG, "MessageDeliverTask->network not available, cancel connect task");
                        response = "";
                        return response;
                    }

                    if (serverURL == null) {
                        UserInfo user = MyApplication.getInstance().getCurLoginUser();
                        if (null == user || !user.isLogined()) {
                            LogUtil.e(TAG, "MessageDeliverTask->not login user info exist");
                            response = "";
                            return response;
                        }

                        Uri myUri = Uri.parse(Constants.getClusterServerUrl());

                        String webIp = myUri.getHost();// IP或者域名
                        String webProtocol = myUri.getScheme();// 协议
                        int webPort = myUri.getPort();// 端口

                        // user_id and session_id travel in the query string; the log line below
                        // masks session_id.
                        String urlPath = "/uccserver/uccapi/message/send?user_id=" + user.userID + "&session_id=" + user.token;//http://host:port/path
                        serverURL = webProtocol + "://" + webIp + (webPort > 0 ? ":" + webPort : "") + urlPath;
                    }
                    LogUtil.i(TAG, "send->msg send url: %s, datalength: %d, retry: %d", serverURL.replaceAll("session_id=[^&]*", "session_id=***"), data.length, retrys);
                    URL url = new URL(serverURL);

                    conn = getUrlConn(url);
                    outStream = new DataOutputStream(conn.getOutputStream());
                    outStream.write(data, 0, data.length);

                    // Closing the body stream before getResponseCode completes the request. The
                    // variable is then nulled so finally does not close it twice.
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                            LogUtil.e(TAG, "MessageDeliverTask->outStream close exception: %s", e.getMessage());
                        }
                        outStream = null;
                    }

                    int responseCode = conn.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK)
                    {
                        LogUtil.e(TAG, "send->invalid msg send responseCode :%d", responseCode);
                        // continue still runs finally, which disconnects before the next attempt;
                        // a non-200 reply uses up one of the two attempts.
                        continue;
                    }

                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String currentLine;
                    while ((currentLine = reader.readLine()) != null) {
                        // The lines are joined without separators, which is enough for the single
                        // JSON object that run parses.
                        response += currentLine;
                    }
                    return response;
                } catch (UnknownHostException | SSLException | ConnectException | ConnectTimeoutException ex) {
                    try {
                        LogUtil.e(TAG, "MessageDeliverTask->openConnection error: ", ex);
                        UserInfo user = MyApplication.getInstance().getCurLoginUser();
                        if (null == user || !user.isLogined()) {
                            LogUtil.e(TAG, "MessageDeliverTask->not login user info exist");
                            response = "";
                            return response;
                        }
                        if (TextUtils.isEmpty(Constants.UC_CURRENT_SERVER_IP)) {
                            break;
                        }

                        Uri myUri = Uri.parse(Constants.UC_CURRENT_SERVER_IP);
                        String webIp = myUri.getHost();// IP或者域名
                        String webProtocol = myUri.getScheme();// 协议
                        int webPort = myUri.getPort();// 端口
                        String urlPath = "/uccserver/uccapi/message/send?user_id=" + user.userID + "&session_id=" + user.token;
                        serverURL = webProtocol + "://" + webIp + (webPort > 0 ? ":" + webPort : "") + urlPath;
                        LogUtil.i(TAG, "send->msg send url: %s, datalength: %d, retry: %d", serverURL.replaceAll("session_id=[^&]*", "session_id=***"), data.length, retrys);
                        URL url = new URL(serverURL);

                        conn = getUrlConn(url);
                        outStream = new DataOutputStream(conn.getOutputStream());
                        outStream.write(data, 0, data.length);

                        if (outStream != null) {
                            try {
                                outStream.close();
                            } catch (IOException e) {
                                LogUtil.e(TAG, "MessageDeliverTask->outStream close exception: %s", e.getMessage());
                            }
                            outStream = null;
                        }

                        int responseCode = conn.getResponseCode();
                        if (responseCode != HttpURLConnection.HTTP_OK)
                        {
                            LogUtil.e(TAG, "send->invalid msg send responseCode :%d", responseCode);
                            continue;
                        }

                        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String currentLine;
                        while ((currentLine = reader.readLine()) != null) {
                            response += currentLine;
                        }
                        return response;
                    } catch (Exception e1) {
                        LogUtil.e(TAG, "MessageDeliverTask->openConnection error: ", e1);
                    }

                    continue;
                } catch (Exception ex) {
                    LogUtil.e(TAG, "MessageDeliverTask->openConnection error: ", ex);
                    continue;
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            LogUtil.e(TAG, "MessageDeliverTask->reader close exception: %s", e.getMessage());
                        }
                    }

                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                            LogUtil.e(TAG, "MessageDeliverTask->outStream close exception: %s", e.getMessage());
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            return null;
        }

        /**
         * Prepares an unconnected POST with a 10 s connect timeout and a 20 s read timeout. The
         * request goes out when the caller writes the body and asks for the response code.
         */
        private HttpsURLConnection getUrlConn(URL url) throws IOException {

            HttpsURLConnection conn = (HttpsURLConnection) NBSInstrumentation.openConnection(url.openConnection());
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            conn.setRequestProperty("Accept-Encoding", "zip");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            return conn;
        }

        /**
         * Replaces the contents of lst with one MessageAck per array element. Each field is first
         * read with optInt or optLong. A result of -1 (key absent, not numeric, or really -1) is
         * read again with getInt or getLong, which throws for an absent key; any other result is
         * read as a string and parsed. The first exception stops the loop and keeps the acks built
         * so far, and the caller's count check then fails whatever is unconfirmed.
         */
        private void getResponseList(JSONArray obj, List<MessageAck> lst) {
            try {
                lst.clear();
                for (int i = 0; i < obj.length(); i++) {
                    JSONObject o = obj.getJSONObject(i);
                    MessageAck ack = new MessageAck();
                    ack.code = o.optInt("code", -1) == -1 ? o.getInt("code") : Integer.parseInt(o.getString("code"));
                    ack.appId = o.optInt("app_id", -1) == -1 ? o.getInt("app_id") : Integer.parseInt(o.getString("app_id"));
                    ack.msgId = o.optInt("msg_id", -1) == -1 ? o.getInt("msg_id") : Integer.parseInt(o.getString("msg_id"));
                    ack.conversation = o.optInt("conversation", -1) == -1 ? o.getInt("conversation") : Integer.parseInt(o
                                                                                                                        .getString("conversation"));
                    ack.seq = o.optLong("seq", -1) == -1 ? o.getLong("seq") : Long.parseLong(o.getString("seq"));
                    ack.timestamp = o.optLong("timestamp", -1) == -1 ? o.getLong("timestamp") :Long.parseLong(o.getString("timestamp"));
                    lst.add(ack);
                }
            } catch (Exception ex) {
                LogUtil.e(TAG, "MessageDeliverTask->json decode error: %s", ex.getMessage());
            }

        }
    }
}
