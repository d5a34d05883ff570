/*
 * Turns a JSON message from a given host into a plain holder of actor, port, name and HTTP port,
 * and prints it back as labelled lines. Only create parses; missing keys take the optString and
 * optInt defaults instead of failing.
 */
package com.velvovik.library.data;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONObject;

@NBSInstrumented
public class UdpData {
	public static final String ACTOR_BROADCAST = "broadcast";
	public static final String ACTOR_SEND = "send";
	public static final String ACTOR_RECEIVE = "receive";
	public static final int SOCKET_PORT = 8080;

	/**
	 * JSON keys read by create; toString reuses them as labels.
	 */
	private static final String ACTOR = "actor";
	private static final String PORT = "port";
	private static final String HTTP_PORT = "httpport";
	private static final String NAME = "name";

	private String actor;
	private String host;
	private int port;
	private String name;
	private int http_port;

	public static UdpData create(String msg, String host) {
		UdpData data = null;

		JSONObject object = null;
		// A parse failure is swallowed, so object stays null and create returns null; callers must
		// check for null.
		try {
			object = NBSJSONObjectInstrumentation.init(msg);
		} catch (Exception e) {
		}

		if (object == null) return null;
		data = new UdpData();

		data.setActor(object.optString(ACTOR));
		// The host comes from the caller's argument, not from the message body.
		data.setHost(host);
		data.setPort(object.optInt(PORT));
		data.setName(object.optString(NAME));
		data.setHttpPort(object.optInt(HTTP_PORT));

		return data;
	}


	@Override
	public String toString() {
		String res = ACTOR + ":" + actor + "\n";
		res += "host:" + host + "\n";
		res += PORT + ":" + port + "\n";
		res += NAME + ":" + name + "\n";
		// The label is built as "http_port" and differs from the JSON key "httpport".
		res += "http_" + PORT + ":" + http_port + "\n";

		return res;
	}

	public String getActor() {
		return actor;
	}

	public void setActor(String actor) {
		this.actor = actor;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getHttpPort() {
		return http_port;
	}

	public void setHttpPort(int port) {
		this.http_port = port;
	}

}
