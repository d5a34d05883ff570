/*
 * Reads the device address book through ContactsContract and builds PhoneContacter records keyed
 * by raw contact id. It keeps them in one sorted in-memory list, held by a lazily created
 * singleton. getMobileContacterList fills that list, either as a full reload or as an incremental
 * pass that uses lastTimestamp to fetch only changed phone and email rows plus deleted contact
 * ids, which it then merges. The lookups by number or by raw id query the provider directly and
 * then call getDetailFromPhoneContacter to add every number and the company. The two searches
 * filter the cached list by name or number substring. The public methods that read contacts or
 * launch contact screens first check UCPermission.checkContacts and return null, an empty result
 * or nothing when it fails.
 */
package com.sellelor.uc.biz.contact;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.database.CursorWindow;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.UCPermission;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

@NBSInstrumented

public class PhoneBookMgr {
    /**
     * Besides tagging log lines, this string is the monitor that getSyncFlag and setSyncFlag lock
     * on.
     */
    private static String TAG = "PhoneBookMgr";

    public static final String ACTION_PHONEDATA_UPDATE = "com.sellelor.uc.action.phonedata_updated";
    public static final String EXTRAS_PHONE_DATALIST = "extra_phone_datalist";

    public static final int DATA_UNLOADED = 0; // 数据未加载
    public static final int DATA_LOADING = 1; // 数据加载中
    public static final int DATA_LOADED = 2; // 数据已加载

    /**
     * Every caller shares this one list: getCachePhoneList and ReturnMessage.body hand out the
     * list itself. It is changed in place by clear, addAll, merge and sort, so earlier references
     * always see the current contents.
     */
    private List<PhoneContacter> dataList; // 本地号码簿列表
    /**
     * Holds one of DATA_UNLOADED, DATA_LOADING or DATA_LOADED. Within this class only clearCache
     * writes it, resetting it to DATA_UNLOADED, while searchPhoneDataFromLocal reads it to decide
     * whether to reload.
     */
    private int syncFlag = 0;
    /**
     * Wall-clock millis at which the last successful contact query started. Incremental loads use
     * it as the lower bound for both update and deletion timestamps. A value of 0 means every
     * contact counts as changed.
     */
    private long lastTimestamp = 0l;


    private PhoneBookMgr() {
        dataList = new ArrayList<>();
    }

    public static PhoneBookMgr getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization guarantees that exactly one PhoneBookMgr is created.
     */
    private static class InstanceHolder {
        private static PhoneBookMgr instance = new PhoneBookMgr();
    }

    /**
     * Replaces the contents in place rather than swapping the list, so references handed out
     * earlier see the new data. It sorts by PhoneContacter's natural order and then announces the
     * change with ACTION_PHONEDATA_UPDATE.
     */
    private void setCachePhoneList(List<PhoneContacter> contacterList) {
        dataList.clear();
        dataList.addAll(contacterList);
        Collections.sort(dataList);
        sendDataUpdateBroadcast();
    }

    public List<PhoneContacter> getCachePhoneList() {
        return dataList;
    }

    public int getSyncFlag() {
        synchronized (TAG) {
            return syncFlag;
        }
    }

    public void setSyncFlag(int syncFlag) {
        synchronized (TAG) {
            this.syncFlag = syncFlag;
        }
    }

    private void sendDataUpdateBroadcast() {
        Intent dataIntent = new Intent(ACTION_PHONEDATA_UPDATE);
        BroadcastUtil.sendBroadcast(dataIntent);
    }

    /**
     * 添加联系人统一接口
     *
     */
    public static void addContacterIntent(Context context, String name, String number) {
        addContacterIntent(context, name, number, false, 0);
    }

