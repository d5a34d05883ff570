/*
 * Guesses a text encoding: byte-order marks decide first, then strict decoders for UTF-8, GBK and
 * BIG5 are tried in that order.
 */
package com.velvovik.library.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * 判断文本内容的编码
 */
public class EncodeHelper {

    private static final String[] CANDIDATES = {"UTF-8", "GBK", "BIG5"};

    /**
     * @return 能完整解码的第一个编码；无法判断时返回空串
     */
    public static String getEncoding(byte[] buffer) {
        if (buffer == null) {
            return "";
        }
        // UTF-8 byte-order mark EF BB BF.
        if (buffer.length >= 3 && (buffer[0] & 0xff) == 0xEF && (buffer[1] & 0xff) == 0xBB
                && (buffer[2] & 0xff) == 0xBF) {
            return "UTF-8";
        }
        if (buffer.length >= 2 && (buffer[0] & 0xff) == 0xFF && (buffer[1] & 0xff) == 0xFE) {
            return "UTF-16LE";
        }
        if (buffer.length >= 2 && (buffer[0] & 0xff) == 0xFE && (buffer[1] & 0xff) == 0xFF) {
            return "UTF-16BE";
        }
        // Strict decoding rejects malformed or unmappable bytes, so the first charset that decodes
        // the whole buffer wins; pure ASCII and an empty buffer both yield UTF-8.
        for (String name : CANDIDATES) {
            try {
                Charset.forName(name).newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(buffer));
                return name;
            } catch (CharacterCodingException e) {
                // 换下一个编码
            } catch (Exception e) {
                // Any other failure, such as a charset the runtime lacks, ends the search.
                return "";
            }
        }
        return "";
    }
}
