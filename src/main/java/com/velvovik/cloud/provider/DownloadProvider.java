/*
 * Exposes two SQLite tables, netinfo and account, through a ContentProvider, mapping each request
 * URI to a table and, for item URIs, to one row by numeric id. The UriMatcher built in onCreate
 * turns a URI into one of four codes. Each of query, insert, update and delete switches on that
 * code, appends an _id condition for single-row URIs, and runs on the writable database from the
 * shared helper. Writes then notify observers of the request URI, and writes to netinfo stamp a
 * lastmodify time when the caller gave none. A URI outside the four patterns throws
 * UnsupportedOperationException.
 */
package com.velvovik.cloud.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.database.DataBaseHelper;
import com.velvovik.cloud.database.DatabaseColumns;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

@NBSInstrumented
public class DownloadProvider extends ContentProvider {
    static final String LOG_TAG = "ContentProviderEx";

    /**
     * Matcher codes for the account table and for one account row; they only need to differ from
     * each other and from the netinfo codes.
     */
    private static final int MATCH_ACCOUNT = 1;
    private static final int MATCH_ACCOUNT_ITEM = 2;
    private DataBaseHelper mOpenHelper; // 声明一个数据库帮助器类的对象
    private UriMatcher mUriMatcher; // 声明一个URI匹配器的对象

    /**
     * Matcher codes for the netinfo table and for one netinfo row.
     */
    private static final int MATCH_NET = 27;
    private static final int MATCH_NET_ITEM = 28;