    /**
     * Does nothing at all when the contacts permission check fails. Name and number are prefilled
     * on the system's new-contact screen.
     */
    public static void addContacterIntent(Context mContext, String name, String number, boolean requestResult, int reqCode) {
        if (UCPermission.checkContacts()) {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            // Intent.setType replaces any type set before it, so the intent carries only the last
            // type set below.
            intent.setType("vnd.android.cursor.dir/person");
            intent.setType("vnd.android.cursor.dir/contact");
            intent.setType("vnd.android.cursor.dir/raw_contact");
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            // A result comes back only when one was requested and the context is an Activity.
            // Otherwise the screen is started with plain startActivity and the request code is
            // ignored.
            if (requestResult && mContext instanceof Activity) {
                ((Activity) mContext).startActivityForResult(intent, reqCode);
            } else {
                mContext.startActivity(intent);
            }
        }
    }

    public static void addExistContacterIntent(Context context, String number) {
        addExistContacterIntent(context, number, false, 0);
    }

    public static void addExistContacterIntent(Context mContext, String number, boolean requestResult, int reqCode) {
        if (UCPermission.checkContacts()) {
            // ACTION_INSERT_OR_EDIT lets the user pick an existing contact to receive the number,
            // or create a new one.
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType("vnd.android.cursor.item/contact");
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            if (requestResult && mContext instanceof Activity) {
                ((Activity) mContext).startActivityForResult(intent, reqCode);
            } else {
                mContext.startActivity(intent);
            }
        }
    }


    /**
     * 获取本地联系人列表
     *
     */
    public synchronized ReturnMessage getMobileContacterList(boolean bIncremental) {
        LogUtil.i(TAG, "getMobileContacterList - > is incremental update: " + bIncremental);
        ReturnMessage rm;
        // Without permission it returns a default ReturnMessage and leaves the cache and
        // lastTimestamp untouched.
        if (!UCPermission.checkContacts()) {
            rm = new ReturnMessage();
            return rm;
        }
        // errorCode starts at -1 and ends as -3 when a query fails or 0 on success.
        rm = new ReturnMessage(-1);
        // The time is taken before any query runs, so a contact edited while the queries are in
        // progress still falls after the next incremental lower bound instead of being missed.
        long queryTime = System.currentTimeMillis();
        // 查询语句
        String selection = null;
        String[] selectionArgs = null;
        List<String> deleteContacterIds = new ArrayList<>();

        // Deleted contacts leave no phone rows behind, so in incremental mode deletions come from
        // a separate DeletedContacts query bounded by the same lastTimestamp.
        if (bIncremental) {
            LogUtil.i(TAG, "lastTimestamp = " + lastTimestamp);
            selection = ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?";
            selectionArgs = new String[]{String.valueOf(lastTimestamp)};
            deleteContacterIds = queryDeleteSinceTimeStamp();
        }
        final String[] projections = {ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, // id
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, // 姓名
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER, // 是否有号码
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID, // 头像id
                ContactsContract.CommonDataKinds.Phone.NUMBER, // 号码
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID};// contact id
        // Builds a map from contact _ID to display name. It is used only to name contacts that are
        // found through an email row and have no phone row.
        Cursor cc = MyApplication.getInstance()
                .getContentResolver()
                .query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null,
                        null, ContactsContract.Contacts._ID + " DESC");
        Map<String, String> all = new HashMap<>();
        if (cc != null) {
            while (cc.moveToNext()) {
                all.put(cc.getString(0), cc.getString(1));
            } // end while
            cc.close();
        }

