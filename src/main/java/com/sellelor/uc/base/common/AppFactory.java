/*
 * Hands out shared instances of DAOs, managers and the bitmap loader, kept in the application
 * object's cache under the class name. Each getter locks the class object of the type it returns,
 * looks in the cache, and on a miss builds the instance with the application as context and pushes
 * it, so two threads calling the same getter cannot both build one. getDBDao does the same by
 * reflection for any class with a public Context constructor, sharing both lock and cache key with
 * the typed getters. UserMgr and the two database helpers are delegated to their own getInstance
 * methods.
 */
package com.sellelor.uc.base.common;

import android.content.Context;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.db.AppInfoDAO;
import com.sellelor.uc.base.db.CallRecordDAO;
import com.sellelor.uc.base.db.ConferenceDAO;
import com.sellelor.uc.base.db.ContacterDAO;
import com.sellelor.uc.base.db.DBHelper;
import com.sellelor.uc.base.db.DeviceDBHelper;
import com.sellelor.uc.base.db.DiscussionDAO;
import com.sellelor.uc.base.db.ExpressionDAO;
import com.sellelor.uc.base.db.FileSummaryInfoDAO;
import com.sellelor.uc.base.db.FileTransportDAO;
import com.sellelor.uc.base.db.MessageDAO;
import com.sellelor.uc.base.db.SessionInfoDAO;
import com.sellelor.uc.base.db.SettingsDAO;
import com.sellelor.uc.base.db.TimestampDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.settings.SettingsMgr;
import com.sellelor.uc.biz.settings.SystemInit;
import com.sellelor.uc.biz.settings.UserMgr;

import net.tsz.afinal.FinalBitmap;

public class AppFactory {
    private static final String TAG = "AppFactory";

    public static MessageDAO getMessageDAO() {
        synchronized (MessageDAO.class) {
            // A null result means not cached yet; the cast assumes that only a MessageDAO was
            // stored under this key.
            Object obj = MyApplication.getInstance().pullFromCache(MessageDAO.class.getName());
            MessageDAO msgDAO = null;
            if (obj != null) {
                msgDAO = (MessageDAO) obj;
            } else {
                msgDAO = new MessageDAO(MyApplication.getInstance());
                MyApplication.getInstance().pushToCache(MessageDAO.class.getName(), msgDAO);
            }

            return msgDAO;
        }
    }

    public static ContacterDAO getContacterDAO() {
        // Because it locks ContacterDAO.class and uses its class name as key, this getter and
        // getDBDao(ContacterDAO.class) wait on one monitor and return the same cached object.
        synchronized (ContacterDAO.class) {
            Object obj = MyApplication.getInstance().pullFromCache(ContacterDAO.class.getName());
            ContacterDAO contactDAO = null;
            if (obj != null) {
                contactDAO = (ContacterDAO) obj;
            } else {
                contactDAO = new ContacterDAO(MyApplication.getInstance());
                MyApplication.getInstance().pushToCache(ContacterDAO.class.getName(), contactDAO);
            }
            return contactDAO;
        }
    }

    public static DiscussionDAO getDiscussionDAO() {
        synchronized (DiscussionDAO.class) {
            Object obj = MyApplication.getInstance().pullFromCache(DiscussionDAO.class.getName());
            DiscussionDAO grpDAO = null;
            if (obj != null) {
                grpDAO = (DiscussionDAO) obj;
            } else {
                grpDAO = new DiscussionDAO(MyApplication.getInstance());
                MyApplication.getInstance().pushToCache(DiscussionDAO.class.getName(), grpDAO);
            }

            return grpDAO;
        }

    }

    public static ConferenceDAO getConferenceDAO() {
        synchronized (ConferenceDAO.class) {
            Object obj = MyApplication.getInstance().pullFromCache(ConferenceDAO.class.getName());
            ConferenceDAO confDAO = null;
            if (obj != null) {
                confDAO = (ConferenceDAO) obj;
            } else {
                confDAO = new ConferenceDAO(MyApplication.getInstance());
                MyApplication.getInstance().pushToCache(ConferenceDAO.class.getName(), confDAO);
                // Logs only when an instance is built, not on cache hits.
                LogUtil.i(TAG, "getConferenceDAO->create a new confDAO: %s", confDAO);
            }

            return confDAO;
        }

    }

