/*
 * Stores remembered login accounts and reads a country-code table in one SQLite file, device.db,
 * through a single helper obtained from getInstance. Each data method gets the database from the
 * helper and waits in isDBNotLock until no other thread holds it. It then runs one insert, query,
 * update or delete on history_account or country_code and maps the outcome to a numeric code or a
 * result object. close(SQLiteDatabase) does nothing, so the database the helper hands out stays
 * open between calls. Account reads depend on ACCOUNT_QUERY_COLUMNS and
 * getHistoryAccountFromCursor using the same column order.
 */
package com.sellelor.uc.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.settings.CountryCode;
import com.sellelor.uc.biz.settings.HistoryAccount;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class DeviceDBHelper extends SQLiteOpenHelper
{
	
	/** sole instance */
	private static volatile DeviceDBHelper instance;
	
	/**
	 * Also serves as the lock object in getInstance.
	 */
	private static final String TAG = DeviceDBHelper.class.getSimpleName();
	
	/**
	 * Order matters: getHistoryAccountFromCursor reads by position, so index 0 is user_account and
	 * index 10 is site_url. Adding or moving a column here needs the same change there.
	 */
	private static final String[] ACCOUNT_QUERY_COLUMNS = new String[] { "user_account",
	        "avatar_url", "login_time", "custom_code",
	        "site_id", "server_url", "last_manual_login_time",
	        "phone_number", "phone_confirm_flag", "password",
	        "site_url" };
	
	private DeviceDBHelper(final Context context)
	{
		// Opens device.db at schema version 8; a different stored version routes through onUpgrade
		// or onDowngrade, and both only log.
		super(context, "device.db", null, 8);
		LogUtil.i(TAG, "Constructor->create DeviceDbHelper instance");
	}
	
	/**
	 * get core instance.
	 * 
	 * @param context
	 * @return
	 */
	public static DeviceDBHelper getInstance(final Context context)
	{
		// Double-checked locking. The volatile field lets the unlocked first check see a fully
		// built instance. Only the first caller's context is used; later contexts are ignored.
		if (instance == null)
		{
			synchronized (TAG)
			{
				if (instance == null)
				{
					instance = new DeviceDBHelper(context);
				}
			}
		}
		return instance;
	}
	

	@Override
	public void onCreate(final SQLiteDatabase sqLiteDb)
	{
		// Only logs and creates no tables.
		LogUtil.i(TAG, "onCreate");
	}
	
	/**
	 * 本地库升级，无任何升级操作
	 * 
	 * @param sqLiteDb
	 * @param oldVersion
	 * @param newVersion
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase sqLiteDb, final int oldVersion, final int newVersion)
	{
		// After this returns, the stored version becomes the new one while existing tables are
		// left as they were.
		LogUtil.i(TAG, "onUpgrade-> oldVersion = %d, newVersion = %d", oldVersion, newVersion);

	}
	
	@Override
	public void onDowngrade(final  SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Overriding this stops SQLiteOpenHelper's default downgrade handling, which throws, so a
		// file with a higher version still opens unchanged.
		LogUtil.i(TAG, "onDowngrade-> oldVersion = %d, newVersion = %d", oldVersion, newVersion);
	}

	/**
	 * check db is locked
	 * 
	 * @param mDb
	 * @return
	 */
	public boolean isDBNotLock(SQLiteDatabase mDb)
	{
		// Polls every 10 ms until no other thread holds the lock, so the call can block as long as
		// the lock is held. An interrupt is logged and the loop continues. Every path that returns
		// gives true.
		while (mDb.isDbLockedByOtherThreads())
		{
			Log.w(TAG, "db is locked by other threads!");
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		return true;
	}

	/** Intentionally does nothing; the shared database stays open. */
	public void close(SQLiteDatabase db) {
	}

	public int saveHistoryAccount(final HistoryAccount historyAccount)
	{
		// Returns 101 for a null account, 0 when a row was inserted or replaced, and -1 when there
		// is no database, the insert fails or an exception occurs.
		if (historyAccount == null)
		{
			LogUtil.e(TAG, "saveHistoryAccount->param of historyAccount is null");
			return 101;
		}
		final ContentValues values = new ContentValues();
		values.put("user_account", historyAccount.userAccount);
		// Empty avatar, password and phone are left out of the values, so those columns take their
		// defaults in the written row, including when a replace removes an older row.
		if (!TextUtils.isEmpty(historyAccount.avatarUrl))
		{
			values.put("avatar_url", historyAccount.avatarUrl);
		}
		if (!TextUtils.isEmpty(historyAccount.password))
		{
			// The password is stored as Base64 of its platform-charset bytes;
			// getHistoryAccountFromCursor decodes it with the same charset.
			String pwdBase64 = Base64.encodeToString(historyAccount.password.getBytes(), Base64.DEFAULT);
			values.put("password", pwdBase64);
		}
		if (!TextUtils.isEmpty(historyAccount.phoneNumber))
		{
			values.put("phone_number", historyAccount.phoneNumber);
		}
		values.put("login_time", historyAccount.loginTime);
		values.put("custom_code", historyAccount.customCode);
		values.put("site_id", historyAccount.siteId);
		// The boolean is stored as 1 or 0; the reader maps 0 to false and any other value to true.
		values.put("phone_confirm_flag", historyAccount.isConfirmed);
		values.put("last_manual_login_time", historyAccount.lastManualLoginTime);
		values.put("server_url", historyAccount.serverUrl);
		values.put("site_url", historyAccount.siteUrl);
		
		SQLiteDatabase db  = null;
		int result = -1; // errorCode
		try
		{
			db = getReadableDatabase();
			if (db != null && isDBNotLock(db))
			{
				long id  = -1;
				if(!(db instanceof SQLiteDatabase)){
					id = db.insertWithOnConflict("history_account", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}else{
					// db is non-null here, so the instanceof test holds and the insert always goes
					// through the NBSSQLiteInstrumentation wrapper with the same arguments.
					id = NBSSQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) db,"history_account", null, values, SQLiteDatabase.CONFLICT_REPLACE); 
				}
				// insertWithOnConflict gives the new row id or -1 on error, so only a positive id
				// counts as success (0).
				result = (id > 0) ? 0 : -1;
				LogUtil.i(TAG, "saveHistoryAccount->result = %d, %s", result, historyAccount);
			}
			else
			{
				LogUtil.w(TAG, "saveHistoryAccount->db is null or locked");
				result = -1;
			}
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "saveHistoryAccount->exception: %s", e.getMessage());
			result = -1;
		}
		finally
		{
			// close is a no-op, so the shared database stays open for the next call.
			close(db);
		}
		return result;
	}
	
	/**
	 * Code 0 puts a List<HistoryAccount> in body. Code 158 means no rows and leaves body unset;
	 * 155 means no database; 156 means an exception.
	 */
	public ReturnMessage queryHistoryAccountList()
	{
		final ReturnMessage rm = new ReturnMessage();
		SQLiteDatabase db  = null;
		try
		{
			db = getReadableDatabase();
			if (db != null && isDBNotLock(db))
			{
				final String[] columns = ACCOUNT_QUERY_COLUMNS;
				final String orderBy = String.format("%s desc", "login_time");
				// At most 10 accounts, newest login_time first.
				final String limit = String.valueOf(10);
				Cursor c = null;
				if(!(db instanceof SQLiteDatabase)){
					c = db.query("history_account", columns, null, null, null, null, orderBy, limit);
				}else{
					c = NBSSQLiteInstrumentation.query((SQLiteDatabase) db,"history_account", columns, null, null, null, null, orderBy, limit);
				}
				if (c != null && c.moveToFirst())
				{
					final List<HistoryAccount> accountList = new ArrayList<HistoryAccount>(c.getCount());
					do
					{
						accountList.add(getHistoryAccountFromCursor(c));
					}while (c.moveToNext());
					rm.errorCode = 0; // errorCode
					rm.body = accountList;
				}
				else
				{
					rm.errorCode = 158;
				}
				if (c != null)
					c.close();
			}
			else
			{
				LogUtil.w(TAG, "queryHistoryAccountList->db is null");
				rm.errorCode = 155;
			}
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "queryHistoryAccountList->exception: %s", e.getMessage());
			rm.errorCode = 156;
		}
		finally
		{
			close(db);
		}
		return rm;
	}
	
	/**
	 * Code 0 means at least one row was removed and 158 that none matched. Code 155 means no
	 * database and 156 an exception.
	 */
	public ReturnMessage deleteHistoryAccount(final String historyAccount)
	{
		final ReturnMessage rm = new ReturnMessage();
		String whereClause = null;
		String[] whereArgs = null;
		// A null or empty name leaves the where clause null, which deletes every row of
		// history_account.
		if (!TextUtils.isEmpty(historyAccount))
		{
			whereClause = "user_account=?";
			whereArgs = new String[] { historyAccount };
		}
		SQLiteDatabase db  = null;
		try
		{
			db = getReadableDatabase();
			if (db != null && isDBNotLock(db))
			{
				int ret = 0;
				if(!(db instanceof SQLiteDatabase)){
					ret = db.delete("history_account", whereClause, whereArgs);
				}else{
					ret = NBSSQLiteInstrumentation.delete((SQLiteDatabase) db,"history_account", whereClause, whereArgs); 
				}
				if (ret > 0)
				{
					rm.errorCode = 0; // errorCode
				}
				else
				{
					rm.errorCode = 158;
				}
			}
			else
			{
				LogUtil.w(TAG, "queryHistoryAccount->db is null or locked, historyAccount = %s", historyAccount);
				rm.errorCode = 155;
			}
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "queryHistoryAccount->exception: %s", e.getMessage());
			rm.errorCode = 156;
		}
		finally
		{
			close(db);
		}
		return rm;
	}

	public ReturnMessage queryHistoryAccount(final String historyAccount)
	{
		final ReturnMessage rm = new ReturnMessage();
		String selection = null;
		String[] selectionArgs = null;
		final String limit = String.valueOf(1);
		// With a name, the query finds that account. With null or empty, no filter applies, so
		// limit 1 plus login_time desc returns the most recently logged-in account. On code 0,
		// body holds one HistoryAccount.
		if (!TextUtils.isEmpty(historyAccount))
		{
			selection = "user_account=?";
			selectionArgs = new String[] { historyAccount };
		}
		SQLiteDatabase db  = null;
		try
		{
			db = getReadableDatabase();
			if (db != null && isDBNotLock(db))
			{
				final String[] columns = ACCOUNT_QUERY_COLUMNS;
				final String orderBy = String.format("%s desc", "login_time");
				Cursor c = null;
				if(!(db instanceof SQLiteDatabase)){
					c = db.query("history_account", columns, selection, selectionArgs, null, null, orderBy,
							limit);
				}else{
					c = NBSSQLiteInstrumentation.query((SQLiteDatabase) db,"history_account", columns, selection, selectionArgs, null, null, orderBy,
							limit);
				}
				if (c != null && c.moveToFirst())
				{
					rm.body = getHistoryAccountFromCursor(c);
					rm.errorCode = 0; // errorCode
				}
				else
				{
					rm.errorCode = 158;
				}
				if (c != null)
					c.close();
			}
			else
			{
				LogUtil.w(TAG, "queryHistoryAccount->db is null or locked, historyAccount = %s", historyAccount);
				rm.errorCode = 155;
			}
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "queryHistoryAccount->exception: %s", e.getMessage());
			rm.errorCode = 156;
		}
		finally
		{
			close(db);
		}
		return rm;
	}
	
	public ReturnMessage clearAllServerUrl()
	{
		final ReturnMessage rm = new ReturnMessage();
		final ContentValues values = new ContentValues();
		// Blanks server_url, site_url and custom_code and sets site_id to 0 on every account row,
		// keeping names and passwords. An empty table updates 0 rows and yields -1.
		values.put("server_url", "");
		values.put("site_url", "");
		values.put("site_id", 0);
		values.put("custom_code", "");

		SQLiteDatabase db  = null;
		try
		{
			db = getWritableDatabase();
			if (db != null && isDBNotLock(db))
			{
				int count = 0;
				if(!(db instanceof SQLiteDatabase)){
					count = db.update("history_account", values, null, null);
				}else{
					
					count = NBSSQLiteInstrumentation.update((SQLiteDatabase) db,"history_account", values, null, null); 
				}
				if (count > 0)
				{
					LogUtil.i(TAG, "clearAllServerUrl->clear All server_url success");
					rm.errorCode = 0; // errorCode
				}
				else
				{
					LogUtil.e(TAG, "clearAllServerUrl->clear server_url failure");
					rm.errorCode = -1;
				}
			}
			else
			{
				rm.errorCode = 155;
			}
		}
		catch (SQLiteConstraintException e)
		{
			// SQLite failures map to distinct codes: 154 for a constraint, 151 for a full disk,
			// 150 for illegal state and 156 for anything else.
			LogUtil.e(TAG, "clearAllServerUrl-> constraint exception:", e);
			rm.errorCode = 154;
		}
		catch (SQLiteFullException e)
		{
			LogUtil.e(TAG, "clearAllServerUrl-> sqlite full exception: %s", e.getMessage());
			rm.errorCode = 151;
		}catch (IllegalStateException e){
			rm.errorCode = 150;
			LogUtil.w(TAG, "clearAllServerUrl -> IllegalStateException=>", e);
		} catch (Exception e)
		{
			LogUtil.e(TAG, "clearAllServerUrl-> db exception: %s", e.getMessage());
			rm.errorCode = 156;
		}
		finally
		{
			close(db);
		}
		
		return rm;
	}
	
	/**
	 * The cursor must come from a query using ACCOUNT_QUERY_COLUMNS, since fields are read by
	 * position in that order.
	 */
	public HistoryAccount getHistoryAccountFromCursor(final Cursor c)
	{
		final HistoryAccount account = new HistoryAccount();
		int i = 0;
		account.userAccount = c.getString(i++);
		account.avatarUrl = c.getString(i++);
		account.loginTime = c.getLong(i++);
		account.customCode = c.getString(i++);
		account.siteId = c.getInt(i++);
		account.serverUrl = c.getString(i++);
		account.lastManualLoginTime = c.getLong(i++);
		account.phoneNumber = c.getString(i++);
		account.isConfirmed = c.getInt(i++) == 0 ? false : true;
		// i advances even when the password is empty, so site_url is still read from index 10.
		final String pwdBase64 = c.getString(i++);
		if (!TextUtils.isEmpty(pwdBase64))
		{
			byte[] passwordBytes = Base64.decode(pwdBase64, Base64.DEFAULT);
			account.password = new String(passwordBytes);
		}
		account.siteUrl = c.getString(i++);
		return account;
	}
	
	/**
	 * Synchronized on the helper instance like the other two country-code methods, so those three
	 * run one at a time; the account methods are not synchronized.
	 */
	public synchronized CountryCode getCountryCodeByStr(final String codeStr)
	{
		Cursor c = null;
		CountryCode cCode = null;
		SQLiteDatabase db = null;
		// Returns null for an empty code, no match, no database or any exception; otherwise it
		// returns the first matching row.
		if (TextUtils.isEmpty(codeStr))
		{
			LogUtil.e(TAG, "getCountryCodeByStr-> invalid param of countrycode null");
		}
		else
		{
			try
			{
				db = getReadableDatabase();
				if (db != null && isDBNotLock(db))
				{
					final String selection = "country_code= ?";
					final String[] selectionArgs = new String[] { codeStr };
					final String[] colums = new String[] { "_id", "country_code",
					        "country_cn_name", "country_en_name" };
					if(!(db instanceof SQLiteDatabase)){
						c = db
							.query("country_code", colums, selection, selectionArgs, null, null, null);
					}else{
						c = NBSSQLiteInstrumentation
						.query((SQLiteDatabase) db,"country_code", colums, selection, selectionArgs, null, null, null);
					}
					if (!c.moveToFirst())
					{
						LogUtil.d(TAG, "getCountryCodeByStr->cursor is null or data is empty");
					}
					else
					{
						// Fields are read by position following colums: _id, country_code,
						// country_cn_name, country_en_name.
						int i = 0;
						cCode = new CountryCode();
						cCode.index = c.getInt(i++);
						cCode.countryCode = c.getString(i++);
						cCode.countryCHName = c.getString(i++);
						cCode.countryENName = c.getString(i++);
					}
				}
				else
				{
					LogUtil.e(TAG, "getCountryCodeByStr->db is locked");
				}
			}
			catch (Exception e)
			{
				LogUtil.e(TAG, "getCountryCodeByStr->exception", e);
			}
			finally
			{
				// Closing in finally releases the cursor even when reading throws.
				if (c != null)
					c.close();
				close(db);
			}
		}
		return cCode;
	}
	
	/**
	 * Sorted by country_en_name ascending. Every failure path assigns an empty list, so the result
	 * is never null.
	 */
	public synchronized List<CountryCode> queryCountryCodeList()
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		List<CountryCode> codeList = null;
		
		try
		{
			db = getReadableDatabase();
			if (db != null && isDBNotLock(db))
			{
				final String[] columns = new String[] { "_id", "country_code",
				        "country_cn_name", "country_en_name" };
				final String orderBy = String.format("%s asc", "country_en_name");
				if(!(db instanceof SQLiteDatabase)){
					c = db.query("country_code", columns, null, null, null, null, orderBy);
				}else{
					c = NBSSQLiteInstrumentation.query((SQLiteDatabase) db,"country_code", columns, null, null, null, null, orderBy); 
				}
				if (c == null)
				{
					LogUtil.w(TAG, "queryCountryCodeList->cursor is null");
					codeList = new ArrayList<CountryCode>(0);
				}
				else
				{
					if (!c.moveToFirst())
					{
						LogUtil.d(TAG, "queryCountryCodeList->cursor is null or data is empty");
						codeList = new ArrayList<CountryCode>(0);
					}
					else
					{
						codeList = new ArrayList<CountryCode>(c.getCount());
						do
						{
							int i = 0;
							CountryCode cCode = new CountryCode();
							cCode.index = c.getInt(i++);
							cCode.countryCode = c.getString(i++);
							cCode.countryCHName = c.getString(i++);
							cCode.countryENName = c.getString(i++);
							
							//将数据插入list中
							codeList.add(cCode);
						}while (c.moveToNext());
					}
				}
			}
			else
			{
				LogUtil.e(TAG, "queryCountryCodeList->db is locked");
				codeList = new ArrayList<CountryCode>(0);
			}
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "queryCountryCodeList->exception", e);
			codeList = new ArrayList<CountryCode>(0);
		}
		finally
		{
			if (c != null)
				c.close();
			close(db);
		}
		
		return codeList;
	}
	
	/**
	 * search countryCode list
	 * 
	 * @param keyword
	 * @param page ,page number start 1
	 * @param count ,page size
	 * @return
	 */
	public synchronized List<CountryCode> searchCountryCode(final String keyword, int page, int count)
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		List<CountryCode> codeList = null;
		// An empty keyword returns an empty list without touching the database; like
		// queryCountryCodeList, this never returns null.
		if (TextUtils.isEmpty(keyword))
		{
			LogUtil.w(TAG, "searchCountryCode->invalid param of keyword empty");
			codeList = new ArrayList<CountryCode>(0);
		}
		else
		{
			try
			{
				db = getReadableDatabase();
				if (db != null && isDBNotLock(db))
				{
					final String orderBy = String.format("%s asc", "country_en_name");
					final String[] columns = new String[] { "_id", "country_code",
					        "country_cn_name", "country_en_name" };
					String selection = "country_cn_name like ? or "
					        + "country_en_name like ? or "
					        + "country_code like ? ";
					// Substring match on either name column or the code. For example, keyword 86
					// becomes %86%. Any % or _ in the keyword also acts as a LIKE wildcard.
					final String likeArg = "%" + keyword + "%";
					final String[] selectionArgs = new String[] { likeArg, likeArg, likeArg };
					String limit = null;
					if(count>0){
						// Uses SQLite's offset,count form: page 3 with count 20 gives offset 40
						// and limit "40,20". A page of 0 or below is treated as page 1. A count of
						// 0 or less leaves limit null and returns every match.
						int index = page > 0 ? (page - 1) * count : 0;
						limit = index + "," + count;
					}
					if(!(db instanceof SQLiteDatabase)){
						c = db.query("country_code", columns, selection, selectionArgs, null, null, orderBy,limit);	
					}else{
						c = NBSSQLiteInstrumentation
								.query((SQLiteDatabase) db,"country_code", columns, selection, selectionArgs, null, null, orderBy,limit);
					}
					if (c == null)
					{
						LogUtil.w(TAG, "queryCountryCodeList->cursor is null");
						codeList = new ArrayList<CountryCode>(0);
					}
					else
					{
						if (!c.moveToFirst())
						{
							LogUtil.d(TAG, "queryCountryCodeList->cursor is null or data is empty");
							codeList = new ArrayList<CountryCode>(0);
						}
						else
						{
							codeList = new ArrayList<CountryCode>(c.getCount());
							do
							{
								int i = 0;
								CountryCode cCode = new CountryCode();
								cCode.index = c.getInt(i++);
								cCode.countryCode = c.getString(i++);
								cCode.countryCHName = c.getString(i++);
								cCode.countryENName = c.getString(i++);
								
								//将数据插入list中
								codeList.add(cCode);
							}while (c.moveToNext());
						}
					}
				}
				else
				{
					LogUtil.e(TAG, "queryCountryCodeList->db is locked");
					codeList = new ArrayList<CountryCode>(0);
				}
			}
			catch (Exception e)
			{
				LogUtil.e(TAG, "queryCountryCodeList->exception", e);
				codeList = new ArrayList<CountryCode>(0);
			}
			finally
			{
				if (c != null)
					c.close();
				close(db);
			}
		}
		
		return codeList;
	}

	/**
	 * @param instance the instance to set
	 */
	public static void setInstance(DeviceDBHelper instance)
	{
		// Replaces the shared instance without the getInstance lock. Passing null makes the next
		// getInstance build a fresh helper.
		DeviceDBHelper.instance = instance;
	}
}
