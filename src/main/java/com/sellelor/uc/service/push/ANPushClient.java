/*
 * Keeps a TLS connection to a push server, going through the device's default HTTP proxy with a
 * CONNECT tunnel when one is set, and trades gzip-compressed JSON text framed by a 4-byte
 * big-endian length. PushRecvTask runs a loop: connect, send a user-check request, then read
 * messages and pass each to notifyPushMsg. notifyPushMsg hands valid push notifications to the
 * Handler as NOTFY_MESSAGE_TYPE. HeartBeatTask wakes every 180 seconds and calls the outer
 * sendHeartBeatMsg, which writes a heartbeat on the receive task's connection under the shared
 * lock. stopRecvPushMsg takes the same lock to stop both tasks and clear the references that
 * isRunning checks.
 */
package com.sellelor.uc.service.push;

import android.net.Proxy;
import android.os.Handler;
import android.os.Message;

import com.sellelor.uc.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

@NBSInstrumented
public class ANPushClient {
	private final String TAG = "ANPushClient";

	/**
	 * Used as Message.what for a pushed notification; msg.obj is the field map built in
	 * notifyPushMsg.
	 */
	public static final int NOTFY_MESSAGE_TYPE = 888;
	/**
	 * Sent as an empty message after each heartbeat write, when a handler is set.
	 */
	public static final int NOTFY_HEARTBEAT_TYPE = 887;
	/**
	 * May stay null; notifyPushMsg and sendHeartBeatMsg then post nothing.
	 */
	private Handler handler = null;
	private PushRecvTask recvTask;
	private HeartBeatTask hbTask;
	private Thread recvThread ;
	private Thread hbThread ;
	/**
	 * Held by stopRecvPushMsg and sendHeartBeatMsg, so recvTask cannot be cleared between the
	 * heartbeat path's check and its use; the getters and isRunning read without it.
	 */
	private Lock lock = new ReentrantLock();
	
    /**
     * One socket and its buffered streams; connect sets them and close nulls them, and readMsg and
     * writeMsg check for those nulls.
     */
    public class PushTcpConnection
	{
    	private SSLSocketFactory factory;
		private BufferedInputStream inStream;
		private BufferedOutputStream outStream;
		private Socket socket;
		
		public PushTcpConnection(){
		}
		
        // Connects over TLS, through the default HTTP proxy if one is set
        public boolean connect(String addr,int port)
        {
			try
			{
				SSLContext ctx = SSLContext.getInstance("SSL");
                // Null key and trust managers make the context use the platform defaults.
                ctx.init(null, null, new SecureRandom());
                factory = ctx.getSocketFactory();
                String proxyHost = android.net.Proxy.getDefaultHost();
				int proxyPort = android.net.Proxy.getDefaultPort();
				System.out.println("ANPushClient:" + proxyHost);
				// The tunnel is tried only with a non-empty host and a positive port; if it fails,
				// the code falls through to a direct connection.
				if (proxyHost != null && proxyHost.length() > 0 && proxyPort > 0) {
					if (tryHttpProxyConnect(proxyHost, proxyPort, addr, port)) {
						return true;
					}
				}
				
				socket = factory.createSocket();
                // The connect attempt times out after 10 seconds.
                socket.connect(new InetSocketAddress(addr, port),10000);
                // Runs the handshake and host check before any stream is made; a mismatch throws
                // into the catch below.
                verifyServerHost(addr);
                outStream = new BufferedOutputStream(socket.getOutputStream());
                inStream = new BufferedInputStream(socket.getInputStream());
                // With no incoming bytes for 360000 ms (6 minutes), reads throw, readMsg returns
                // null and the receive loop reconnects.
                socket.setSoTimeout(360000);
                return true;
			} catch (Exception e)
			{
				e.printStackTrace();
				LogUtil.w(TAG, "connect -> " + e.toString());
				// Clears any half-built state, so the stream fields are null after a failed
				// connect.
				close();
			}
			return false;
        }
        
