// Stands in for the JSON-text request of the meeting SDK's Volley (com.android.volley.toolbox):
// posts the given JSON text and hands on the reply body as text.
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class JsonStringRequest extends Request<String> {

    private final String requestBody;
    private final Response.Listener<String> listener;

    public JsonStringRequest(String url, String requestBody, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(url, errorListener);
        this.requestBody = requestBody;
        this.listener = listener;
    }

    @Override
    protected byte[] getBody() {
        return requestBody == null ? new byte[0] : requestBody.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    /**
     * Returns the text itself, whereas Volley's parseNetworkResponse returns a Response that wraps
     * the parsed value together with its cache entry.
     */
    @Override
    protected String parseNetworkResponse(NetworkResponse response) throws UnsupportedEncodingException {
        return new String(response.data, StringRequest.charset(response.headers));
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
