/*
 * Parses a MIME message string into an ordered list of content items. Image parts become
 * MediaContent; text parts and untyped parts become TextContent. The parser calls startHeader,
 * field and body in that order for each part. The location and file name read from a part's
 * headers are held in handler fields, reset at each new header, and then used by that part's body.
 * Parts of any other type are dropped.
 */
package com.sellelor.uc.base.util;

import android.text.TextUtils;
import android.util.Base64;

import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.TextContentType;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.parser.AbstractContentHandler;
import org.apache.james.mime4j.parser.MimeStreamParser;
import org.apache.james.mime4j.stream.BodyDescriptor;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.stream.MimeConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 解析MIME格式的图文混排消息：文本部分为TextContent，图片部分为MediaContent
 */
public class MimeMsgUtil {

    public static List<Object> parseMimeContent(String content) throws MimeException, IOException {
        final List<Object> result = new ArrayList<Object>();
        // Null or empty input gives an empty list without parsing.
        if (TextUtils.isEmpty(content)) {
            return result;
        }
        // The permissive config makes the parser tolerate malformed input instead of failing on
        // it.
        MimeConfig config = MimeConfig.PERMISSIVE;
        MimeStreamParser parser = new MimeStreamParser(config);
        // Body streams arrive already decoded from their transfer encoding, such as base64, so the
        // bytes read below are the part's real data.
        parser.setContentDecoding(true);
        parser.setContentHandler(new AbstractContentHandler() {
            private String location;
            private String fileName;

            @Override
            public void startHeader() {
                // Reset for each part so that one part's location or file name never carries over
                // to the next.
                location = null;
                fileName = null;
            }

            @Override
            public void field(Field field) {
                String name = field.getName().toLowerCase(Locale.ENGLISH);
                String body = field.getBody() == null ? "" : field.getBody().trim();
                if ("content-location".equals(name)) {
                    location = body;
                } else if ("content-disposition".equals(name)) {
                    int index = body.toLowerCase(Locale.ENGLISH).indexOf("filename=");
                    if (index >= 0) {
                        // Takes everything after filename=, which is 9 characters, with quotes
                        // removed; attachment; filename="a.png" gives a.png.
                        fileName = body.substring(index + 9).replace("\"", "").trim();
                    }
                }
            }

            @Override
            public void body(BodyDescriptor bd, InputStream is) throws IOException {
                byte[] data = readAll(is);
                String mimeType = bd.getMimeType() == null ? "" : bd.getMimeType().toLowerCase(Locale.ENGLISH);
                if (mimeType.startsWith("image/")) {
                    MediaContent media = new MediaContent();
                    media.media_type = ChatMediaType.MediaTypeImage;
                    media.media_filesize = data.length;
                    media.media_filename = fileName;
                    // With a Content-Location, that location becomes the download URL and the
                    // bytes become a base64 thumbnail. Without one, the body text itself is taken
                    // as the download URL.
                    if (!TextUtils.isEmpty(location)) {
                        media.media_down_url = location;
                        // An empty body gives a null thumbnail rather than an empty string.
                        media.media_thumb = data.length > 0 ? Base64.encodeToString(data, Base64.NO_WRAP) : null;
                    } else {
                        media.media_down_url = new String(data, "UTF-8").trim();
                    }
                    result.add(media);
                } else if (mimeType.startsWith("text/") || mimeType.length() == 0) {
                    // A missing charset falls back to UTF-8. An unknown charset name makes new
                    // String throw UnsupportedEncodingException, which is an IOException.
                    String charset = bd.getCharset() == null ? "UTF-8" : bd.getCharset();
                    TextContent text = new TextContent();
                    text.type = (byte) TextContentType.PlainText.getValue();
                    text.text = new String(data, charset);
                    result.add(text);
                }
            }
        });
        // The string is encoded as UTF-8 for parsing; the handler fills result during this call.
        parser.parse(new ByteArrayInputStream(content.getBytes("UTF-8")));
        return result;
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and leaves it open.
     */
    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }
}
