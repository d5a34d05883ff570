// Stands in for Volley's StringRequest (com.android.volley.toolbox): a GET whose reply body is
// handed on as text.
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class StringRequest extends Request<String> {

    private final Response.Listener<String> listener;

    public StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, errorListener);
        this.listener = listener;
    }

    @Override
    protected String parseNetworkResponse(NetworkResponse response) throws UnsupportedEncodingException {
        return new String(response.data, charset(response.headers));
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    static String charset(Map<String, String> headers) {
        String type = null;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if ("Content-Type".equalsIgnoreCase(entry.getKey())) {
                type = entry.getValue();
            }
        }
        if (type != null) {
            for (String param : type.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && "charset".equalsIgnoreCase(pair[0])) {
                    return pair[1].trim();
                }
            }
        }
        // With no charset in the Content-Type header, this stub reads the body as UTF-8, unlike
        // Volley, whose header parser defaults to ISO-8859-1.
        return "UTF-8";
    }
}
