/*
 * Stands in for the chat servers' HTTP name-lookup service (GET /d?dnl=["host[:port]", ...]), which the
 * client asks for a server's IP when it cannot connect to the server by name: answers
 * {"code":0,"data":[{"dn":name,"ip":address[:port]}]} for each asked name that this machine's resolver
 * resolves (the port, if any, kept); names it cannot resolve are left out.
 */
package stubserver.uc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class NameLookup implements HttpHandler {
    /** where UcServer serves it */
    static final String PATH = "/d";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONArray data = new JSONArray();
            JSONArray asked = new JSONArray(query(exchange.getRequestURI().getRawQuery(), "dnl"));
            for (int i = 0; i < asked.length(); i++) {
                String name = asked.getString(i);
                String address = resolve(name);
                if (address != null) {
                    data.put(new JSONObject().put("dn", name).put("ip", address));
                }
            }
            reply.put("code", 0).put("data", data);
        } catch (JSONException | RuntimeException e) {
            try {
                reply.put("code", 10100).put("msg", "bad dnl");
            } catch (JSONException ignored) {
                // a constant key cannot fail
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String resolve(String name) {
        int colon = name.lastIndexOf(':');
        String host = colon > 0 ? name.substring(0, colon) : name;
        try {
            return InetAddress.getByName(host).getHostAddress() + (colon > 0 ? name.substring(colon) : "");
        } catch (IOException e) {
            return null;
        }
    }

    private static String query(String rawQuery, String key) throws IOException {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(key)) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        throw new IllegalArgumentException("no " + key);
    }
}