        // Returns one row per phone number, filtered by update time in incremental mode. The
        // SORT_KEY_PRIMARY order is lost in the HashMap below, and the final order comes from
        // Collections.sort when the list is cached.
        Cursor cursor = MyApplication.getInstance()
                .getContentResolver()
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projections, selection, selectionArgs,
                        ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
        if (cursor == null) {
            rm.errorCode = -3; // 查询数据库异常
        } else {
            // Column indexes 0 to 5 below follow the order of projections.
            HashMap<String, PhoneContacter> contacterMap = new HashMap<String, PhoneContacter>(cursor.getCount());

            // A contact with two numbers produces two rows with the same raw id. The first row
            // creates the item and later rows only append their number.
            while (cursor.moveToNext()) {
                String contacterID = cursor.getString(0); // 联系人id
                if (StringUtil.isEmpty(contacterID)) {
                    LogUtil.i(TAG, "contacterID is null");
                    continue;
                }
                PhoneContacter item = contacterMap.get(contacterID);
                if (item == null) {
                    item = new PhoneContacter();
                    item.setPhoneRawId(contacterID);
                    item.setContactId(cursor.getString(5));
                    item.setDisplayName(cursor.getString(1));
                    // 中文转拼音
                    item.setPinyin(StringUtil.chinese2py(item.getDisplayName(), false));
                    item.setHasPhoneNum(cursor.getInt(2));
                    item.setPhonebook_label(item.getPinyin());

                    String temp = cursor.getString(4);
                    // Removes every space and hyphen. For example, "010-1234 5678" becomes
                    // "01012345678", and search then matches against that form.
                    temp = temp.replaceAll("\\s*\\-*", ""); // 只去掉空格和-
                    item.getMobileList().add(temp);

                    String photoId = cursor.getString(3);
                    item.setPhotoId(photoId);
                    contacterMap.put(contacterID, item);
                } else {
                    // Looks the column up by name, but it resolves to the same NUMBER column as
                    // index 4 in the projection.
                    String temp = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    temp = temp.replaceAll("\\s*\\-*", ""); // 只去掉空格和-
                    item.getMobileList().add(temp);
                }
            }// end while

            // 联系人姓名包含邮箱的情况（即没电话可能没座机或在没联系人）
            if (contacterMap.size() > 0) {
                Cursor emailCur = MyApplication.getInstance()
                        .getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                new String[]{ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, // rawid
                                        ContactsContract.CommonDataKinds.Email.DATA1, // email
                                        ContactsContract.CommonDataKinds.Email.CONTACT_ID}, // contact id
                                selection, selectionArgs, null);
                if (emailCur != null) {
                    if (emailCur.moveToFirst()) {
                        do {
                            // An existing item keeps the first email seen. An unknown raw id
                            // becomes an email-only contact with hasPhoneNum 0, named from the map
                            // above, and that name is null when the contact id is missing from it.
                            PhoneContacter item = contacterMap.get(emailCur.getString(0));
                            if (item != null) {
                                if (TextUtils.isEmpty(item.getEmail())) {
                                    item.setEmail(emailCur.getString(1));
                                }
                            } else {
                                item = new PhoneContacter();
                                item.setPhoneRawId(emailCur.getString(0));
                                item.setContactId(emailCur.getString(2));
                                item.setEmail(emailCur.getString(1));
                                item.setDisplayName(all.get(emailCur.getString(2)));
                                item.setPinyin(StringUtil.chinese2py(item.getDisplayName(), false));
                                item.setHasPhoneNum(0);
                                item.setPhonebook_label(item.getPinyin());
                                contacterMap.put(item.getPhoneRawId(), item);
                            }
                        } while (emailCur.moveToNext());
                    } // end if moveToFirst
                    emailCur.close();
                } // end if emailCur
            } // end if contacterMap

            List<PhoneContacter> contacterList = new ArrayList<>(contacterMap.values());
            // A CrossProcessCursorWrapper with no window and an empty cache is treated as a query
            // refused for lack of permission. The method then returns -3 without moving
            // lastTimestamp, so the next incremental pass still covers the same range.
            if (contacterList.isEmpty()) {
                if (Build.VERSION.SDK_INT >= 15) {
                    // 查询不到权限返回的游标是CrossProcessCursor
                    if (cursor instanceof CrossProcessCursorWrapper) {
                        CursorWindow bugWindow = ((CrossProcessCursorWrapper) cursor).getWindow();
                        if (bugWindow == null && dataList.isEmpty()) {
                            rm.errorCode = -3;
                            rm.body = null;
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                            return rm;
                        }
                    }
                } else {
                    LogUtil.w(TAG, "getMobileContacterList -> failed, unsupported sdk 14 below");
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            // 记录时间
            lastTimestamp = queryTime;

            // Only the full reload broadcasts ACTION_PHONEDATA_UPDATE, because mergeContacterList
            // updates dataList without calling sendDataUpdateBroadcast.
            if (bIncremental) {
                mergeContacterList(contacterList, deleteContacterIds);
                LogUtil.i(TAG, "getMobileContacterList->end, update contacter count: " + contacterList.size()
                        + ", delete contacter count:  " + deleteContacterIds.size());
            } else {
                setCachePhoneList(contacterList);
                LogUtil.i(TAG, "getMobileContacterList->end, all phone contacter count: " + contacterList.size());
            }
            rm.errorCode = 0; // success
            // The body is the live cache list, not a copy.
            rm.body = dataList;
        }
        return rm;
    }

