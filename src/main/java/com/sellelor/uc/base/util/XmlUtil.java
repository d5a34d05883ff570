/*
 * Parses an upgrade response in XML into a VersionInfo with a pull parser. parseUpgradeVersion
 * walks the events and remembers the name of the element it is inside. It passes each text event
 * inside that element to setValue, which matches the name case-insensitively against a fixed set
 * and converts the text to the field's type. Unknown elements are ignored and depth is not
 * considered, so a matching name at any level sets the field, and a later occurrence overwrites an
 * earlier one. Parser errors propagate to the caller, and null content fails when the StringReader
 * is built.
 */
package com.sellelor.uc.base.util;

import android.util.Xml;

import com.sellelor.uc.biz.settings.VersionInfo;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * 解析升级服务器返回的版本信息（XML，元素名同VersionInfo的字段名）
 */
public class XmlUtil {

    public static VersionInfo parseUpgradeVersion(String content) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(content));
        VersionInfo info = new VersionInfo();
        String tag = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (event == XmlPullParser.END_TAG) {
                // Clearing the name on every end tag means text that follows a closed element,
                // such as whitespace between siblings, is never assigned to it.
                tag = null;
            } else if (event == XmlPullParser.TEXT && tag != null) {
                // Text is trimmed first, so values with surrounding newlines or indentation still
                // convert.
                setValue(info, tag, parser.getText().trim());
            }
            event = parser.next();
        }
        return info;
    }

    private static void setValue(VersionInfo info, String tag, String value) {
        if ("versionCode".equalsIgnoreCase(tag)) {
            // Numeric fields pass 0 to StringUtil as the fallback value.
            info.versionCode = StringUtil.parseStringToInt(value, 0);
        } else if ("versionName".equalsIgnoreCase(tag)) {
            info.versionName = value;
        } else if ("appName".equalsIgnoreCase(tag)) {
            info.appName = value;
        } else if ("apkName".equalsIgnoreCase(tag)) {
            info.apkName = value;
        } else if ("packageName".equalsIgnoreCase(tag)) {
            info.packageName = value;
        } else if ("minSdkVersion".equalsIgnoreCase(tag)) {
            info.minSdkVersion = StringUtil.parseStringToInt(value, 0);
        } else if ("maxSdkVersion".equalsIgnoreCase(tag)) {
            info.maxSdkVersion = StringUtil.parseStringToInt(value, 0);
        } else if ("targetSdkVersion".equalsIgnoreCase(tag)) {
            info.targetSdkVersion = StringUtil.parseStringToInt(value, 0);
        } else if ("size".equalsIgnoreCase(tag)) {
            info.size = StringUtil.parseStringToLong(value, 0);
        } else if ("description".equalsIgnoreCase(tag)) {
            info.description = value;
        } else if ("url".equalsIgnoreCase(tag)) {
            info.url = value;
        } else if ("checkSum".equalsIgnoreCase(tag)) {
            info.checkSum = value;
        } else if ("timestamp".equalsIgnoreCase(tag)) {
            info.timestamp = StringUtil.parseStringToLong(value, 0);
        } else if ("isForceUpgrade".equalsIgnoreCase(tag)) {
            // Only "1" or "true" in any case mark a forced upgrade. Any other text, including
            // "yes", gives false.
            info.isForceUpgrade = "1".equals(value) || "true".equalsIgnoreCase(value);
        }
    }
}
