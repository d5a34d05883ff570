// Stands in for SimpleDownloader of the afinal library (FinalBitmap): fetches image bytes over
// HTTP (or from a local file), with a size cap and a count of failed tries per URL so that a URL
// failing three times is not fetched again.
package com.sellelor.afinal.bitmap.download;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class SimpleDownloader implements Downloader {

    /** tries after which a URL is no longer fetched */
    protected static final int MAX_TRIED_TIMES = 3;

    private static final Map<String, Integer> triedTimes = new HashMap<String, Integer>();

    protected long mMaxFileSize = Long.MAX_VALUE;

    public void updateMaxFileSize(long maxFileSize) {
        mMaxFileSize = maxFileSize;
    }

    @Override
    public byte[] download(String urlString) {
        if (urlString == null) {
            return null;
        }
        if (getHttpTriedTimes(urlString) >= MAX_TRIED_TIMES) {
            return null;
        }
        byte[] data;
        if (urlString.startsWith("/") || urlString.startsWith("file:")) {
            data = getFromFile(urlString.startsWith("file:") ? urlString.substring("file:".length()) : urlString);
        } else {
            data = getFromHttp(urlString);
        }
        if (data == null) {
            updateHttpTriedTimes(urlString, 1, true);
        } else {
            updateHttpTriedTimes(urlString, 0, false);
        }
        return data;
    }

    /**
     * @param times     the tries to add, or the count to set
     * @param increment true adds times to the count, false sets the count to times
     */
    protected void updateHttpTriedTimes(String urlString, int times, boolean increment) {
        synchronized (triedTimes) {
            int count = increment ? getHttpTriedTimes(urlString) + times : times;
            if (count <= 0) {
                triedTimes.remove(urlString);
            } else {
                triedTimes.put(urlString, count);
            }
        }
    }

    protected int getHttpTriedTimes(String urlString) {
        synchronized (triedTimes) {
            Integer count = triedTimes.get(urlString);
            return count == null ? 0 : count;
        }
    }

    protected byte[] getFromHttp(String urlString) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            if (conn.getContentLength() > mMaxFileSize) {
                return null;
            }
            in = conn.getInputStream();
            return readAll(in);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private byte[] getFromFile(String path) {
        File file = new File(path);
        if (!file.isFile() || file.length() > mMaxFileSize) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readAll(in);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