    /**
     * Collects the ids of contacts deleted after lastTimestamp from DeletedContacts. A null cursor
     * is logged and gives an empty list, so no cached entries get removed.
     */
    @TargetApi(18)
    private List<String> queryDeleteSinceTimeStamp() {
        String delete_contact_stamp = null;
        delete_contact_stamp = ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP;

        final String[] projections = {ContactsContract.DeletedContacts.CONTACT_ID};
        String selection = delete_contact_stamp + ">?";
        String[] selectionArgs = new String[]{String.valueOf(lastTimestamp)};

        List<String> deletedContactIds = new ArrayList<String>();

        Cursor cursor = MyApplication.getInstance()
                .getContentResolver()
                .query(ContactsContract.DeletedContacts.CONTENT_URI, projections, selection, selectionArgs, null);

        if (cursor == null) {
            LogUtil.i(TAG, "query delete cursor error");
        } else {
            while (cursor.moveToNext()) {
                String deleteId = cursor.getString(0);
                LogUtil.d(TAG, "deleteId = " + deleteId);
                deletedContactIds.add(deleteId);
            }
            cursor.close();
        }
        return deletedContactIds;
    }

    /**
     * Changed contacts replace cached ones with the same raw id and are appended. The
     * final sort restores order. Deletions are matched by contact id string.
     */
    private List<PhoneContacter> mergeContacterList(List<PhoneContacter> modifyList, List<String> deleteList) {
        // With an empty cache every changed item is appended as it is, with no duplicate check.
        if (!dataList.isEmpty()) {
            for (int i = 0; i < modifyList.size(); i++) {
                PhoneContacter modifyItem = modifyList.get(i);
                int idx = -1;
                // Linear scan that stops at the first cached item with the same raw id. Each merge
                // therefore costs about modifyList size times cache size comparisons.
                for (int j = 0; j < dataList.size() && idx < 0; j++) {
                    if (modifyItem.getPhoneRawId().equals(dataList.get(j).getPhoneRawId())) {
                        idx = j;
                    }
                }
                if (idx >= 0) {
                    // Removes the old item and appends the new one instead of replacing it in
                    // place. Position does not matter because the list is sorted at the end.
                    dataList.remove(idx);
                    dataList.add(modifyItem);
                } else {
                    dataList.add(modifyItem);
                }
            }
        } else {
            dataList.addAll(modifyList);
        }

        // Deletions match on contact id, not raw id, so every cached raw contact belonging to a
        // deleted contact is removed.
        for (int i = 0; i < deleteList.size(); i++) {
            for (int j = 0; j < dataList.size(); j++) {
                if (deleteList.get(i).equals(dataList.get(j).getContactId())) {
                    // Stepping j back after a removal rechecks the element that shifted into slot
                    // j. For example, with [A, B] both under contact id "7", A is removed, j
                    // returns to 0, and B is then checked and removed too.
                    dataList.remove(j--);
                }
            }
        }
        Collections.sort(dataList);
        return dataList;
    }


