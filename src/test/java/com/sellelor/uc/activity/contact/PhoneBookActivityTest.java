/*
 * Tests the phone contacts page against a fake contacts provider registered under the contacts
 * authority. The provider answers three query paths from two static lists, which the test edits
 * between page openings to imitate changes on the phone. One test only checks that the page opens.
 * The other grants contact permissions, loads two contacts, deletes one and renames the other. It
 * reopens the page after each change and checks that the list follows.
 */
package com.sellelor.uc.activity.contact;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.sellelor.uc.R;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.uc.UcServer;

/**
 * 手机通讯录页。
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookActivityTest {

    /** The device's contacts: one phone row per contact, and the log of deleted contacts. */
    public static class ContactsProvider extends ContentProvider {
        // contact id, raw contact id, name, number, last updated
        static final List<Object[]> contacts = new ArrayList<Object[]>();
        // contact id, deleted time
        static final List<Object[]> deleted = new ArrayList<Object[]>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            long since = selectionArgs == null ? -1 : Long.parseLong(selectionArgs[0]);
            String path = uri.getPath();
            if (path.equals("/contacts")) {
                // addRow needs exactly as many values as projection columns, so this path assumes
                // a two-column query of contact id and name.
                MatrixCursor cursor = new MatrixCursor(projection);
                for (Object[] c : contacts) {
                    cursor.addRow(new Object[]{c[0], c[2]});
                }
                return cursor;
            } else if (path.equals("/deleted_contacts")) {
                // Returns only deletions stamped after the bound. For example, with a bound of
                // 1000, a deletion at 1000 is left out and one at 1001 is returned.
                MatrixCursor cursor = new MatrixCursor(projection);
                for (Object[] d : deleted) {
                    if ((Long) d[1] > since) {
                        cursor.addRow(new Object[]{d[0]});
                    }
                }
                return cursor;
            } else if (path.equals("/data/phones")) {
                // newRow().add by column name skips columns the projection lacks, so rows fit any
                // projection. Only contacts updated after the bound are returned.
                MatrixCursor cursor = new MatrixCursor(projection);
                for (Object[] c : contacts) {
                    if ((Long) c[4] > since) {
                        cursor.newRow().add("raw_contact_id", c[1]).add("display_name", c[2])
                                .add("has_phone_number", 1).add("data1", c[3]).add("contact_id", c[0]);
                    }
                }
                return cursor;
            }
            return new MatrixCursor(projection);
        }

        /**
         * The page is served only reads here; the write methods change nothing and return null or
         * 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@uc.local", "secret", "Me");
        peer = server.addUser("peer@uc.local", "secret", "Peer Wang");
        UcSession.logInThroughSdk(server, "me@uc.local");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opens() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneBookActivity.class);
        Activity a = Robolectric.buildActivity(PhoneBookActivity.class, intent).setup().get();
        // Lets 500 ms of main looper work run so any finish triggered during startup would already
        // show in isFinishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(!a.isFinishing());
        assertNotNull(a.findViewById(R.id.common_title_tv));
    }

    @Test
    public void aContactDeletedOnThePhoneLeavesTheListOnTheNextOpen() throws Exception {
        // Granted only in this test, so the page can read the fake provider; the plain open test
        // runs without them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // Both contacts carry update time 1000, so a bound of -1 on the first load includes them
        // in the phone rows.
        ContactsProvider.contacts.add(new Object[]{"1", "11", "张三", "13800138000", 1000L});
        ContactsProvider.contacts.add(new Object[]{"2", "12", "李四", "13900139000", 1000L});
        // Registered under the real contacts authority so the page's contact queries resolve to
        // the fake provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneBookActivity.class);
        Activity first = Robolectric.buildActivity(PhoneBookActivity.class, intent).setup().get();
        View list = first.findViewById(R.id.phone_contacter_listview);
        UcSession.waitFor(() -> UcSession.shows(list, "张三") && UcSession.shows(list, "李四"));

        // 在手机上删掉张三，再打开页面（增量刷新）
        ContactsProvider.contacts.remove(0);
        // Stamped one millisecond past the current clock, so it exceeds a bound taken at or before
        // this moment.
        ContactsProvider.deleted.add(new Object[]{"1", System.currentTimeMillis() + 1});
        Activity second = Robolectric.buildActivity(PhoneBookActivity.class, intent).setup().get();
        View again = second.findViewById(R.id.phone_contacter_listview);
        UcSession.waitFor(() -> !UcSession.shows(again, "张三"));
        assertTrue(UcSession.shows(again, "李四"));

        // 把李四改名为李思，再打开页面：只剩新名字
        ContactsProvider.contacts.get(0)[2] = "李思";
        ContactsProvider.contacts.get(0)[4] = System.currentTimeMillis() + 1;
        Activity third = Robolectric.buildActivity(PhoneBookActivity.class, intent).setup().get();
        View renamed = third.findViewById(R.id.phone_contacter_listview);
        UcSession.waitFor(() -> UcSession.shows(renamed, "李思"));
        assertTrue(!UcSession.shows(renamed, "李四"));
    }
}
