/*
 * Sends a log file in one blocking HTTP POST with a multipart form body: one part for each pair in
 * HttpParameters, then the file under the field name "file". The boundary comes from a
 * Content-Type entry the caller supplies or from a fixed default, and the same string separates
 * the body parts. The connection is released in every case.
 */
package com.ZalneTia.LogUploader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a log file as multipart/form-data.
 */
public class HttpManager {

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String DEFAULT_BOUNDARY = "---------------------------7db4452f0e0e";
    private static final String LINE_END = "\r\n";

    /**
     * Sends every parameter except Content-Type as a form field, then the file. The boundary is
     * taken from the Content-Type parameter when present.
     *
     * @return the trimmed response body, or null when the server answers with an HTTP error
     */
    public static String uploadFile(String url, HttpParameters params, File file) throws IOException {
        String contentType = params.getValue(CONTENT_TYPE);
        String boundary = DEFAULT_BOUNDARY;
        if (contentType != null && contentType.contains("boundary=")) {
            // Takes everything after "boundary=" up to the end of the header; for example,
            // "multipart/form-data; boundary=abc" gives "abc". The caller's header is then sent
            // unchanged.
            boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        } else {
            // With no usable header, one is built around the default boundary, so the header and
            // the body use the same boundary.
            contentType = "multipart/form-data; boundary=" + boundary;
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // The timeouts are 30 s to connect and 60 s between reads; a timeout reaches the
            // caller as an IOException.
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(60 * 1000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty(CONTENT_TYPE, contentType);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            for (int i = 0; i < params.size(); i++) {
                String name = params.getName(i);
                // The Content-Type entry sets the request header and is not sent as a form field.
                if (CONTENT_TYPE.equals(name)) {
                    continue;
                }
                out.writeBytes("--" + boundary + LINE_END);
                out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
                out.writeBytes(LINE_END);
                // Values are written as UTF-8 bytes, while the framing lines use writeBytes, which
                // writes one byte per char.
                out.write(params.getValue(i).getBytes("UTF-8"));
                out.writeBytes(LINE_END);
            }

            out.writeBytes("--" + boundary + LINE_END);
            out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END);
            out.writeBytes("Content-Type: application/octet-stream" + LINE_END);
            out.writeBytes(LINE_END);
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            out.writeBytes(LINE_END);
            out.writeBytes("--" + boundary + "--" + LINE_END);
            out.flush();
            out.close();

            // Any status other than 200, including other 2xx codes, returns null instead of
            // throwing.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without their line breaks, so a reply of several lines comes
                // back as one string.
                sb.append(line);
            }
            reader.close();
            return sb.toString().trim();
        } finally {
            conn.disconnect();
        }
    }
}