    /**
     * Registers four patterns under one authority; the '#' wildcard matches only a segment of
     * digits, so account/7 reaches MATCH_ACCOUNT_ITEM while account/abc yields NO_MATCH and later
     * throws.
     */
    private void initMatcher() {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH); // 实例化URI匹配器的对象
        mUriMatcher.addURI(Constants.DATA_BASE_AUTHORITY, "netinfo", MATCH_NET);
        mUriMatcher.addURI(Constants.DATA_BASE_AUTHORITY, "netinfo/#", MATCH_NET_ITEM);
        mUriMatcher.addURI(Constants.DATA_BASE_AUTHORITY, "account", MATCH_ACCOUNT);
        mUriMatcher.addURI(Constants.DATA_BASE_AUTHORITY, "account/#", MATCH_ACCOUNT_ITEM);
    }

    @Override
    public boolean onCreate() {
        // The matcher is built first so that it exists even when the database open below fails.
        initMatcher();
        try {
            mOpenHelper = DataBaseHelper.getProviderDB(getContext()); // 创建数据库帮助类的对象
            // Opening the writable database here makes creation or upgrade happen at startup
            // rather than on the first request.
            mOpenHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();

            if (mOpenHelper != null) {
                mOpenHelper.close();
                mOpenHelper = null;
            }
        }

        return true;
    }

    /**
     * Deletes rows from the matched table and returns how many went; the caller's clause and
     * arguments pass through, and an item URI narrows them further by _id.
     */
    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase(); // 获取数据库

        int count;

        switch (mUriMatcher.match(uri)) {
            case MATCH_ACCOUNT:
                if (db instanceof SQLiteDatabase) {
                    // Runs the delete through the instrumentation wrapper, which takes the same
                    // table, clause and arguments as SQLiteDatabase.delete.
                    count = NBSSQLiteInstrumentation.delete((SQLiteDatabase) db, "account", whereClause,
                            whereArgs);
                } else {
                    count = db.delete("account", whereClause, whereArgs);
                }
                break;
            case MATCH_ACCOUNT_ITEM:
                // Joins the caller clause and the id condition: clause "name = ?" with URI
                // account/7 gives "name = ? AND _id = 7"; an empty clause gets no AND and, being
                // non-null, is followed by the id condition alone, giving "_id = 7".
                if (!TextUtils.isEmpty(whereClause)) {
                    whereClause = whereClause + " AND ";
                }
                // parseId reads the last path segment as a long; the matcher has already checked
                // that it is digits.
                String where = "_id = " + ContentUris.parseId(uri);
                if (whereClause == null) {
                    whereClause = where;
                } else {
                    whereClause = whereClause + where;
                }
                if (db instanceof SQLiteDatabase) {
                    count = NBSSQLiteInstrumentation.delete((SQLiteDatabase) db, "account", whereClause,
                            whereArgs);
                } else {
                    count = db.delete("account", whereClause, whereArgs);
                }
                break;
            case MATCH_NET:
                if (db instanceof SQLiteDatabase) {
                    count = NBSSQLiteInstrumentation.delete((SQLiteDatabase) db, "netinfo", whereClause,
                            whereArgs);
                } else {
                    count = db.delete("netinfo", whereClause, whereArgs);
                }
                // The netinfo case notifies and returns here instead of breaking, with the same
                // effect as the shared tail below.
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            case MATCH_NET_ITEM:
                if (!TextUtils.isEmpty(whereClause)) {
                    whereClause += " AND ";
                }
                String where1 = "_id = " + ContentUris.parseId(uri);
                if (whereClause == null) {
                    whereClause = where1;
                } else {
                    whereClause += where1;
                }
                if (db instanceof SQLiteDatabase) {
                    count = NBSSQLiteInstrumentation.delete((SQLiteDatabase) db, "netinfo", whereClause,
                            whereArgs);
                } else {
                    count = db.delete("netinfo", whereClause, whereArgs);
                }
                break;
            default:
                throw new UnsupportedOperationException("Cannot delete that URI: " + uri);
        }

        // Observers of the request URI, including cursors from query, are told of the change even
        // when the count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts one row and returns a content URI ending in the new row id; only table URIs are
     * accepted, so item URIs throw.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase(); // 获得数据库操作类对象
        long rowId;
        switch (mUriMatcher.match(uri)) {
            case MATCH_NET:
                // New netinfo rows get the current time in milliseconds as lastmodify unless set;
                // the caller's ContentValues object itself gains the key.
                if (!initialValues.containsKey("lastmodify")) {
                    initialValues.put("lastmodify", System.currentTimeMillis());
                }
                if (db instanceof SQLiteDatabase) {
                    rowId = NBSSQLiteInstrumentation.insert((SQLiteDatabase) db, "netinfo", null,
                            initialValues);
                } else {
                    rowId = db.insert("netinfo", null, initialValues);
                }
                // Observers are notified with the request URI before uri is replaced by the new
                // row's URI under the netinfo content URI.
                getContext().getContentResolver().notifyChange(uri, null);
                uri = Uri.parse(DatabaseColumns.NetColumns.CONTENT_URI + "/" + rowId);
                return uri;
            case MATCH_ACCOUNT:
                if (db instanceof SQLiteDatabase) {
                    rowId = NBSSQLiteInstrumentation.insert((SQLiteDatabase) db, "account", null, initialValues);
                } else {
                    rowId = db.insert("account", null, initialValues); // 执行添加操作
                }
                // SQLiteDatabase.insert gives -1 when the row cannot be written, and that value
                // goes into the returned URI unchanged.
                break;
            default:
                throw new UnsupportedOperationException("Cannot insert that URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Account rows get a URI under the account content URI; row id 12 gives that URI followed
        // by /12.
        uri = Uri.parse(DatabaseColumns.AccountColumns.CONTENT_URI + "/" + rowId);
        return uri;
    }

    /**
     * Queries the matched table, narrowing item URIs by _id, and returns a cursor registered for
     * change notification on the request URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String whereClause, String[] whereArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder(); // 实例化查询构建器
        boolean rawSql = false; // 声明一个表示是否是原始查询的变量
        switch (mUriMatcher.match(uri)) {
            case MATCH_NET:
                qb.setTables("netinfo");
                break;
            case MATCH_NET_ITEM:
                if (!TextUtils.isEmpty(whereClause)) {
                    whereClause = whereClause + " AND ";
                }
                // Path segments of netinfo/5 are [netinfo, 5], so index 1 is the row id the
                // matcher already checked as digits.
                String where = "_id = " + uri.getPathSegments().get(1);
                if (whereClause == null) {
                    whereClause = where;
                } else {
                    whereClause = whereClause + where;
                }
                qb.setTables("netinfo");
                break;
            case MATCH_ACCOUNT:
                qb.setTables("account");
                break;
            // where is the variable declared in the netinfo item case; all cases of a switch share
            // one scope, so it is only assigned here.
            case MATCH_ACCOUNT_ITEM:
                if (!TextUtils.isEmpty(whereClause)) {
                    whereClause = whereClause + " AND ";
                }
                where = "_id = " + uri.getPathSegments().get(1);
                if (whereClause == null) {
                    whereClause = where;
                } else {
                    whereClause = whereClause + where;
                }
                qb.setTables("account");
                break;
            default:
                throw new UnsupportedOperationException("Cannot query that URI: " + uri);
        }

        // Reads use the writable database, so queries share the connection opened for writes.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        if (rawSql) {
            if (db instanceof SQLiteDatabase) {
                cursor = NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, whereClause, whereArgs);
            } else {
                cursor = db.rawQuery(whereClause, whereArgs);
            }
        } else {
            // Null group-by and having arguments return rows ungrouped, ordered by sortOrder when
            // one is given.
            cursor = qb.query(db, projection, whereClause, whereArgs, null, null, sortOrder);
        }
        // Registering the request URI lets observers reload when a later write here notifies that
        // URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Updates rows and returns the number changed; netinfo cases finish inside the switch, while
     * both account cases fall out of it to one shared account update.
     */
    @Override
    public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;

        switch (mUriMatcher.match(uri)) {
            case MATCH_NET:
                // As in insert, netinfo updates stamp lastmodify when absent, so every changed
                // netinfo row gets a fresh time.
                if (!values.containsKey("lastmodify")) {
                    values.put("lastmodify", System.currentTimeMillis());
                }
                if (db instanceof SQLiteDatabase) {
                    count = NBSSQLiteInstrumentation.update((SQLiteDatabase) db, "netinfo", values,
                            whereClause, whereArgs);
                } else {
                    count = db.update("netinfo", values, whereClause, whereArgs);
                }

                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            case MATCH_NET_ITEM:
                if (!TextUtils.isEmpty(whereClause)) {
                    whereClause += " AND ";
                }

                String where = "_id = " + uri.getPathSegments().get(1);
                if (whereClause == null) {
                    whereClause = where;
                } else {
                    whereClause += where;
                }
                if (!values.containsKey("lastmodify")) {
                    values.put("lastmodify", System.currentTimeMillis());
                }
                if (db instanceof SQLiteDatabase) {
                    count = NBSSQLiteInstrumentation.update((SQLiteDatabase) db, "netinfo", values,
                            whereClause, whereArgs);
                } else {
                    count = db.update("netinfo", values, whereClause, whereArgs);
                }
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            case MATCH_ACCOUNT:
                // A plain account URI keeps the caller clause as given; a null clause updates
                // every account row.
                break;
            case MATCH_ACCOUNT_ITEM:
                if (!TextUtils.isEmpty(whereClause)) {
                    whereClause = whereClause + " AND ";
                }

                where = "_id = " + uri.getPathSegments().get(1);
                if (whereClause == null) {
                    whereClause = where;
                } else {
                    whereClause = whereClause + where;
                }
                break;
            default:
                throw new UnsupportedOperationException("Cannot update that URI: " + uri);
        }

        // Shared account update: URI account/3 with clause "type = ?" runs with "type = ? AND _id
        // = 3".
        if (db instanceof SQLiteDatabase) {
            count = NBSSQLiteInstrumentation.update((SQLiteDatabase) db, "account", values, whereClause,
                    whereArgs);
        } else {
            count = db.update("account", values, whereClause, whereArgs);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
