/*
 * Holds two process-wide Jackson ObjectMappers, one for writing and one for reading, and wraps
 * them so that a failure is logged and returns null instead of throwing. The static block
 * configures the write mapper once when the class loads, before any call can use it. The nested
 * serializer classes let fields be mapped as 0/1 booleans or as URL-decoded strings.
 */
package com.sellelor.tasksdk.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.StrUtil;

import java.io.IOException;

@SuppressWarnings({"unused", "ConstantConditions", "WeakerAccess", "unchecked"})
public class JacksonUtil {
    private static final String TAG = JacksonUtil.class.getSimpleName();

    private static ObjectMapper JSON_SERIALIZE_MAPPER = new ObjectMapper();
    private static ObjectMapper JSON_DESERIALIZE_MAPPER = new ObjectMapper();

    static {
        JSON_SERIALIZE_MAPPER.getSerializationConfig();

        // Writes BigDecimal values in plain notation, so 1E+3 comes out as 1000 instead of in
        // scientific form.
        JSON_SERIALIZE_MAPPER.configure(SerializationFeature.WRITE_BIGDECIMAL_AS_PLAIN, true);
    }

    public static class NumericBooleanSerializer extends JsonSerializer<Boolean> {
        @Override
        public void serialize(Boolean bool, JsonGenerator generator, SerializerProvider provider) throws IOException, JsonProcessingException {
            generator.writeNumber(bool ? 1 : 0);
        }
    }

    public static class NumericBooleanDeserializer extends JsonDeserializer<Boolean> {
        @Override
        public Boolean deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException {
            // Any text other than exactly "0" reads as true. "1", "2" and even "false" all give
            // true.
            return !"0".equals(parser.getText());
        }
    }

    public static class StringUrlDecodeDeserializer extends JsonDeserializer<String> {

        @Override
        public String deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
            // Each string value is passed through StrUtil.urlDecode before it reaches the field,
            // so "a%20b" becomes "a b".
            return StrUtil.urlDecode(jsonParser.getText());
        }
    }

    public static ObjectMapper getJsonSerializeMapper() {
        return JSON_SERIALIZE_MAPPER;
    }

    public static ObjectMapper getJsonDeserializeMapper() {
        return JSON_DESERIALIZE_MAPPER;
    }

    // Returns null when readValue throws IOException, for malformed JSON or a shape that does not
    // fit clz, so callers must check for null.
    public static <T> T deserialize(String data, Class<T> clz) {
        ObjectMapper mapper = getJsonDeserializeMapper();
        T o = null;
        try {
            o = mapper.readValue(data, clz);
        } catch (IOException e) {
            LogUtil.e(TAG, "json deserialize exception: %s, json: %s", e.getMessage(), data);
        }

        return o;
    }

    // Returns null when writing fails, after logging the error and the object's toString.
    public static <T> String serialize(T t) {
        ObjectMapper mapper = getJsonSerializeMapper();
        String s = null;
        try {
            s = mapper.writeValueAsString(t);
        } catch (JsonProcessingException e) {
            LogUtil.e(TAG, "json deserialize exception: %s, data: %s", e.getMessage(), String.valueOf(t));
        }

        return s;
    }
}