    public static SettingsDAO getSettingDAO() {
        synchronized (SettingsDAO.class) {
            Object obj = MyApplication.getInstance().pullFromCache(SettingsDAO.class.getName());
            SettingsDAO settingsDAO = null;
            if (obj != null) {
                settingsDAO = (SettingsDAO) obj;
            } else {
                settingsDAO = new SettingsDAO(MyApplication.getInstance());
                MyApplication.getInstance().pushToCache(SettingsDAO.class.getName(), settingsDAO);
                LogUtil.i(TAG, "getSettingActivityDAO->create a new settingsDAO: %s", settingsDAO);
            }

            return settingsDAO;
        }

    }

    // 获取文件传输DAO
    public static FileTransportDAO getFTDAO() {
        // On a hit the cache is left unchanged; pushToCache runs only when nothing was found.
        synchronized (FileTransportDAO.class) {
            Object obj = MyApplication.getInstance().pullFromCache(FileTransportDAO.class.getName());
            FileTransportDAO ftDAO = null;
            if (obj != null) {
                ftDAO = (FileTransportDAO) obj;

            } else {
                ftDAO = new FileTransportDAO(MyApplication.getInstance());
                MyApplication.getInstance().pushToCache(FileTransportDAO.class.getName(), ftDAO);
            }
            return ftDAO;
        }
    }

    // 会话信息存储DAO
    public static SessionInfoDAO getSessionInfoDAO() {
        // Each getter holds its own class lock, so building a SessionInfoDAO does not block
        // callers of the other getters.
        synchronized (SessionInfoDAO.class) {
            Object obj = MyApplication.getInstance().pullFromCache(SessionInfoDAO.class.getName());
            SessionInfoDAO sessionDAO = null;
            if (obj != null) {
                sessionDAO = (SessionInfoDAO) obj;
            } else {
                sessionDAO = new SessionInfoDAO(MyApplication.getInstance());
                MyApplication.getInstance().pushToCache(SessionInfoDAO.class.getName(), sessionDAO);
            }

            return sessionDAO;
        }

    }

    public static SettingsMgr getSettingsMgr() {
        synchronized (SettingsMgr.class) {
            Object obj = MyApplication.getInstance().pullFromCache(SettingsMgr.class.getName());
            SettingsMgr setMgr = null;
            if (obj != null) {
                setMgr = (SettingsMgr) obj;
            } else {
                // SettingsMgr is built with no arguments, unlike the DAOs, but is locked and
                // cached the same way.
                setMgr = new SettingsMgr();
                MyApplication.getInstance().pushToCache(SettingsMgr.class.getName(), setMgr);
            }

            return setMgr;
        }
    }

    public static AppInfoDAO getAppInfoDAO() {
        synchronized (AppInfoDAO.class) {
            Object obj = MyApplication.getInstance().pullFromCache(AppInfoDAO.class.getName());
            AppInfoDAO appInfoDAO = null;
            if (obj != null) {
                appInfoDAO = (AppInfoDAO) obj;
            } else {
                appInfoDAO = new AppInfoDAO(MyApplication.getInstance());
                MyApplication.getInstance().pushToCache(AppInfoDAO.class.getName(), appInfoDAO);
            }
            return appInfoDAO;
        }
    }


    public static UserMgr getUserMgr() {
        // Nothing is cached or locked here; UserMgr keeps its own instance behind getInstance.
        return UserMgr.getInstance();
    }


    public static FinalBitmap getFinalBitmap() {
        synchronized (FinalBitmap.class) {
            Object obj = MyApplication.getInstance().pullFromCache(FinalBitmap.class.getName());
            FinalBitmap finalBitmap = null;
            if (obj != null) {
                finalBitmap = (FinalBitmap) obj;
            } else {
                // On a miss the loader comes from SystemInit.initBitmapCache, still inside the
                // FinalBitmap.class lock, so concurrent first callers share one loader.
                finalBitmap = SystemInit.initBitmapCache(MyApplication.getInstance());
                MyApplication.getInstance().pushToCache(FinalBitmap.class.getName(), finalBitmap);
            }
            return finalBitmap;
        }
    }