    /**
     * Returns null when permission is missing, the item is null or it has no phone number.
     * Otherwise it fills in the same object and returns it: its mobile list is replaced with every
     * number under its raw id, and its company is set from organization rows.
     */
    public PhoneContacter getDetailFromPhoneContacter(PhoneContacter item) {
        if (!UCPermission.checkContacts()) {
            return null;
        }
        if (null == item || item.getHasPhoneNum() <= 0) {
            LogUtil.i(TAG, "contacter has not mobile num");
            return null;
        } else {
            // The raw id is written straight into the selection rather than passed as a selection
            // argument.
            String selection = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=" + item.getPhoneRawId();
            Cursor cursor = MyApplication.getInstance()
                    .getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, null, null);
            List<String> mobileList = new ArrayList<>();
            while (cursor != null && cursor.moveToNext()) {
                String mobile = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                mobile = mobile.replaceAll("\\s*\\-*", ""); // 只去掉空格和-
                mobileList.add(mobile);
            }
            LogUtil.d(TAG, "--------->raw_id: " + item.getPhoneRawId() + ", mobilelist: " + mobileList);
            item.setMobileList(mobileList);

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            String[] projection = {ContactsContract.CommonDataKinds.Organization.DATA};
            // Restricts Data rows to the organization mimetype for this raw id, so the DATA column
            // holds the company name.
            selection = ContactsContract.Data.MIMETYPE + "='"
                    + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'" + " AND "
                    + ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID + "=?";
            String raw_id = item.getPhoneRawId();
            Uri uri = ContactsContract.Data.CONTENT_URI;

            Cursor org_cursor = MyApplication.getInstance()
                    .getContentResolver()
                    .query(uri, projection, selection, new String[]{raw_id}, null);
            while (org_cursor != null && org_cursor.moveToNext()) {
                String organization = org_cursor
                        .getString(org_cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                LogUtil.d(TAG, "company: " + organization);
                // Index 0 is the only projected column, the same one read above. With several
                // organization rows the last one read wins.
                item.setCompany(org_cursor.getString(0));
            }

            if (org_cursor != null && !org_cursor.isClosed()) {
                org_cursor.close();
            }
        }

        return item;
    }

    /**
     * Takes a contact id, not a raw id, and reads the photo blob from that contact's photo
     * directory. It returns null when permission is missing, there is no row, a query exception
     * occurs or decoding runs out of memory.
     */
    private Bitmap getContacterPhoto(String contactId) {
        if (!UCPermission.checkContacts()) {
            return null;
        }
        Cursor cursor = null;
        Bitmap contactPhoto = null;
        byte[] photoBytes = null;
        Uri photoUri = null;

        try {
            Uri contentUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
            photoUri = Uri.withAppendedPath(contentUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            cursor = MyApplication
                    .getInstance()
                    .getContentResolver()
                    .query(photoUri, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);

            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                photoBytes = cursor.getBlob(0);
            }
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (photoBytes != null) {
            try {
                // Decoding happens after the cursor is closed, so an OutOfMemoryError during
                // decoding never leaves the cursor open.
                contactPhoto = NBSBitmapFactoryInstrumentation.decodeByteArray(photoBytes, 0, photoBytes.length);
            } catch (OutOfMemoryError e) {
                // Unable to decode stream: java.lang.OutOfMemoryError: Failed to allocate a x bytes allocation withx free bytes and x until OOM
                e.printStackTrace();
                contactPhoto = null;
                System.gc();
            }
        }
        return contactPhoto;
    }

    /**
     * Maps a contact id to the raw id of the first matching phone row. It returns null when the
     * contact has no phone row or the cursor is null.
     */
    private String queryRawIdByContactId(String contactId) {
        String rawId = null;
        Cursor rawCursor = MyApplication.getInstance()
                .getContentResolver()
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
        if (rawCursor != null) {
            if (rawCursor.moveToFirst()) {
                rawId = rawCursor.getString(0);
            }
            rawCursor.close();
        }
        return rawId;
    }

    /**
     * The one-argument form always asks for the extra details, meaning every number and the
     * company.
     */
    public PhoneContacter getDataByPhoneNum(String phoneNum) {
        return getDataByPhoneNum(phoneNum, true);
    }

    /**
     * 根据指定的号码查询手机本地通讯录，返回指定的PhoneData对象
     *
     * @param phoneNum
     * @return PhoneData -- 查询异常返回null
     */
    public PhoneContacter getDataByPhoneNum(String phoneNum, boolean needExtra) {
        if (!UCPermission.checkContacts()) {
            return null;
        }

        PhoneContacter phoneData = null;
        // PhoneLookup matches the number using the provider's own phone-number comparison, and the
        // number is URI-encoded so characters such as '+' survive the path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNum));
        String[] projection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, // display_name
                ContactsContract.PhoneLookup.PHOTO_ID, ContactsContract.PhoneLookup.HAS_PHONE_NUMBER};// has_phone_number
        Cursor cursor = null;
        try {
            cursor = MyApplication.getInstance().getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                LogUtil.e(TAG, "query phoneData by uri[%s] failed, cursor is null", uri);
                return null;
            }
            if (cursor.moveToFirst()) {
                LogUtil.i(TAG, "find record, phoneNum is: " + phoneNum + ", id: " + cursor.getString(0));
                phoneData = new PhoneContacter();
                // PhoneLookup._ID is a contact id, so it is converted to a raw id to match the key
                // used by the cached list.
                phoneData.setPhoneRawId(queryRawIdByContactId(cursor.getString(0)));
                phoneData.setDisplayName(cursor.getString(1));
                phoneData.setPhotoId(cursor.getString(2));
                if (!TextUtils.isEmpty(cursor.getString(2))) {
                    Bitmap bitmap = getContacterPhoto(cursor.getString(0));
                    phoneData.setPhotoBmp(bitmap);
                }
                // A non-numeric value makes parseInt throw. The catch below turns that into a null
                // result.
                phoneData.setHasPhoneNum(Integer.parseInt(cursor.getString(3)));
            } else {
                LogUtil.e(TAG, "query phoneData by uri[%s] failed, cursor is empty", uri);
                return null;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "query phoneData exception: %s, uri: %s", e.getMessage(), uri);
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // getDetailFromPhoneContacter returns null for a contact whose hasPhoneNum is 0 or less,
        // so with needExtra set the whole lookup can come back null.
        if (needExtra) {
            phoneData = getDetailFromPhoneContacter(phoneData);
        }
        LogUtil.d(TAG, "getPhoneData: %s", phoneData);
        return phoneData;
    }

