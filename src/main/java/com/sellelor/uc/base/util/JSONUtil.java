/*
 * Converts between JSON text and Java values in both directions. Serialization runs through
 * toJson, which dispatches on the runtime type and recurses through map2Json, collection2Json and
 * array2Json, building the text by hand with string2Json doing the escaping. Parsing goes through
 * the instrumented JSONObject initializer, with helpers that read a single key, return a whole
 * object or map, or copy fields by reflection in javaToJson and jsonToJava. Every method is static
 * and no state is kept beyond the log tag. The parsing helpers catch their JSON failures and log
 * or print them, returning null, zero or an empty string instead of throwing.
 */
package com.sellelor.uc.base.util;

import android.text.TextUtils;

import com.sellelor.uc.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class JSONUtil {

    private static final String TAG = "JSONUtil";

    /**
     * 将一个Map转换为json字符串。 1、Map的key只能为String类型
     *
     * @param map
     * @return
     */
    public static String map2Json(Map<String, Object> map) {
        String retValue;
        // An empty map yields "{}" at once; the loop below needs at least one entry so that there
        // is a trailing comma to overwrite.
        if (map.isEmpty()) {
            retValue = "{}";
        } else {
            // estimate 16 chars per entry as initial capacity,
            // to prevent to expand the stringBuilder
            StringBuilder jsonStr = new StringBuilder(map.size() << 4);
            jsonStr.append('{');
            // insert all key/vales of the map into the output json
            Set<String> keySet = map.keySet();
            // Keys are written between quotes as given, in the map's iteration order, and each
            // value goes through toJson, so nested HashMaps, collections and arrays recurse.
            // Example: {a=1, b=true} builds {"a":1,"b":true, and the step below turns the final
            // comma into the brace, giving {"a":1,"b":true}.
            for (String key : keySet) {
                Object value = map.get(key);
                jsonStr.append('"').append(key).append('"').append(':').append(toJson(value)).append(',');
            }
            // Change the last ',' char to '}', to finish the json object.
            jsonStr.setCharAt((jsonStr.length() - 1), '}');
            retValue = jsonStr.toString();
        }
        return retValue;
    }

    public static Map<String, Object> json2Map(final String jsonString) {
        Map<String, Object> map = null;
        try {
            // Text that does not parse throws JSONException and the catch returns null, while
            // valid text "{}" gives an empty map, so callers can tell the two cases apart.
            JSONObject jsonObject = NBSJSONObjectInstrumentation.init(jsonString);
            Iterator<String> keyIter = jsonObject.keys();
            map = new HashMap<String, Object>();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                if (VerifyUtil.isNotNull(key)) {
                    // Values keep their org.json types: nested objects stay JSONObject, arrays
                    // stay JSONArray, and a JSON null arrives as JSONObject.NULL rather than Java
                    // null, so it is kept in the map.
                    Object value = jsonObject.get(key);
                    if (value != null) {
                        map.put(key, value);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            map = null;
        }
        return map;
    }

    public static JSONObject json2Object(String jsonString) {
        JSONObject jsJsonObject = null;
        try {
            // Returns null when the text does not parse; the exception is only printed.
            jsJsonObject = NBSJSONObjectInstrumentation.init(jsonString);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsJsonObject;
    }

    /**
     * 将一个对象转换为Json string
     *
     * @param data
     * @return
     */
    public static String toJson(Object data) {
        String retValue;
        if (data == null) {
            retValue = "null";
        } else if (data instanceof String) {
            retValue = string2Json((String) data);
        } else if (data instanceof Boolean) {
            retValue = boolean2Json((Boolean) data);
        } else if (data instanceof Number) {
            retValue = number2Json((Number) data);
        } else if (data instanceof HashMap) {
            retValue = map2Json((HashMap<String, Object>) data);
        } else if (data instanceof Collection) {
            retValue = collection2Json((Collection<Object>) data);
        } else if (data instanceof Object[]) {
            retValue = array2Json((Object[]) data);
        } else {
            throw new RuntimeException("不支持的类型: " + data.getClass().getName());
        }
        return retValue;
    }

    static String number2Json(Number data) {
        return data.toString();
    }

    static String boolean2Json(Boolean data) {
        return data.toString();
    }

    static String collection2Json(Collection<Object> data) {
        // Copying to an Object[] reuses array2Json, so elements appear in the collection's
        // iteration order, and an empty collection yields "[]".
        Object[] arrObj = data.toArray();
        return JSONUtil.toJson(arrObj);
    }

    /**
     * Quotes, backslashes and control characters are escaped, other characters are copied one for
     * one between double quotes. A null argument throws at data.length().
     */
    public static String string2Json(String data) {
        StringBuilder sb = new StringBuilder(data.length() + 20);
        sb.append('"');
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append("\\u00").append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 0xF, 16));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    static String array2Json(Object[] data) {
        String retValue;
        // Same trailing-comma scheme as map2Json: every element is followed by a comma and the
        // last one becomes ']', so {1, "x", null} gives [1,"x",null]. The empty case comes first
        // because there would be no comma to replace.
        if (data.length == 0) {
            retValue = "[]";
        } else {
            StringBuilder jsonStr = new StringBuilder(data.length << 4);
            jsonStr.append('[');

            for (Object obj : data) {
                jsonStr.append(toJson(obj));
                jsonStr.append(',');
            }

            jsonStr.setCharAt(jsonStr.length() - 1, ']');
            retValue = jsonStr.toString();
        }
        return retValue;
    }

    /**
     * 此方法值true转成1，false转成0
     *
     * @param boolea
     */
    public static String boolean2String(boolean boolea) {
        String string = "0";
        if (boolea) {
            string = "1";
        }
        return string;
    }

    /**
     * true---1,false---0
     *
     * @param boolea
     * @return
     */
    public static int boolean2int(boolean boolea) {
        int m = 0;
        if (boolea) {
            m = 1;
        }
        return m;
    }

    /**
     * 将0,非0 整型转化成 true--非0,false--0
     *
     * @param m
     * @return
     */
    public static boolean int2boolean(int m) {
        return m != 0;
    }

    /**
     * 判断是否为数字
     *
     * @param str
     * @return
     */
    public static boolean isNumeric(String str) {
        // Character.isDigit accepts any Unicode decimal digit, while signs, points and spaces
        // fail, so "-1" and "1.5" return false. An empty string returns true because the loop
        // never runs, and null throws.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static Integer getInteger(JSONObject json, String name) {
        // Returns null rather than 0 when json is null or getInt throws for a missing key or a
        // value that cannot be read as an int, so absence stays visible to the caller.
        Integer val = null;
        if (null != json) {
            try {
                val = json.getInt(name);
            } catch (JSONException e) {
                LogUtil.e(TAG, "name: " + name + "jsonErr: " + e);
            }
        }
        return val;
    }

    /**
     * 从Json数据里解析key的value值
     *
     * @param jsonData 包含key-value的字符串(json数据)
     * @param key      需解析的关键字key
     * @return key对应的value值
     */
    public static String getValueByKey(String jsonData, String key) {
        String value = null;
        if (!TextUtils.isEmpty(jsonData) && !TextUtils.isEmpty(key)) {
            try {
                JSONObject jsonObject = NBSJSONObjectInstrumentation.init(jsonData);
                // optString gives "" for a missing key and turns non-string values into text, such
                // as 5 into "5"; so the result is null only for empty inputs or unparsable text.
                value = jsonObject.optString(key);
            } catch (JSONException e) {
                LogUtil.e(TAG, "getValueByKey->failed, key =%s, value = %s, errorMsg:%s", key, jsonData, e.getMessage());
            }
        }
        return value;
    }

    public static int getIntValueByKey(String jsonData, String key) {
        // Zero is returned for empty inputs, parse failures and missing keys alike, so callers
        // cannot tell these from a stored 0.
        int value = 0;
        if (!TextUtils.isEmpty(jsonData) && !TextUtils.isEmpty(key)) {
            try {
                JSONObject jsonObject = NBSJSONObjectInstrumentation.init(jsonData);
                value = jsonObject.optInt(key);
            } catch (JSONException e) {
                LogUtil.e(TAG, "getValueByKey->failed, key =%s, value = %s, errorMsg:%s", key, jsonData, e.getMessage());
            }
        }
        return value;
    }

    public static long getLongValueByKey(String jsonData, String key) {
        // Same rules as getIntValueByKey, with a long result and a default of 0.
        long value = 0;
        if (!TextUtils.isEmpty(jsonData) && !TextUtils.isEmpty(key)) {
            try {
                JSONObject jsonObject = NBSJSONObjectInstrumentation.init(jsonData);
                value = jsonObject.optLong(key);
            } catch (JSONException e) {
                LogUtil.e(TAG, "getValueByKey->failed, key =%s, value = %s, errorMsg:%s", key, jsonData, e.getMessage());
            }
        }
        return value;
    }

    /**
     * obj对象的所有非静态域转成json字符串
     *
     * @param obj java对象
     * @return json字符串
     */
    public static String javaToJson(Object obj) {
        // A null object yields "" rather than "null" or "{}".
        if (null == obj) {
            return "";
        }

        JSONObject retJson = new JSONObject();
        try {
            // getDeclaredFields covers only fields declared by the runtime class itself, so
            // inherited fields are not written.
            Field[] fields = obj.getClass().getDeclaredFields();
            for (Field field : fields) {
                // setAccessible lets private fields be read; static fields are then dropped by
                // searching the modifier text for "static".
                field.setAccessible(true);
                String fieldModifier = Modifier.toString(field.getModifiers());
                if (!fieldModifier.contains("static")) {
                    // Values are stored as they are, and JSONObject.put removes the key when the
                    // value is null, so null fields are absent from the output.
                    retJson.put(field.getName(), field.get(obj));
                }
            }
        } catch (Exception e) {
            // Any failure in reflection or put discards the partly built object and returns "".
            LogUtil.e(TAG, "objectToJson->exception: %s", e.getMessage());
            return "";
        }
        return JSONObject.class.isInstance(retJson) ? NBSJSONObjectInstrumentation.toString(retJson) : retJson.toString();
    }

    /**
     * json字符串转成java对象
     *
     * @param jsonStr json字符串
     * @param clz     java类对象
     * @return java对象
     */
    public static Object jsonToJava(String jsonStr, Class clz) {
        if (null == jsonStr || null == clz) {
            LogUtil.w(TAG, "jsonToJava->invalid param, json = %s, clz = %s", jsonStr, clz);
            return null;
        }

        Object object = null;
        try {
            JSONObject jsonObj = NBSJSONObjectInstrumentation.init(jsonStr);
            // newInstance needs an accessible no-argument constructor; without one the exception
            // reaches the catch and the result is null.
            object = clz.newInstance();
            Field[] fields = clz.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Class type = field.getType();
                String fieldModifier = Modifier.toString(field.getModifiers());
                // Static and final fields keep whatever the constructor set; the test reads the
                // modifier text, so "private static final" matches both words.
                if (fieldModifier.contains("static") || fieldModifier.contains("final")) {
                    continue;
                }

                // Each primitive field takes the opt value for its name, so a missing key gives
                // the opt default: 0 for the integer types and char, false for boolean, NaN for
                // float and double.
                if (type == int.class) {
                    field.setInt(object, jsonObj.optInt(field.getName()));
                } else if (type == float.class) {
                    field.setFloat(object, (float) jsonObj.optDouble(field.getName()));
                } else if (type == short.class) {
                    // short, char and byte are narrowed by a cast: 300 read into a byte becomes
                    // 44, and 65 read into a char becomes 'A'.
                    field.setShort(object, (short) jsonObj.optInt(field.getName()));
                } else if (type == long.class) {
                    field.setLong(object, jsonObj.optLong(field.getName()));
                } else if (type == char.class) {
                    field.setChar(object, (char) jsonObj.optInt(field.getName()));
                } else if (type == byte.class) {
                    field.setByte(object, (byte) jsonObj.optInt(field.getName()));
                } else if (type == boolean.class) {
                    field.setBoolean(object, jsonObj.optBoolean(field.getName()));
                } else if (type == double.class) {
                    field.setDouble(object, jsonObj.optDouble(field.getName()));
                } else {
                    // The raw JSON value is assigned. Any type mismatch throws and turns the whole
                    // result into null.
                    field.set(object, jsonObj.opt(field.getName()));
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "jsonToJava->exception: %s", e.getMessage());
            object = null;
        }

        return object;
    }

    /**
     * 将int数组转化为JSONArray
     *
     * @param intArray
     * @return
     */
    public static JSONArray intArrayToJSONArray(int[] intArray) {
        // Returns null, not an empty JSONArray, for a null or empty array; otherwise the values
        // keep their order.
        if (null != intArray && intArray.length > 0) {
            JSONArray intJSONArray = new JSONArray();
            for (int i : intArray) {
                intJSONArray.put(i);
            }
            return intJSONArray;
        }
        return null;
    }
}