        private boolean tryHttpProxyConnect (String proxyHost, int proxyPort, String dstAddr, int dstPort) {
        	Socket proxySocket = null;
        	BufferedWriter proxySocketout = null;
        	BufferedReader proxySocketin = null;
        	
        	try {
				proxySocket = new Socket();
				// Both the connect and the reads of the proxy reply time out after 20 seconds.
				proxySocket.connect(new InetSocketAddress(proxyHost, proxyPort),20000);
				proxySocket.setSoTimeout(20000);
				
				proxySocketout = new BufferedWriter(new OutputStreamWriter(proxySocket.getOutputStream()));
				// For a destination host:443 this sends "CONNECT host:443 HTTP/1.1" plus Host and
				// Keep-Alive headers, then a blank line.
				String httpHeader = String.format("CONNECT %s:%d HTTP/1.1\r\nHOST: %s\r\nConnection: Keep-Alive\r\n\r\n", dstAddr, dstPort, dstAddr);
				proxySocketout.write(httpHeader);
				proxySocketout.flush();
				
				proxySocketin = new BufferedReader(new InputStreamReader(proxySocket.getInputStream()));
				boolean firstRspHeader = true;
				while (true) {
					String rspHeader = proxySocketin.readLine();
					System.out.println("tryHttpProxyConnect : " + rspHeader);
					// An empty line ends the reply headers; null means the proxy closed the
					// socket, which also ends the loop.
					if (rspHeader == null || rspHeader.length() <= 0)
						break;
					
					if (firstRspHeader) {
						String header = rspHeader.toLowerCase();
						int pos = header.indexOf(" ");
						if (pos < 0)
							throw new IOException("Bad proxy response: " + rspHeader);
						
						// For "HTTP/1.1 200 Connection established", pos is 8 and characters 9 to
						// 11 give "200". A first line too short for that throws, and the catch
						// handles it.
						String code = header.substring(pos + 1, pos + 4);
						if (!code.equalsIgnoreCase("200"))
							throw new IOException("Bad proxy response: " + rspHeader);
						
						firstRspHeader = false;
					}
				}
				
				// The TLS socket is layered on the tunnelled proxy socket, which must stay open
				socket = factory.createSocket(proxySocket, dstAddr, dstPort, true);
				verifyServerHost(dstAddr);
				outStream = new BufferedOutputStream(socket.getOutputStream());
                inStream = new BufferedInputStream(socket.getInputStream());
                socket.setSoTimeout(360000);
                return true;
			} catch (Exception e ) {
				e.printStackTrace();
				LogUtil.w(TAG, "tryHttpProxyConnect -> " + e.toString());
				try {
					if (proxySocketout != null)
						proxySocketout.close();
					if (proxySocketin != null)
						proxySocketin.close();
					if (proxySocket != null)
						proxySocket.close();
				} catch (Exception e1 ) {
					LogUtil.w(TAG, "tryHttpProxyConnect -> close socket:" + e1.toString());
				}
			}
        	
        	return false;
		}
        
        /**
         * startHandshake makes the session ready, then the platform's default verifier matches
         * host against the server certificate; on mismatch the socket is closed and nulled first.
         */
        private void verifyServerHost(String host) throws IOException {
        	SSLSocket sslSocket = (SSLSocket) socket;
        	sslSocket.startHandshake();
        	if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
        		socket.close();
        		socket = null;
        		throw new SSLPeerUnverifiedException("Host name mismatch: " + host);
        	}
        }
        
        // Reads one length-prefixed message and returns it uncompressed, or null on error
		public byte[] readMsg() {
			if (inStream == null) {
				LogUtil.e(TAG, "inStream is null");
				return null;
			}

			try {
				// A frame is a 4-byte big-endian length and then that many gzip bytes; reads may
				// return fewer bytes, so each part is read in a loop.
				byte[] lenData = new byte[4];
				int readed;
				int pos = 0;

				do {
					readed = inStream.read(lenData, pos, 4 - pos);
					if (readed < 0)
						return null;
					pos += readed;
				} while (pos != 4);

				int len = 0;
				for (int i = 0; i < 4; i++) {
					// For example, bytes 00 00 01 2C give 256 + 44 = 300.
					len += (lenData[i] & 0xFF) << (8 * (3 - i));
				}

				// Only lengths from 1 to 65536 pass; a first byte of 0x80 or more gives a negative
				// int and is rejected here.
				if (len > 65536 || len <= 0) // 超过64K，不正常
					return null;
				
				byte[] data = new byte[len];
				pos = 0;
				do {
					readed = inStream.read(data, pos, len - pos);
					pos += readed;
				} while (pos != len);

				// The result is null if the bytes are not valid gzip.
				return gzipUncompress(data);
			} catch (Exception e) {
				// A timeout, closed socket or IO error all end as null, which the receive loop
				// treats as a lost connection.
				LogUtil.w(TAG, "readMsg -> " + e.toString());
			}
			return null;
		}
		