    /**
     * Uses the caller's context for the first query. It fetches the photo by contact id, from
     * column 4, and adds numbers and company only when the contact has a phone number.
     */
    public PhoneContacter getPhoneDataByRawId(Context mContext, String raw_id) {
        PhoneContacter item = null;
        if (!UCPermission.checkContacts()) {
            return null;
        }
        final String[] projections = {ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, // id
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER, // 是否有号码
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, // 姓名
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID, // 头像id
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID // contact id
        };

        String seletion = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?";
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projections, seletion, new String[]{raw_id}, null);
        if (cursor == null) {
            LogUtil.e(TAG, "cursor by rawId getData error");
        } else {
            if (cursor.moveToFirst()) {
                item = new PhoneContacter();
                String id = cursor.getString(0); // contacter's ID
                LogUtil.i(TAG, "find record, id: " + id);
                item.setPhoneRawId(raw_id);
                item.setHasPhoneNum(cursor.getInt(1));
                item.setDisplayName(cursor.getString(2));
                // 中文转拼音
                item.setPinyin(StringUtil.chinese2py(item.getDisplayName(), false));
                item.setPhonebook_label(item.getPinyin());
                String photoId = cursor.getString(3);
                item.setPhotoId(photoId);
                if (!TextUtils.isEmpty(photoId)) {
                    Bitmap bitmap = getContacterPhoto(cursor.getString(4));
                    item.setPhotoBmp(bitmap);
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            // Without a phone number the item is returned with its name, pinyin and photo but an
            // empty mobile list.
            if (null != item && item.getHasPhoneNum() > 0) {
                LogUtil.i(TAG, "start match telephone num by id");
                item = getDetailFromPhoneContacter(item);
            }
        }
        return item;
    }

    /**
     * 搜索符合姓名或号码的联系人
     *
     */
    public synchronized List<PhoneContacter> searchPhoneDataIndistinct(String keyword) {
        return searchPhoneDataIndistinct(keyword,null);
    }

    public synchronized List<PhoneContacter> searchPhoneDataIndistinct(String keyword, int[] excludeContacterIds) {
        if (!UCPermission.checkContacts()) {
            return new ArrayList<>();
        }
        // syncPhoneContacterList has an empty body, so the search runs on dataList as it currently
        // stands.
        syncPhoneContacterList();
        List<PhoneContacter> resultList = new ArrayList<>();
        List<PhoneContacter> contacterList = this.dataList;
        long st = System.currentTimeMillis();
        for (PhoneContacter item : contacterList) {
            // Only entries with neither a number nor a name are skipped. Email-only contacts can
            // still match by name.
            if (item.getHasPhoneNum() <= 0 && TextUtils.isEmpty(item.getDisplayName())) {
                LogUtil.i(TAG, "contacter name or phone is null");
                continue;
            }
            // ArrayUtils.contains returns false for a null array, so the one-argument overload
            // excludes nothing. Exclusion compares the integer raw id.
            if (ArrayUtils.contains(excludeContacterIds, item.getPhoneRawIdInt())) {
                LogUtil.d(TAG, "search->contacter exclude: %s", item.getPhoneRawId());
                continue;
            }

            String displayName = item.getDisplayName();
            // Results are the cached objects themselves, so setSearchNumber changes shared state.
            // A name match clears it. Otherwise it holds the first number containing the keyword:
            // keyword "138" against ["0101234", "13800"] stores "13800". A null keyword throws.
            if (!TextUtils.isEmpty(displayName) && displayName.contains(keyword)) {
                item.setSearchNumber(null);
                resultList.add(item);
            } else {
                for (String mobileNum : item.getMobileList()) {
                    if (mobileNum.contains(keyword)) {// 遍历号码列表
                        item.setSearchNumber(mobileNum);
                        resultList.add(item);
                        break;
                    }
                }
            }
        }

        long ed = System.currentTimeMillis();
        LogUtil.i(TAG, "searchPhoneBook->use time: %d ms", ed - st);
        return resultList;
    }

    /**
     * 搜索符合姓名或号码的联系人
     *
     */
    public synchronized List<PhoneContacter> searchPhoneDataFromLocal(String keyword) {
        if (!UCPermission.checkContacts()) {
            return new ArrayList<>();
        }
        // getMobileContacterList never changes the flag itself, so unless a caller sets the flag
        // through setSyncFlag, each call here triggers a full reload.
        if (PhoneBookMgr.getInstance().getSyncFlag() == DATA_UNLOADED) {
            PhoneBookMgr.getInstance().getMobileContacterList(false);
        }
        List<PhoneContacter> resultList = new ArrayList<>();
        List<PhoneContacter> contacterList = this.dataList;
        for (PhoneContacter item : contacterList) {
            // Unlike searchPhoneDataIndistinct, this skips every entry without a phone number,
            // including email-only contacts that have a name.
            if (item.getHasPhoneNum() <= 0) {
                LogUtil.i(TAG, "contacter phone is null");
                continue;
            }
            String displayName = item.getDisplayName();
            if (!TextUtils.isEmpty(displayName) && displayName.contains(keyword)) {
                item.setSearchNumber(null);
                resultList.add(item);
            } else {
                for (String mobileNum : item.getMobileList()) {
                    if (mobileNum.contains(keyword)) {// 遍历号码列表
                        item.setSearchNumber(mobileNum);
                        resultList.add(item);
                        break;
                    }
                }
            }
        }
        return resultList;
    }

    public void syncPhoneContacterList() {
    }

    /**
     * 清空本地联系人缓存
     *
     */
    public void clearCache() {
        // Clears the shared list in place without broadcasting. Resetting lastTimestamp to 0 makes
        // the next incremental load treat every contact as changed.
        dataList.clear();
        PhoneBookMgr.getInstance().setSyncFlag(PhoneBookMgr.DATA_UNLOADED);
        lastTimestamp = 0l;
    }
}
