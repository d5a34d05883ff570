/*
 * Searches the device contacts provider for phone rows whose display name or number contains a
 * keyword, then turns those rows into BeanContact objects. searchKeyWord returns an empty list
 * when there is no app context, when the keyword is null, or when the query throws
 * SecurityException. localToBeanContact then strips spaces and hyphens from each number. The
 * singleton holds no state between calls.
 */
package com.cydelix.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.cydelix.TangSdkApp;
import com.cydelix.db.bean.BeanContact;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机通讯录（需要读取联系人权限，没有权限时查不到）
 */
public class DaoContactLocal {
    private static DaoContactLocal instance;

    public static synchronized DaoContactLocal getInstance() {
        if (instance == null) {
            instance = new DaoContactLocal();
        }
        return instance;
    }

    /**
     * 通讯录中的一条电话记录
     */
    public static class LocalContact {
        public final String name;
        public final String number;

        LocalContact(String name, String number) {
            this.name = name;
            this.number = number;
        }
    }

    /**
     * 姓名或号码包含关键字的记录
     */
    public List<LocalContact> searchKeyWord(String keyword) {
        List<LocalContact> result = new ArrayList<>();
        Context context = TangSdkApp.getAppContext();
        if (context == null || keyword == null) {
            return result;
        }
        // Percent signs on both sides let LIKE match the keyword anywhere. For example, "13"
        // becomes "%13%", which matches a number such as "0139" or a name containing "13". The
        // same pattern is bound to both placeholders.
        String like = "%" + keyword + "%";
        Cursor cursor = null;
        try {
            // The projection order fixes the column indexes read below: 0 is the display name and
            // 1 is the number. Rows come back sorted by display name.
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?",
                    new String[]{like, like}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            // query can return null, and the loop treats that as no rows.
            while (cursor != null && cursor.moveToNext()) {
                result.add(new LocalContact(cursor.getString(0), cursor.getString(1)));
            }
        } catch (SecurityException e) {
            // 没有读取联系人权限
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 号码去掉空格和横线
     */
    public List<BeanContact> localToBeanContact(List<LocalContact> locals) {
        List<BeanContact> contacts = new ArrayList<>();
        for (LocalContact local : locals) {
            // For example, "138-0013 8000" becomes "13800138000". A null number becomes an empty
            // string, while a null name is passed through unchanged.
            String number = local.number != null ? local.number.replace(" ", "").replace("-", "") : "";
            contacts.add(new BeanContact(local.name, number));
        }
        return contacts;
    }
}