    public static TimestampDAO getTimestampDAO() {
        synchronized (TimestampDAO.class) {
            Object obj = MyApplication.getInstance().pullFromCache(TimestampDAO.class.getName());
            TimestampDAO instance = null;
            if (obj != null) {
                instance = (TimestampDAO) obj;
            } else {
                instance = new TimestampDAO(MyApplication.getInstance());
                MyApplication.getInstance().pushToCache(TimestampDAO.class.getName(), instance);
            }
            return instance;
        }
    }

    public static FileSummaryInfoDAO getFileSummaryInfoDAO() {
        synchronized (FileSummaryInfoDAO.class) {
            Object obj = MyApplication.getInstance().pullFromCache(FileSummaryInfoDAO.class.getName());
            FileSummaryInfoDAO instance = null;
            if (obj != null) {
                instance = (FileSummaryInfoDAO) obj;
            } else {
                instance = new FileSummaryInfoDAO(MyApplication.getInstance());
                MyApplication.getInstance().pushToCache(FileSummaryInfoDAO.class.getName(), instance);
            }
            return instance;
        }
    }

    public static CallRecordDAO getCallRecordDAO() {
        synchronized (CallRecordDAO.class) {
            Object obj = MyApplication.getInstance().pullFromCache(CallRecordDAO.class.getName());
            CallRecordDAO instance = null;
            if (obj != null) {
                instance = (CallRecordDAO) obj;
            } else {
                // The typed getters catch nothing, so a constructor exception reaches the caller
                // and nothing is cached.
                instance = new CallRecordDAO(MyApplication.getInstance());
                MyApplication.getInstance().pushToCache(CallRecordDAO.class.getName(), instance);
            }
            return instance;
        }
    }

    public static ExpressionDAO getExpressionDAO() {
        // This locks on ExpressionDAO.class, so it serialises with getDBDao(ExpressionDAO.class).
        synchronized (ExpressionDAO.class) {
            Object obj = MyApplication.getInstance().pullFromCache(ExpressionDAO.class.getName());
            ExpressionDAO instance = null;
            if (obj != null) {
                instance = (ExpressionDAO) obj;
            } else {
                instance = new ExpressionDAO(MyApplication.getInstance());
                MyApplication.getInstance().pushToCache(ExpressionDAO.class.getName(), instance);
            }
            return instance;
        }
    }

    /**
     * 获取以 Context 为构造参数的数据访问层实例（带缓存）
     */
    @SuppressWarnings("unchecked")
	public static <T> T getDBDao(Class<T> t) {
    	// Returns the cached instance of t, or builds one through t's public constructor taking a
    	// Context; returns null for a null class or when the lookup or construction fails.
    	T dbDao = null;
    	if (t == null) {
    		return dbDao;
    	}
    	// Locking the Class object matches the typed getters, so getDBDao(MessageDAO.class) and
    	// getMessageDAO() wait on the same monitor.
    	synchronized (t) {
    		try {
    			// The cast to T is unchecked and erased, so a wrongly typed cache entry only fails
    			// where the caller uses the result.
    			dbDao = (T) MyApplication.getInstance().pullFromCache(t.getName());
        		if (dbDao == null) {
        			// getConstructor finds only a public constructor whose single parameter is
        			// Context; a class without one throws NoSuchMethodException, which is caught
        			// below.
        			dbDao = t.getConstructor(Context.class).newInstance(MyApplication.getInstance());
        			if (dbDao != null) {
        				MyApplication.getInstance().pushToCache(t.getName(),dbDao);
        			}
        		}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, a throwing constructor included, is logged and turns into null with
				// nothing cached, so the next call tries again.
				LogUtil.e(TAG, "getDBDao->get db dao error!"+e.toString());
				dbDao = null;
			}
		}
    	return dbDao;
    }

    public static DBHelper getDBHelper() {
        // Delegated to DBHelper.getInstance with the application object; any caching is up to that
        // class, as with DeviceDBHelper below.
        return DBHelper.getInstance(MyApplication.getInstance());
    }

    public static DeviceDBHelper getDeviceDBHelper() {
        return DeviceDBHelper.getInstance(MyApplication.getInstance());
    }
}
