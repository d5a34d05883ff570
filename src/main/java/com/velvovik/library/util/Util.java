/*
 * Gathers static helpers for network checks, URLs and query strings, text checks and highlighting,
 * time formatting, zip archives and recursive deletion, bitmaps, byte conversion, package and
 * device lookups, and common intents. Several methods take the context from
 * CustomApplication.getInstance() instead of a parameter, so they need that instance to be set.
 * Most failures are logged through DebugFlag and come back as empty, null or false results. unzip
 * and zip are the exceptions and throw IOException to the caller.
 */
package com.velvovik.library.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.velvovik.library.CustomApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Util {

    /**
     * isContainSpecail rejects a name that contains any of these characters: backslash, slash,
     * colon, asterisk, question mark, double quote, angle brackets or pipe.
     */
    private static final String SPECIAL_CHARS = "\\/:*?\"<>|";
    /**
     * strEnDecodeXor uses this key whenever the caller passes a null or empty key.
     */
    private static final String XOR_DEFAULT_KEY = "gk_yunku";
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * Matches any code point in three ranges. The first two lie above the Basic Multilingual Plane
     * and are written as surrogate pairs. The third runs from U+2600 to U+27FF.
     */
    private static final Pattern EXPRESSION_PATTERN =
            Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]");

    // ---------------- 网络 ----------------

    public static boolean isNetworkAvailableEx() {
        Context context = CustomApplication.getInstance();
        // Gives false when the application instance is not set yet, instead of failing later.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Gives false when the ConnectivityManager is missing or there is no active network.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Gives true only for a connected Wi-Fi network. A connected mobile network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isHttpUrl(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static String getUrlFromHashMapParams(String baseUrl, HashMap<String, String> params) {
        StringBuilder sb = new StringBuilder(baseUrl);
        // The separator depends on whether the base already has a query. "a?x=1" gets "&k=v" and
        // "a" gets "?k=v". Keys go in as they are, while values are encoded with %20 for spaces,
        // and a null value becomes empty. Parameter order follows HashMap iteration.
        boolean first = !baseUrl.contains("?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(first ? "?" : "&");
            first = false;
            sb.append(entry.getKey()).append("=").append(URLEncoder.encodeUTF8(entry.getValue()));
        }
        return sb.toString();
    }

    public static Map<String, String> getQueryMap(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (TextUtils.isEmpty(query)) {
            return map;
        }
        // Example: "a=1&b&=c&a=2" gives a→"2" because later pairs overwrite earlier ones, and
        // b→"". "=c" is dropped because its '=' sits at index 0. Values are not percent-decoded.
        for (String param : query.split("&")) {
            int index = param.indexOf('=');
            if (index > 0) {
                map.put(param.substring(0, index), param.substring(index + 1));
            } else if (param.length() > 0) {
                map.put(param, "");
            }
        }
        return map;
    }

    // ---------------- 字符串 ----------------

    public static String strArrayToString(String[] array, String separator) {
        return TextUtils.join(separator, array);
    }

    public static String convert2MD532(String str) {
        try {
            // Returns "" when MD5 or UTF-8 is unavailable or str is null, after logging.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x pads every byte to two lowercase digits, so the result always has 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            DebugFlag.logException("Util", "convert2MD532:" + e.getMessage());
            return "";
        }
    }

    /**
     * 异或加解密，同一 key 调用两次即还原；key 为空时用默认 key
     */
    public static String strEnDecodeXor(String str, String key) {
        if (str == null) {
            return null;
        }
        if (TextUtils.isEmpty(key)) {
            key = XOR_DEFAULT_KEY;
        }
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each char is XORed with the key char at i % key.length(). With an 8-char key, index
            // 9 uses key char 1.
            chars[i] = (char) (chars[i] ^ key.charAt(i % key.length()));
        }
        return new String(chars);
    }

    public static boolean isContainSpecail(String str) {
        // A null string counts as having no special characters.
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (SPECIAL_CHARS.indexOf(str.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 名称全部由 "." 组成或以 "." 结尾时无效
     */
    public static boolean isInvalidName(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        String trim = str.trim();
        // "a." and "..." are invalid, and "a.b" is valid. Whitespace-only input such as "  " trims
        // to empty and counts as invalid, while "" was already answered false above.
        return trim.endsWith(".") || trim.replace(".", "").length() == 0;
    }

    public static boolean isContainExpression(CharSequence str) {
        // Uses find(), so one matching character anywhere in the text is enough.
        return str != null && EXPRESSION_PATTERN.matcher(str).find();
    }

    public static boolean isValidLibName(String str) {
        // Null passes both checks, so isValidLibName(null) returns true.
        return !isContainSpecail(str) && !isContainExpression(str);
    }

    public static boolean isEmail(String str) {
        // Uses matches(), so the whole string must fit the pattern.
        return !TextUtils.isEmpty(str) && EMAIL_PATTERN.matcher(str).matches();
    }

    public static String getTrimDirName(String name) {
        if (name == null) {
            return "";
        }
        String trim = name.trim();
        // Trailing dots and spaces are stripped in turn. "abc . ." becomes "abc . ", then "abc .",
        // then "abc".
        while (trim.endsWith(".")) {
            trim = trim.substring(0, trim.length() - 1).trim();
        }
        return trim;
    }

    public static String getParentPath(String fullPath) {
        if (TextUtils.isEmpty(fullPath)) {
            return "";
        }
        // One trailing slash is dropped, so "/a/b/" and "/a/b" both give "/a". A top-level "/a"
        // gives "" because its slash sits at index 0, and "a" gives "".
        String path = fullPath.endsWith("/") ? fullPath.substring(0, fullPath.length() - 1) : fullPath;
        int index = path.lastIndexOf('/');
        return index > 0 ? path.substring(0, index) : "";
    }

    public static String getNameFromPath(String fullPath) {
        if (TextUtils.isEmpty(fullPath)) {
            return "";
        }
        String path = fullPath.endsWith("/") ? fullPath.substring(0, fullPath.length() - 1) : fullPath;
        // "/a/b/" gives "b", and a path without a slash is returned whole.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getKeyResMapString(Context context, ArrayList<String> keys, HashMap<String, Integer> map) {
        StringBuilder sb = new StringBuilder();
        if (keys != null) {
            for (String key : keys) {
                // Keys missing from the map are skipped. The others are joined with the "、"
                // separator, and a null key list gives "".
                Integer res = map.get(key);
                if (res == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("、");
                }
                sb.append(context.getString(res));
            }
        }
        return sb.toString();
    }

    public static SpannableStringBuilder getSpecifyString(String str, int color, int style, int start, int end) {
        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        // Spans are added only when 0 <= start < end <= length. Out-of-range bounds return the
        // text unstyled. style is passed to StyleSpan as a typeface style constant.
        if (start >= 0 && end <= str.length() && start < end) {
            builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * 整段用 normalColorRes，关键字（不区分大小写）用 highlightColorRes
     */
    public static SpannableStringBuilder getHighlightString(Context context, String content, String keyWord,
                                                            int normalColorRes, int highlightColorRes) {
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        // The normal color covers the whole text first, and highlight spans are added after it
        // over each match.
        builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(normalColorRes)), 0,
                content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!TextUtils.isEmpty(keyWord)) {
            // Both strings are lowercased in the default locale, and match indices found in the
            // lowercased copy are used on the original. Searching resumes after each match, so
            // matches never overlap: "aaa" with key "aa" highlights only index 0.
            String lower = content.toLowerCase(Locale.getDefault());
            String key = keyWord.toLowerCase(Locale.getDefault());
            int index = lower.indexOf(key);
            while (index >= 0) {
                builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(highlightColorRes)),
                        index, index + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = lower.indexOf(key, index + key.length());
            }
        }
        return builder;
    }

    // ---------------- 时间 ----------------

    /**
     * @return 当前 unix 时间（秒）
     */
    public static long getUnixDateline() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * @param dateline unix 时间（秒）
     */
    public static String formateTime(long dateline) {
        // dateline is in seconds and becomes milliseconds for Date. It is formatted in the
        // device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(dateline * 1000));
    }

    /**
     * @param millis 毫秒
     */
    public static String formateTime(long millis, String format, Context context) {
        // millis is used as given, and format is a SimpleDateFormat pattern.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * 会话时间：今天显示时分，今年显示月日，否则显示年月日
     */
    public static String getChatTimeFormat(long millis, Context context) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        String format;
        // The year is compared first, so the same calendar day one year earlier still shows
        // "yyyy-MM-dd". The day of year is compared only within the same year.
        if (now.get(Calendar.YEAR) != time.get(Calendar.YEAR)) {
            format = "yyyy-MM-dd";
        } else if (now.get(Calendar.DAY_OF_YEAR) != time.get(Calendar.DAY_OF_YEAR)) {
            format = "MM-dd HH:mm";
        } else {
            format = "HH:mm";
        }
        return new SimpleDateFormat(format, Locale.getDefault()).format(time.getTime());
    }

    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    // ---------------- 文件 ----------------

    public static void deleteFile(String path) {
        // Null or empty paths do nothing.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        deleteFile(new File(path));
    }

    private static void deleteFile(File file) {
        // Children are deleted before the directory itself, since File.delete fails on a non-empty
        // directory. listFiles can return null, in which case only the delete below is tried.
        // Results of delete are ignored.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        file.delete();
    }

    public static String getRealPathFromURI(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = null;
        try {
            cursor = CustomApplication.getInstance().getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            DebugFlag.logException("Util", "getRealPathFromURI:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    public static InputStream getSysInputStream(Context context, Uri uri) {
        try {
            // Returns null when the resolver cannot open the URI.
            return context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            DebugFlag.logException("Util", "getSysInputStream:" + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the whole asset into memory and decodes it with the given encoding. An unsupported
     * encoding is also an IOException, so it also yields "".
     */
    public static String getStringFromAssert(Context context, String path, String encoding) {
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toString(encoding);
        } catch (IOException e) {
            DebugFlag.logException("Util", "getStringFromAssert:" + e.getMessage());
            return "";
        } finally {
            closeQuietly(is);
        }
    }

    public static void unzip(String zipFile, String targetDir) throws IOException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[4096];
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(targetDir, entry.getName());
                // A separator is appended to both paths before comparing, so "/t/dir2" is not
                // taken as inside "/t/dir". Entries that resolve outside targetDir, such as
                // "../x", are skipped.
                if (!(file.getCanonicalPath() + File.separator).startsWith(new File(targetDir).getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent directories are created here because an archive may list a file without a
                // separate entry for its directory.
                file.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(file);
                try {
                    int len;
                    // read returns -1 at the end of the current entry, so this loop copies only
                    // that entry.
                    while ((len = zis.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            zis.close();
        }
    }

    public static void zip(String[] srcPaths, String zipFile) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (String src : srcPaths) {
                File file = new File(src);
                // Source paths that do not exist are skipped. Each top-level source is stored
                // under its own file name.
                if (file.exists()) {
                    zipEntry(zos, file, file.getName());
                }
            }
        } finally {
            zos.close();
        }
    }

    private static void zipEntry(ZipOutputStream zos, File file, String name) throws IOException {
        if (file.isDirectory()) {
            // A trailing "/" marks a directory entry in a zip. Children are named by their
            // relative path, such as "docs/a/b.txt".
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    zipEntry(zos, child, name + "/" + child.getName());
                }
            }
            return;
        }
        // Each file entry is opened, written in full, then closed before the next entry starts.
        zos.putNextEntry(new ZipEntry(name));
        InputStream is = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                zos.write(buffer, 0, len);
            }
        } finally {
            is.close();
        }
        zos.closeEntry();
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---------------- 图片 ----------------

    public static Bitmap decodeSampledBitmapFromFile(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sample = 1;
        int max = Math.max(options.outWidth, options.outHeight);
        // The sample size doubles until the longer side divided by it is at most 1280. For a 3000
        // px side: 1, then 2 (1500 is still too big), then 4 (750), so it ends at 4.
        while (max / sample > 1280) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static void bitmapToFile(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            File file = new File(path);
            // Parent directories are created first. The file is always JPEG at quality 80,
            // whatever extension the path has.
            file.getParentFile().mkdirs();
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (IOException e) {
            DebugFlag.logException("Util", "bitmapToFile:" + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * @param square true 时为圆角矩形，否则为圆形
     */
    public static Bitmap makeRoundBitmap(Bitmap bitmap, Context context, boolean square) {
        // The output is a square as wide as the shorter side. The shader is anchored at the
        // origin, so a non-square source is cropped to its top-left square.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        RectF rect = new RectF(0, 0, size, size);
        // The rounded square uses a 4dp corner radius. The circle uses half the side.
        float radius = square ? dip2px(context, 4) : size / 2f;
        canvas.drawRoundRect(rect, radius, radius, paint);
        return output;
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel. At density 1.5, 3dp gives 4.5 + 0.5 = 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    // ---------------- 字节 ----------------

    public static byte[] longToByteArray(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Big-endian, with the most significant byte first. The value 1 becomes seven zero
            // bytes followed by 1.
            bytes[i] = (byte) (value >>> (56 - i * 8));
        }
        return bytes;
    }

    public static byte[] intToByteArray(int value) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Big-endian, so 0x01020304 becomes {1, 2, 3, 4}.
            bytes[i] = (byte) (value >>> (24 - i * 8));
        }
        return bytes;
    }

    // ---------------- 设备 / 应用 ----------------

    /**
     * 20 位设备标识；缓存密钥（YKUtil.generateCachePwd，共 40 字节）由它、帐号 id（4 字节）与 16 字节种子拼成
     */
    public static String deviceUniqueId() {
        Context context = CustomApplication.getInstance();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            // Without an ANDROID_ID, the package name is used, so every such device gets the same
            // value.
            androidId = context.getPackageName();
        }
        try {
            // nameUUIDFromBytes is deterministic and MD5-based, so the same input always gives the
            // same id. Removing the dashes leaves 32 hex digits, and the first 20 are kept.
            return UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8")).toString().replace("-", "").substring(0, 20);
        } catch (UnsupportedEncodingException e) {
            return androidId;
        }
    }

    public static String getVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns "" when the package cannot be found.
            return "";
        }
    }

    public static Drawable getAppIconFromPackageName(String packageName) {
        PackageManager pm = CustomApplication.getInstance().getPackageManager();
        try {
            return pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null for packages that are not installed.
            return null;
        }
    }

    public static String getAppNameFromPackageName(String packageName) {
        PackageManager pm = CustomApplication.getInstance().getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to the package name itself when the package is not installed.
            return packageName;
        }
    }

    public static boolean checkPermission(Activity activity, String[] permissions, int requestCode) {
        ArrayList<String> need = new ArrayList<String>();
        for (String permission : permissions) {
            // Only permissions not yet granted are requested. A false return means the answer
            // arrives later in the activity's permission-result callback with requestCode.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                need.add(permission);
            }
        }
        if (need.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, need.toArray(new String[need.size()]), requestCode);
        return false;
    }

    // ---------------- 界面 ----------------

    public static void hideSoftKeyBoard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Does nothing when no view in the activity has focus.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyBoard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void showSoftKeyBoard(Context context, EditText editText) {
        // Focus is requested first so the input method has a view to attach to. SHOW_IMPLICIT is
        // only a request, so the keyboard may still stay hidden.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void startActivity(Context context, Class<?> cls) {
        context.startActivity(new Intent(context, cls));
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static void invokeWebBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the browser.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void sendCall(Context context, String phone) {
        // ACTION_DIAL opens the dialer with the number filled in. It does not place the call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static void sendSmsWithNumber(Context context, String phone) {
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone)));
    }

    public static void sendEmail(Context context, String email, String subject, String content) {
        // The mailto: URI sets the recipient, and the subject and body go in as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        context.startActivity(intent);
    }
}