		// Sends one message with a 4-byte length prefix; returns whether it was sent
		public synchronized boolean writeMsg(byte[] data) {
			if (outStream == null) {
				LogUtil.e(TAG, " outStream is null");
				return false;
			}

			byte[] buf = gzipCompress(data);
			// A null or empty input compresses to null, so nothing is sent.
			if (buf == null)
				return false;
			
			try {
				int len = buf.length;
				byte[] lenBuf = new byte[4];
				for (int n = 0; n < 4; n++) {
					// The reverse of readMsg's decode: a length of 300 becomes 00 00 01 2C.
					lenBuf[3 - n] = (byte) (len >>> (8 * n));
				}

				// Prefix and body go in one array, so a single write and flush send the whole
				// frame.
				byte[] sendBuf = new byte[len + 4];
				System.arraycopy(lenBuf, 0, sendBuf, 0, 4);
				System.arraycopy(buf, 0, sendBuf, 4, len);

				outStream.write(sendBuf);
				outStream.flush();
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.w(TAG, "writeMsg ->" + e.toString());
				return false;
			}
		}
        
        // Gzip decompression
		public byte[] gzipUncompress(byte[] src) {
			// Null or empty input gives null; otherwise it reads to end of stream in 1 KB chunks.
			if (src == null || src.length == 0)
				return null;

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayInputStream in = new ByteArrayInputStream(src);
			
			try {
				GZIPInputStream gunzip = new GZIPInputStream(in);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = gunzip.read(buffer)) >= 0) {
					out.write(buffer, 0, len);
				}
				return out.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.w(TAG, "gzipUncompress ->" + e.toString());
			} finally {
		        try {
		        	if (in != null)
		        		in.close();
					if (out != null)
						out.close();
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.w(TAG, "gzipUncompress -> close :" + e.toString());
				}  
			}

			return null;
		}

		// Gzip compression
		public byte[] gzipCompress(byte[] src) {
			if (src == null || src.length == 0)
				return null;

			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(out);

				gzip.write(src);
				// close writes the gzip trailer, so it has to come before toByteArray.
				gzip.close();

				return out.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.w(TAG, "gzipCompress ->" + e.toString());
			}

			return null;
		}
		
		public void close () {
			try {
				// Each field is nulled after closing, so a second call does nothing and readMsg
				// and writeMsg see no stream.
				if (inStream != null) {
					inStream.close();
					inStream = null;
				}
				
				if (outStream != null) {
					outStream.close();
					outStream = null;
				}
				
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.w(TAG, "close ->" + e.toString());
			}
		}
	}
    
    /**
     * Owns one connection and the session id, user id and server address it sends the user check
     * with.
     */
    public class PushRecvTask implements Runnable
	{
		private PushTcpConnection conn;
        /**
         * Volatile, so a stop from another thread is seen by the run loop.
         */
        private volatile boolean stopFlag = false;
        private final Object reTryLock = new Object();
        private String serverAddr;
        private int serverPort;
        private String session_id;
        private long user_id;
        
        public PushRecvTask(String sid,long uid,String addr,int port) {
        	conn = new PushTcpConnection();
        	serverAddr = addr;
        	serverPort = port;
        	session_id = sid;
        	user_id = uid;
		}
        
        /**
         * Closing the connection makes a blocked readMsg return null, so run can leave its inner
         * loop.
         */
        public void stop() {
        	stopFlag = true;
        	if (conn != null) {
        		conn.close();
        	}
        }

        public boolean isStoped() {
            return stopFlag;
        }
        
        /**
         * Writes on the same connection that run reads from; writeMsg is synchronized for that
         * reason.
         */
        public void sendHeartBeatMsg() {
        	String hbMsg = Request.getInstance().packHeartBeat();
        	if (hbMsg != "" && conn != null) {
        		conn.writeMsg(hbMsg.getBytes());
        	}
        }
        
		public void run()
		{
			boolean first = true;
			while (!isStoped()) {
				// No wait before the first attempt
				if (!first) {
					synchronized (reTryLock) {
						try {
							// Waits up to 30 seconds, so reconnect attempts after the first are
							// spaced by that wait.
							reTryLock.wait(1000*30);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				first = false;
				
				// Checked again after the wait, so a stop during the wait does not open a new
				// connection.
				if (isStoped())
					break;
				
				if (conn.connect(serverAddr,serverPort)) {
					String checkString = Request.getInstance().packUserCheck(session_id, user_id);
					// The user check is the first frame; if it can't be sent, the connection is
					// closed and the loop waits and retries.
					if (!conn.writeMsg(checkString.getBytes())) {
						conn.close();
						continue;
					}
					
					while (!isStoped()) {
						byte[] msg = conn.readMsg();
						// A null read ends this session; the outer loop then waits 30 seconds and
						// reconnects.
						if (msg == null || isStoped()) {
							conn.close();
							break;
						}
						
						// Decoded with the platform's default charset.
						String s = new String(msg);
						notifyPushMsg(s);
					}
				}
			}
		}
	}
    
    /**
     * Has no connection of its own; each cycle calls the outer sendHeartBeatMsg.
     */
    public class HeartBeatTask implements Runnable
	{
        private volatile boolean stopFlag = false;
        private final Object reTryLock = new Object();
        
        public void stop() {
        	stopFlag = true;
        }
        
        public boolean isStoped() {
            return stopFlag;
        }
        
		public void run()
		{
			while (!isStoped()) {
				synchronized (reTryLock) {
					try {
						// The 180-second interval is half the 6-minute read timeout set on the
						// socket.
						reTryLock.wait(1000*180);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if (isStoped())
					break;
				
				sendHeartBeatMsg();
			}
		}
	}
    
    public ANPushClient() {
	}
    
    // Sets the handler that receives pushed messages
    public void setHandler(Handler msgHandler) {
    	this.handler = msgHandler;
    }
    
    /**
     * Parses the message as JSON and goes on only when code is 0 and uri is "/message/push". It
     * copies alert, sound, badge, msg_id and msgtype from data, and posts only when alert is not
     * empty. A missing field throws, is logged, and the message is dropped.
     */
    public void notifyPushMsg (String pushMsg) {
    	System.out.println("ANPushClient:" + Thread.currentThread().getName() + ": session id:" + getSessionId() + " msg :" + pushMsg);
		// Check the returned code and uri first
    	try {
			JSONObject jobj = NBSJSONObjectInstrumentation.init(pushMsg);
			int code = jobj.getInt("code");
			String uri = jobj.getString("uri");
			if (code != 0 || uri.equalsIgnoreCase("/message/push") != true)
				return;
			
			JSONObject pushObj = jobj.getJSONObject("data");
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.put("alert", pushObj.getString("alert"));
			map.put("sound", pushObj.getString("sound"));
			map.put("badge", pushObj.getString("badge"));
			map.put("msg_id", pushObj.getString("msg_id"));
			map.put("msgtype", pushObj.getString("msgtype"));
			
			String alert = (String) map.get("alert");
			if (alert.equalsIgnoreCase("") != true) {
				if (handler != null) {
					Message msg = handler.obtainMessage(NOTFY_MESSAGE_TYPE);
					msg.obj = (HashMap<String,Object>)map;
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			LogUtil.w(TAG, "notifyPushMsg -> " + e.toString());
			e.printStackTrace();
		}
    }
    
    public void startRecvPushMsg(String sid,long uid,String serverAddr,int serverPort){
    	
    }
    
    public void stopRecvPushMsg(){
    	lock.lock();
    	
    	// A task already marked stopped is not touched, and its references stay in place.
    	if (recvTask != null && recvTask.isStoped() != true) {
			recvTask.stop();
			recvTask = null;
			recvThread = null;
		}
		
		if (hbTask != null && hbTask.isStoped() != true) {
			hbTask.stop();
			hbTask = null;
			hbThread = null;
		}
		
		lock.unlock();
    }
    
    public String getSessionId () {
    	// Gives null after stopRecvPushMsg, because the task reference is cleared.
    	return recvTask != null ? recvTask.session_id : null;
    }
    
    public long getUserId() {
    	// Gives 0 when there is no task.
    	return recvTask != null ? recvTask.user_id : 0;
    }
    
    public String getServerAddress() {
    	return recvTask != null ? recvTask.serverAddr : null;
    }
    
    // Sends a heartbeat request
    public void sendHeartBeatMsg(){
    	// Sends only while the receive task exists and is not stopped; otherwise it posts no
    	// heartbeat message.
    	lock.lock();
    	
    	if (recvTask != null && !recvTask.isStoped()) {
			recvTask.sendHeartBeatMsg();
			if (this.handler != null) {
				this.handler.sendEmptyMessage(NOTFY_HEARTBEAT_TYPE);
			}
		}
    	
    	lock.unlock();
    }
    
	public boolean isRunning () {
		// True only when both thread fields are set and alive and neither task is marked stopped;
		// after stopRecvPushMsg the null threads make it false.
		return (hbTask == null || !hbTask.isStoped()) && 
		        (recvTask == null || !recvTask.isStoped()) && 
		        (recvThread != null && recvThread.isAlive()) && 
		        (hbThread != null && hbThread.isAlive());
	}
}
