/*
 * Exercises the app's local database layer under Robolectric in three independent tests. The first
 * covers the account table reached through the content resolver, including item URIs, the caller's
 * selection and an unknown table path. The second covers a file shared as a content URI. The third
 * covers a raw version 2 database file that DataBaseHelper opens at version 7. The first test
 * expects exactly two localhost rows after its two inserts, so it assumes the account table starts
 * empty.
 */
package com.velvovik.cloud.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.velvovik.cloud.database.DataBaseHelper;
import com.velvovik.cloud.database.DatabaseColumns;
import com.velvovik.library.util.UtilFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadProviderTest {

    /**
     * Builds an account row with only domain and name. Every row made here shares the domain
     * localhost, so a query on that domain matches all of them and only the name tells them apart.
     */
    private static ContentValues account(String name) {
        ContentValues values = new ContentValues();
        values.put("domain", "localhost");
        values.put("name", name);
        return values;
    }

    @Test
    public void itemUrisActOnTheirOwnRowOnly() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri table = DatabaseColumns.AccountColumns.CONTENT_URI;
        // insert returns the item URI of the new row. The later query, update and delete use that
        // URI to reach this one row.
        Uri first = resolver.insert(table, account("zs@example.com"));
        Uri second = resolver.insert(table, account("ls@example.com"));

        Cursor both = resolver.query(table, null, "domain=?", new String[]{"localhost"}, null);
        assertEquals(2, both.getCount());
        both.close();

        // 条目 URI 与调用方的条件同时生效
        Cursor none = resolver.query(first, null, "name=?", new String[]{"ls@example.com"}, null);
        // Zero, not one: if the selection had replaced the row id instead of being combined with
        // it, the second account would have come back.
        assertEquals(0, none.getCount());
        none.close();
        ContentValues rename = new ContentValues();
        rename.put("name", "zs@new.example.com");
        // An update through the item URI with no selection changes one row; the final query reads
        // the new name back to confirm it.
        assertEquals(1, resolver.update(first, rename, null, null));

        // Deleting through the second item URI leaves only the renamed first row, so the
        // unfiltered query below counts 1.
        assertEquals(1, resolver.delete(second, null, null));
        Cursor left = resolver.query(table, null, null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("zs@new.example.com", left.getString(left.getColumnIndex("name")));
        left.close();

        // A path under the authority that names no known table must throw
        // UnsupportedOperationException. A null or empty cursor would reach fail instead.
        try {
            resolver.query(Uri.parse("content://" + table.getAuthority() + "/files"), null, null, null, null);
            fail("unknown table");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void filesAreSharedThroughTheFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The non-ASCII name checks that the name survives the trip into the content URI and back
        // out through the display-name column.
        File file = new File(app.getFilesDir(), "报告.txt");
        Files.write(file.toPath(), "内容".getBytes(StandardCharsets.UTF_8));

        // The result must be a content URI under the authority held in the
        // file_provider_authorities string, not a file URI.
        Uri uri = UtilFile.getUri(file);
        assertEquals("content", uri.getScheme());
        assertEquals(app.getString(com.velvovik.cloud.R.string.file_provider_authorities), uri.getAuthority());
        // A query with no projection must still return the openable columns. SIZE must equal the
        // file on disk: here the two characters written as UTF-8, 3 bytes each, 6 in all.
        Cursor info = app.getContentResolver().query(uri, null, null, null, null);
        assertTrue(info.moveToFirst());
        assertEquals("报告.txt", info.getString(info.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(file.length(), info.getLong(info.getColumnIndex(OpenableColumns.SIZE)));
        info.close();
        assertTrue(uri.getPath().endsWith("报告.txt"));
    }

    @Test
    public void versionTwoFileIsUpgradedWithItsAccounts() {
        Application app = RuntimeEnvironment.getApplication();
        // The old file is written with raw SQLite before DataBaseHelper sees it, so the helper
        // must upgrade an existing file rather than create a new one.
        File path = app.getDatabasePath("old_provider.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The netinfo table has no dialogid column at this version; the insert at the end only
        // succeeds if the upgrade adds it.
        old.execSQL("CREATE TABLE netinfo ( _id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT NOT NULL, _data TEXT NOT NULL,"
                + "lastmodify INTEGER,mimetype TEXT,status INTEGER default 1 ,title TEXT,filehash TEXT,current INTEGER default 0, "
                + "total INTEGER,operation INTEGER default 0,mount_id INTEGER, server_path TEXT, type INTEGER,visible INTEGER default 0,"
                + "sync INTEGER default 0,account TEXT NOT NULL,upload_server TEXT,upload_session TEXT,data_type INTEGER default 0,"
                + " UNIQUE (uri,_data) ON CONFLICT REPLACE )");
        // Untyped account columns holding one row, which must still be readable after the upgrade.
        old.execSQL("CREATE TABLE account(_id,domain,name,account_id)");
        old.execSQL("INSERT INTO account VALUES(1,'localhost','zs@example.com',7)");
        // Stamping version 2 makes the helper, opened at 7, run its upgrade from 2 to 7 instead of
        // its create path.
        old.setVersion(2);
        old.close();

        // Opening at a higher version than the file's runs the upgrade, after which getVersion
        // reads 7.
        SQLiteDatabase db = new DataBaseHelper(app, "old_provider.db", 7).getWritableDatabase();
        assertEquals(7, db.getVersion());
        Cursor accounts = db.rawQuery("SELECT name FROM account", null);
        assertTrue(accounts.moveToFirst());
        assertEquals("zs@example.com", accounts.getString(0));
        accounts.close();
        ContentValues row = new ContentValues();
        row.put("uri", "a.txt");
        row.put("_data", "/a.txt");
        row.put("account", "zs@example.com");
        // dialogid is not in the version 2 schema, and insert returns -1 on failure, so a positive
        // row id shows the upgraded table accepts it.
        row.put("dialogid", "d1");
        assertTrue(db.insert("netinfo", null, row) > 0);
        db.close();
    }
}
