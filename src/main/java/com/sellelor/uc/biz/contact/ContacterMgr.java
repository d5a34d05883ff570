/*
 * Keeps an in-memory cache of contacters and keeps it in step with the local database (reached
 * through AppFactory's DAO) and the remote contact client. Most reads try the cache or the
 * database first and fall back to a server request. Server results are saved to the database and
 * then cached through cacheContacterByUserId. The cache holds the same objects in two views: a
 * SparseArray keyed by user id for lookups, and a sorted list for display that
 * cacheContacterByUserId fills only with the user's own contacts. Relation-change and card-version
 * messages update the DAO, then the cache, then send broadcasts.
 */
package com.sellelor.uc.biz.contact;

import android.content.Intent;
import android.util.SparseArray;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.contact.ContacterTask;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.ContacterDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.contacter.UCContacterClient;
import com.sellelor.uc.thrift.CardUpdateContent;
import com.sellelor.uc.thrift.ContacterRelationUpdateMessageId;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang.ArrayUtils;

/**
 * Process-wide singleton, so every caller sees and clears the same cache. Most cache work runs
 * under the instance's monitor, either through synchronized methods or the explicit block in
 * getAllContactersFromLocal.
 */
public class ContacterMgr {

    /**
     * Used as the log tag and also as the lock object for contacterFirstSyncState, which keeps
     * that flag apart from the instance monitor that guards the cache.
     */
    private static final String TAG = ContacterMgr.class.getSimpleName();

    /**
     * Created once by getInstance. getAllContactersFromLocal locks on it, which is the same
     * monitor the synchronized instance methods use.
     */
    private static ContacterMgr instance;

    /**
     * Lookup view keyed by userID. It can hold any cached contacter, including the current user
     * and people who are not the user's contacts. It stays null until a load or a first
     * cacheContacterByUserId call, and while it is null getContacterFromCache returns null without
     * starting a fetch.
     */
    private SparseArray<Contacter> mContacterArray;
    /**
     * Display view, kept sorted by Contacter's natural ordering. It holds the same objects as the
     * array, but cacheContacterByUserId adds only entries that are the user's contacts and are not
     * the current user.
     */
    private List<Contacter> mContacters;
    /**
     * Set by callers through the setter and reset to 0 by clearCache; the code here attaches no
     * other meaning to its values.
     */
    private volatile int contacterFirstSyncState = 0;

    private ContacterMgr() {
    }

    /**
     * Double-checked creation: the unlocked test skips locking once the instance exists, and the
     * second test inside the lock stops two racing threads from each building one.
     */
    public static ContacterMgr getInstance() {
        if (instance == null) {
            synchronized (ContacterMgr.class) {
                if (instance == null) {
                    instance = new ContacterMgr();
                }
            }
        }
        return instance;
    }

    /**
     * Locks on TAG instead of the instance, so reading the flag never waits behind a long cache
     * rebuild.
     */
    public int getContacterFirstSyncState() {
        synchronized (TAG) {
            return contacterFirstSyncState;
        }
    }

    public void setContacterFirstSyncState(int contacterFirstSyncState) {
        synchronized (TAG) {
            this.contacterFirstSyncState = contacterFirstSyncState;
        }
    }

    /**
     * Empties and drops both views. A later getContacters call then reloads them from the
     * database. Lists handed out earlier by getContacters are separate copies and keep their
     * contents.
     */
    public synchronized void clearContacterCache() {
        if (mContacters != null) {
            mContacters.clear();
            mContacters = null;
        }

        if (mContacterArray != null) {
            mContacterArray.clear();
            mContacterArray = null;
        }
        System.gc();
    }

    /**
     * Runs under the instance monitor and also resets the first-sync flag to 0, so a later caller
     * sees the state as not yet synced.
     */
    public synchronized void clearCache() {
        clearContacterCache();
        contacterFirstSyncState = 0;
    }

    /**
     * Cache-only lookup. A miss returns null and may start a background fetch (see
     * getContacterFromCache). The array comes back as [avatarUrl, realName].
     */
    public synchronized String[] getNameAndAvatar(int key) {
        Contacter temp = getContacterFromCache(key);
        return temp == null ? null : createNameAvatarArray(temp);
    }

    public synchronized String getAvatar(int key) {
        Contacter temp = getContacterFromCache(key);
        return temp == null ? null : temp.avatarUrl;
    }

    public synchronized String getName(int key) {
        return getName(key, false);
    }

    /**
     * needNotify is handed to the background task that a cache miss starts.
     */
    public synchronized String getName(int key, boolean needNotify) {
        Contacter temp = getContacterFromCache(key, needNotify);
        return temp == null ? null : temp.realName;
    }

    /**
     * Order is avatar first, then name, the same order getNameAndAvatar returns. A null contacter
     * gives null.
     */
    public String[] createNameAvatarArray(Contacter temp) {
        return temp == null ? null : new String[] {temp.avatarUrl, temp.realName};
    }


    public synchronized Contacter getContacterFromCache(int contacterId) {
        return getContacterFromCache(contacterId, false);
    }

    /**
     * Never blocks on I/O. A hit returns the cached object. A miss starts a ContacterTask for that
     * id on the common pool and returns null at once. Ids of 0 or less, or a cache that is not
     * loaded yet, return null without starting any task.
     */
    public synchronized Contacter getContacterFromCache(int contacterId, boolean needNotify) {
        Contacter contacter = null;
        if (contacterId > 0 && mContacterArray != null) {
            contacter = mContacterArray.get(contacterId);
            if (contacter == null) {
                ContacterTask mContacterTask = new ContacterTask(null, contacterId, null);
                mContacterTask.needNotify = needNotify;
                try {
                    mContacterTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                } catch (RejectedExecutionException e) {
                    LogUtil.w(TAG, "Asynctask is more than 128");
                }
            }
        }
        return contacter;
    }

    /**
     * Fills both cache views from the database and ignores the returned message.
     */
    public void initMemoryCache() {
        ContacterMgr.getInstance().getAllContactersFromLocal();
    }

    /**
     * Resolves a contacter without going to the network. For the current user it returns the app's
     * UserInfo object and caches it under that id. Any other id tries the cache, then the
     * database, and caches a database hit. It returns null when both miss. The method is not
     * synchronized, so its cache read runs outside the instance lock.
     */
    public Contacter getContacter(int contacterID) {
        Contacter contacter = null;
        int userid = MyApplication.getInstance().getAppUserId();
        if (userid == contacterID) {
            UserInfo user = MyApplication.getInstance().getUserInfo();
            contacter = user;
            cacheContacterByUserId(user.userID, user);
        } else {
            if (mContacterArray != null) {
                contacter = mContacterArray.get(contacterID);
                if (contacter != null) {
                    return contacter;
                }
            }

            ReturnMessage dbRm = AppFactory.getContacterDAO().queryUserInfo(contacterID);
            if (dbRm.isSuccessFul()) {
                contacter = (Contacter)dbRm.body;
                cacheContacterByUserId(contacter.userID, contacter);
            }
        }
        return contacter;
    }

    /**
     * Reads only the database and leaves the memory cache untouched. A failure is logged and
     * returns null.
     */
    public Contacter getContacterDetailInfo(int contacterID) {
        ReturnMessage dbRm = AppFactory.getContacterDAO().queryUserInfo(contacterID);
        Contacter contacter;
        if (dbRm.isSuccessFul()) {
            contacter = (Contacter)dbRm.body;
        } else {
            contacter = null;
            LogUtil.e(TAG, "getContacterDetailInfo failed");
        }
        return contacter;
    }

    public ReturnMessage getContacterCard(int contacterID) {
        return getContacterCard(contacterID, false);
    }

    /**
     * Returns error code 101 for ids of 0 or less. Otherwise it reads the database unless
     * syncfromServer is set, and goes to the server when that read fails or when forced. A
     * database hit for the current user whose detail.fellowNum is 0 is cached first and then
     * refreshed from the server anyway. Example: syncfromServer=false and the database has no row,
     * so the server path runs. A server failure returns the client's message and replaces the
     * database result.
     */
    public ReturnMessage getContacterCard(int contacterID, boolean syncfromServer) {
        ReturnMessage rm;
        if (contacterID <= 0) {
            rm = new ReturnMessage(101);
        } else {
            rm = new ReturnMessage();
            boolean getFromServer = false;
            if (!syncfromServer) {
                rm = AppFactory.getContacterDAO().queryUserInfo(contacterID);
                if (rm.isSuccessFul()) {
                    Contacter contacter = (Contacter)rm.body;

                    int id = MyApplication.getInstance().getAppUserId();
                    // The current user's card with zero fellows is treated as incomplete, so a
                    // server reload is forced.
                    if (id == contacterID && contacter != null && contacter.detail.fellowNum == 0) {
                        getFromServer = true;
                    }

                    cacheContacterByUserId(contacterID, contacter);
                } else {
                    getFromServer = true;
                }
            } else {
                getFromServer = true;
            }

            if (getFromServer) {
                LogUtil.d(TAG, "get this contacter info from server");
                // The local copy is read only for its isMyContacter flag, because the server
                // record's flag gets overwritten below.
                Contacter c = getContacter(contacterID);
                boolean isMycontacter = false;
                if (c != null) {
                    isMycontacter = c.isMyContacter;
                }

                rm = UCContacterClient.getInstance().requestContacterInfo(new int[]{contacterID}, 1);
                if (rm.isSuccessFul()) {
                    @SuppressWarnings("unchecked")
                    List<Contacter> contacterList = (List<Contacter>)rm.body;
                    int len = contacterList.size();
                    if (len > 0) {
                        Contacter contacter = contacterList.get(0);
                        // Keeps the local contact relationship, so a card refresh does not drop
                        // this person from the contact list when the record is cached.
                        contacter.isMyContacter = isMycontacter;
                        AppFactory.getContacterDAO().saveOrUpdateContacter(contacter);
                        AppFactory.getContacterDAO().saveTags(contacterID, contacter.detail.user_tags);
                        cacheContacterByUserId(contacterID, contacter);

                        rm.body = contacter;
                        // other=true marks a result that came from the server; body is then the
                        // single Contacter, not a list.
                        rm.other = true;
                    } else {
                        // A success with no records is turned into errorCode -1 with a null body.
                        rm.errorCode = -1;
                        rm.body = null;
                    }
                }
            }
        }

        return rm;
    }

    public ReturnMessage getContacterList(int[] contacterIDs) {
        return getContacterList(contacterIDs, 0);
    }

    public ReturnMessage getContacterList(int[] contacterIDs, int detail_info) {
        return getContacterList(contacterIDs, detail_info, 0);
    }

    /**
     * A null or empty id array skips the request and returns null, so callers must check for that.
     * On success every returned contacter is saved with update-on-conflict, its tags are saved,
     * and it is cached; body stays the list.
     */
    public ReturnMessage getContacterList(int[] contacterIDs, int detail_info, int need_check_visable) {
        ReturnMessage rm = null;
        if(contacterIDs != null && contacterIDs.length > 0) {
            rm = UCContacterClient.getInstance().requestContacterInfo(contacterIDs, detail_info, need_check_visable);
            if(rm.isSuccessFul()) {
                @SuppressWarnings("unchecked")
                List<Contacter> contacters = (List<Contacter>)rm.body;

                saveContacterList(contacters, true);
            }
        }

        return rm;
    }

    /**
     * Merges database hits with a server fetch for the ids the database lacked. Example: ids
     * {1,2,3} and the database returns 1 and 3. removeElement leaves {2}, only 2 is fetched, and
     * the body lists 1, 3, then 2. The result stays -1 unless a lookup succeeds. A server failure
     * after a database hit still returns success with the partial list.
     */
    public ReturnMessage getStaffList(int depid, int[] ids) {
        ReturnMessage rm;
        if (ids != null && ids.length > 0) {
            rm = new ReturnMessage(-1);
            ArrayList<Contacter> staffList = new ArrayList<Contacter>(0);
            ReturnMessage localRm = AppFactory.getDBDao(ContacterDAO.class).queryStaffListByIds(ids);
            if (localRm.isSuccessFul()) {
                @SuppressWarnings("unchecked")
                ArrayList<Contacter> localEntities = (ArrayList<Contacter>)localRm.body;
                staffList.addAll(localEntities);
                rm.errorCode = 0;
                rm.body = staffList;

                if (!VerifyUtil.isNullOrEmpty(localEntities)) {
                    for (Contacter contacter : localEntities) {
                        // removeElement returns a new array with one occurrence removed, so the
                        // reassignment is needed for the shrink to take effect.
                        ids = ArrayUtils.removeElement(ids, contacter.userID);
                    }
                }
            }

            if (ids != null && ids.length > 0) {
                ReturnMessage serverRm = getStaffListByIds(ids);
                if (serverRm.isSuccessFul()) {
                    staffList.addAll((ArrayList<Contacter>)serverRm.body);
                    rm.errorCode = 0;
                    rm.body = staffList;
                }
            }
        } else {
            rm = new ReturnMessage(-1);
        }

        return rm;
    }

    /**
     * Fetches in batches of 100 and saves each batch to the staff table before sending the next.
     * Example: 250 ids give count=2 and left=50, so it requests ids[0..99], ids[100..199], then
     * ids[200..249]. The first failing batch is returned at once, and earlier batches stay saved.
     * Fewer than 100 ids means one request, and the client's own message is returned.
     */
    public ReturnMessage getStaffListByIds(int[] ids) {
        ReturnMessage rm;
        if (ids != null && ids.length > 0) {
            int interval = 100;
            int count = ids.length / interval;
            int left = ids.length % interval;
            if (count > 0) {
                List<Contacter> data = new ArrayList<Contacter>(ids.length);
                int i = 0;
                int[] temp;
                for (; i < count; i++) {
                    temp = new int[interval];
                    System.arraycopy(ids, i * interval, temp, 0, interval);
                    rm = UCContacterClient.getInstance().requestContacterInfo(temp);
                    if (rm.isSuccessFul()) {
                        @SuppressWarnings("unchecked")
                        List<Contacter> contacters = (List<Contacter>)rm.body;
                        AppFactory.getDBDao(ContacterDAO.class).saveOrUpdateStaffList(contacters);
                        data.addAll(contacters);
                    } else {
                        return rm;
                    }
                }

                if (left > 0) {
                    temp = new int[left];
                    // After the loop i equals count, so the remainder starts right after the last
                    // full batch.
                    System.arraycopy(ids, i * interval, temp, 0, left);
                    rm = UCContacterClient.getInstance().requestContacterInfo(temp);
                    if (rm.isSuccessFul()) {
                        @SuppressWarnings("unchecked")
                        List<Contacter> contacters = (List<Contacter>)rm.body;
                        AppFactory.getDBDao(ContacterDAO.class).saveOrUpdateStaffList(contacters);
                        data.addAll(contacters);
                    } else {
                        return rm;
                    }
                }

                ReturnMessage re = new ReturnMessage();
                re.errorCode = 0;
                re.body = data;
                return re;
            } else {
                rm = UCContacterClient.getInstance().requestContacterInfo(ids);
                if (rm.isSuccessFul()) {
                    @SuppressWarnings("unchecked")
                    List<Contacter> contacters = (List<Contacter>)rm.body;
                    AppFactory.getDBDao(ContacterDAO.class).saveOrUpdateStaffList(contacters);
                }
            }
        } else {
            rm = new ReturnMessage(-1);
        }
        return rm;
    }

    /**
     * Unwraps the one-element list into a single Contacter, or a null body, and keeps the success
     * code.
     */
    public ReturnMessage getContacterByIdFromServer(int contacterId, int basic_infom, int need_check_visable) {
        ReturnMessage rm = getContacterList(new int[] {contacterId}, basic_infom, need_check_visable);
        if(rm.isSuccessFul()) {
            @SuppressWarnings("unchecked")
            List<Contacter> contacters = (List<Contacter>)rm.body;
            rm.body = contacters != null && contacters.size() > 0 ? contacters.get(0) : null;
        }

        return rm;
    }

    /**
     * Queries the database before taking the lock, so the disk read does not block other cache
     * users. It then rebuilds both views under the instance monitor, and a null body becomes an
     * empty list. The array is filled before the list is sorted; sorting changes only the list's
     * order. The database message is returned unchanged.
     */
    public ReturnMessage getAllContactersFromLocal() {
        ReturnMessage rm = AppFactory.getContacterDAO().queryContacterList();
        synchronized (instance) {
            clearContacterCache();
            mContacters = rm.body != null ? (List<Contacter>)rm.body : new ArrayList<Contacter>(0);
            if (mContacters != null) {
                mContacterArray = new SparseArray<Contacter>(mContacters.size());
                for (Contacter contacter : mContacters) {
                    mContacterArray.put(contacter.userID, contacter);
                }
                Collections.sort(mContacters);
            }
            return rm;
        }
    }

    /**
     * Creates either view on first use and always puts the object into the id array, replacing any
     * older entry. Only the user's contacts other than the current user go into the display list.
     * An equal entry is replaced in place and the list is not re-sorted; a new one is appended,
     * the list is re-sorted, and the newContacter broadcast is sent. Turning the flag off does not
     * remove an entry here; removeMyContacterCache does that.
     */
    public synchronized void cacheContacterByUserId(int userId, Contacter con) {
        if (mContacters == null) {
            mContacters = new ArrayList<Contacter>(0);
        }

        if (mContacterArray == null) {
            mContacterArray = new SparseArray<Contacter>();
        }

        mContacterArray.put(userId, con);
        //仅加暂缓的CacheList用于页面显示
        if (con.isMyContacter && con.userID != MyApplication.getInstance().getAppUserId()) {
            // indexOf matches by Contacter.equals, so a fresh object for the same person can
            // replace the stale one.
            int index = mContacters.indexOf(con);
            if (index >= 0) {
                mContacters.set(index, con);
            } else {
                mContacters.add(con);
                Collections.sort(mContacters);
            }
            BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.newContacter"));
        }
    }

    /**
     * Drops the entry from both views and broadcasts. It does nothing unless both views exist and
     * the id is in the array. List removal goes by the object found in the array, matched through
     * equals.
     */
    public synchronized void removeContacterCacheByUserId(int userId) {
        if (mContacterArray != null && mContacters != null) {
            Contacter c = mContacterArray.get(userId);
            if (c != null) {
                mContacterArray.remove(userId);

                mContacters.remove(c);
                Collections.sort(mContacters);
                BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.newContacter"));
            }
        }
    }

    /**
     * Removes the person only from the display list and keeps the id array entry, so name and
     * avatar lookups keep working after a contact is deleted.
     */
    public synchronized void removeMyContacterCache(int userId) {
        if (mContacters != null && mContacterArray != null ) {
            Contacter c = mContacterArray.get(userId);
            if (c != null) {
                mContacters.remove(c);
                Collections.sort(mContacters);
                BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.newContacter"));
            }
        }
    }

    /**
     * Loads from the database on first use. It returns a copy made under the lock, so callers can
     * iterate while the cache changes. The emptiness test runs before the lock is taken.
     */
    public List<Contacter> getContacters() {
        if (mContacters == null) {
            getAllContactersFromLocal();
        }
        synchronized (this) {
            return mContacters == null ? null : new ArrayList<Contacter>(mContacters);
        }
    }

    /**
     * Checks the id and passes the page and count unchanged to the workmate request; ids of 0 or
     * less give code 101.
     */
    public ReturnMessage getFellowsFromServer(int contacterID, int page, int count) {
        ReturnMessage message;

        if (contacterID <= 0) {
            LogUtil.e(TAG, "getOrganizationList->param of orgID less than 0");
            message = new ReturnMessage(101);
        } else {
            message = UCContacterClient.getInstance().requestWorkmateList(contacterID, page, count);
        }

        return message;
    }

    /**
     * Makes one request for page 1 with up to 1000 entries, then strips entries marked deleted
     * from the returned list.
     */
    public ReturnMessage getCloudUserFromServer() {
        return filterDeletedContacter(UCContacterClient.getInstance().requestContacterList(1, 1000, 0L, 1));
    }

    /**
     * Same single-page request with a different list type argument, also filtered for deleted
     * entries.
     */
    public ReturnMessage getTaskUserFromServer() {
        return filterDeletedContacter(UCContacterClient.getInstance().requestContacterList(1, 1000, 0L, 2));
    }

    /**
     * Incremental sync from the stored last_contactersync_time. It pages with pageSize 200 until a
     * page comes back shorter. Example: 450 changes give pages of 200, 200, 50, and the loop stops
     * after the third. Each page is saved, then its ids are flagged as contacts or not by
     * isDelete. A failed page breaks the loop and returns that failure. In that case no tag sync
     * runs and the timestamp is not advanced, so the next call starts from the same point.
     */
    public ReturnMessage getContactersFromServer() {
        int page = 0, pageSize = 200, count = 0;
        ReturnMessage rm;
        long lastRequestTime = PreferenceMgr.getUserInstance().getLongConfigValue(
                "last_contactersync_time");
        long nowSyncTime = 0;
        do {
            rm = UCContacterClient.getInstance().requestContacterList(++page, pageSize, lastRequestTime);
            if (rm.isSuccessFul()) {
                @SuppressWarnings("unchecked")
                List<Contacter> contacterList = (List<Contacter>)rm.body;
                count = contacterList == null ? 0 : contacterList.size();
                AppFactory.getContacterDAO().saveOrUpdateContacterList(contacterList);
                if (count > 0) {
                    // Splits the page by isDelete so that one setMyContacter call per group
                    // updates the relationship flags.
                    List<Integer> addList = new ArrayList<Integer>(count / 2);
                    List<Integer> deleteList = new ArrayList<Integer>(count / 2);
                    for (Contacter c : contacterList) {
                        if (c.isDelete == 1) {
                            deleteList.add(c.userID);
                        } else {
                            addList.add(c.userID);
                        }
                    }

                    if (!addList.isEmpty()) {
                        int[] add = new int[addList.size()];
                        int c = 0;
                        for (Integer i : addList) {
                            add[c++] = i.intValue();
                        }

                        AppFactory.getContacterDAO().setMyContacter(add, true);
                    }

                    if (!deleteList.isEmpty()) {
                        int[] delete = new int[deleteList.size()];
                        int c = 0;
                        for (Integer i : deleteList) {
                            delete[c++] = i.intValue();
                        }
                        AppFactory.getContacterDAO().setMyContacter(delete, false);
                    }
                }
                // 获取服务器的同步时间
                if (page == 1) {
                    // Only the first page's value is kept; the client's errorMessage field carries
                    // it. An unparsable value falls back to the device clock.
                    nowSyncTime = StringUtil.parseStringToLong(rm.errorMessage, System.currentTimeMillis());
                }
            } else {
                LogUtil.e(TAG, "getContactersFromServer->error code:%d", rm.errorCode);
                break;
            }
        } while (count >= pageSize);

        if (rm.isSuccessFul()) {

            // Tag sync covers every contact id held locally, not only the ids changed in this run,
            // and uses the same starting time as the contact pages.
            ReturnMessage tempRm = AppFactory.getContacterDAO().queryContacterUserIds();
            if (tempRm.isSuccessFul()) {
                int[] userIds = (int[])tempRm.body;
                rm = UCContacterClient.getInstance().requestSyncTagList(userIds, lastRequestTime);
                if (rm.isSuccessFul()) {
                    // 保存标签同步的数据
                    AppFactory.getContacterDAO().saveOrUpdateCustomTags((List<CustomTag>)rm.body);

                    // 记录同步时间
                    if (nowSyncTime > 0) {
                        // The new time is stored only after the tags are saved, so a tag failure
                        // leads to the whole window being fetched again.
                        PreferenceMgr.getUserInstance().setLongConfigValue("last_contactersync_time", nowSyncTime);
                    }
                }
            }

            // count holds the size of the last page only; when it is positive, both cache views
            // are rebuilt from the database.
            if (count > 0) {
                getAllContactersFromLocal();
            }
        }
        return rm;
    }

    /**
     * Rejects ids of 0 or less with code 101 before making the request.
     */
    public ReturnMessage addStarContacter(int userID) {
        ReturnMessage message;

        if (userID <= 0) {
            LogUtil.e(TAG, "addConcern->request param is invalid, userID = %d", userID);
            message = new ReturnMessage(101);
        } else {
            message = UCContacterClient.getInstance().addStarContacter(userID);
        }

        return message;
    }

    /**
     * updateWhenConflict chooses the DAO's save-or-update call or its plain save call. Each
     * contacter's tags are then saved and the contacter is cached, which can also refresh the
     * display list. A null list does nothing. Each element needs a non-null detail for its tags to
     * be read.
     */
    public void saveContacterList(List<Contacter> contacters, boolean updateWhenConflict) {
        if (contacters != null) {
            if (updateWhenConflict) {
                AppFactory.getContacterDAO().saveOrUpdateContacterList(contacters);
            } else {
                AppFactory.getContacterDAO().saveContacterList(contacters);
            }

            for (Contacter contacter : contacters) {
                AppFactory.getContacterDAO().saveTags(contacter.userID, contacter.detail.user_tags);
                cacheContacterByUserId(contacter.userID, contacter);
            }
        }
    }

    /**
     * Local state changes only after the server confirms: the database flag is cleared and the
     * person leaves the display list, while the id lookup entry stays.
     */
    public ReturnMessage requestDelContacter(int contacterID) {
        ReturnMessage rm = UCContacterClient.getInstance().requestDelContacter(contacterID);
        if (rm.isSuccessFul()) {
            AppFactory.getContacterDAO().setMyContacter(contacterID, false);
            removeMyContacterCache(contacterID);
        }

        return rm;
    }

    /**
     * Builds a map with the department's own info under org_current_info and its children under
     * org_child_list, staff first and then sub-departments. rm ends as the sub-department query's
     * message, and its code becomes 0 when any child exists and -1 otherwise, even if the
     * department info was found. A negative id gives 101; 0 is accepted.
     */
    public ReturnMessage getOrgListFromLocal(int orgID) {
        ReturnMessage rm;
        if (orgID < 0) {
            LogUtil.e(TAG, "getOrgListFromLocal->param of orgID less than 0");
            rm = new ReturnMessage(101);
        } else {
            rm = new ReturnMessage();
            Map<String, Object> dataMap = new HashMap<String, Object>();
            ReturnMessage rm1 = AppFactory.getContacterDAO().queryDepartmentInfo(orgID);
            if (rm1.isSuccessFul()) {
                dataMap.put("org_current_info", (Department)rm1.body);
            }

            List<Object> childList = new ArrayList<Object>();
            // fellow list
            rm1 = AppFactory.getContacterDAO().querySonStaffList(orgID);
            if (rm1.isSuccessFul()) {
                childList.addAll((List<Contacter>)rm1.body);
            }

            // organization list
            rm = AppFactory.getContacterDAO().querySonDepartmentList(orgID);
            if (rm.isSuccessFul()) {
                childList.addAll((List<Department>)rm.body);
            }
            dataMap.put("org_child_list", childList);
            rm.body = dataMap;
            rm.errorCode = childList.size() > 0 ? 0 : -1;
        }

        return rm;
    }

    /**
     * Returns null when the database query fails, not an empty list.
     */
    public List<Department> getChildOrgListFromLocal(int orgID) {
        ReturnMessage rm = AppFactory.getContacterDAO().querySonDepartmentList(orgID);
        return rm.isSuccessFul() ? (List<Department>)rm.body : null;
    }

    /**
     * Defaults the merge flag to true.
     */
    public ReturnMessage getOrgListFromServer(int orgID, int filter_type) {
        return getOrgListFromServer(orgID, true, filter_type);
    }

    /**
     * Defaults filter_type to 0.
     */
    public ReturnMessage getOrgListFromServer(int orgID, boolean mergeDepandStaff) {
        return getOrgListFromServer(orgID, mergeDepandStaff, 0);
    }

    /**
     * On success it saves the staff and department lists the response map carries under the
     * need_cache keys. The map itself is returned unchanged to the caller. A negative id gives
     * 101; 0 is accepted.
     */
    public ReturnMessage getOrgListFromServer(int orgID, boolean mergeDepandStaff, int filter_type) {
        ReturnMessage rm;
        if (orgID < 0) {
            LogUtil.e(TAG, "getOrgListFromServer->param of orgID less than 0");
            rm = new ReturnMessage(101);
        } else {
            rm = UCContacterClient.getInstance().requestOrganizationList(orgID, mergeDepandStaff, filter_type);
            if (rm.isSuccessFul()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>)rm.body;

                List<Contacter> cacheStafflist = (List<Contacter>)data.get("need_cache_stafflist");
                AppFactory.getContacterDAO().saveOrUpdateStaffList(cacheStafflist);

                List<Department> cacheDeplist = (List<Department>)data.get("need_cache_deptlist");
                AppFactory.getContacterDAO().saveOrUpdateDeptList(cacheDeplist);
            }
        }

        return rm;
    }

    /**
     * Saves the returned user ids as this department's staff relation, and the body stays the int
     * array.
     */
    public ReturnMessage getStaffIdsFromServer(int deptId, int count, int filter_type) {
        ReturnMessage rm;
        if (deptId < 0) {
            LogUtil.e(TAG, "getStaffIdsFromServer->param of orgID less than 0");
            rm = new ReturnMessage(101);
        } else {
            rm = UCContacterClient.getInstance().requestStaffUserIds(deptId, count, filter_type);
            if (rm.isSuccessFul()) {
                int[] userIds = (int[])rm.body;
                AppFactory.getDBDao(ContacterDAO.class).saveDeptStaffRelation(deptId, userIds);
            }
        }

        return rm;
    }



    /**
     * Handles relation messages only when the current user is the sender or the receiver; the
     * other party is the target. On an add, a target found in neither cache nor database is
     * fetched, saved, flagged and cached, and if the fetch fails the code becomes 176. A known
     * target is flagged and re-cached. On a delete, the flag is cleared in the object and the
     * database, and the target leaves the display list.
     */
    public ReturnMessage processContacterUpdateMsg(Message msg) {
        ReturnMessage rm;
        if (msg == null) {
            LogUtil.e(TAG, "processContacterUpdateMsg->param of msg is null");
            rm = new ReturnMessage(101);
        } else {
            rm = new ReturnMessage();

            int cur_login_id = MyApplication.getInstance().getAppUserId();
            int from_id = msg.from.userID;
            int to_id = msg.to.userID;
            if (from_id == cur_login_id) {
                // Reads the cache, then the database, and makes no server call, so a target
                // missing from both comes back null.
                Contacter targetUser = getContacter(to_id);
                if (msg.protocolid == ContacterRelationUpdateMessageId.ContacterAdd.getValue()) {
                    if (targetUser == null) {
                        ReturnMessage rm1 = UCContacterClient.getInstance().requestContacterInfo(new int[]{to_id});
                        if (rm1.isSuccessFul() && rm1.body != null && !((List<?>)rm1.body).isEmpty()) {
                            @SuppressWarnings("unchecked")
                            List<Contacter> contacters = (List<Contacter>)rm1.body;
                            Contacter con = contacters.get(0);
                            AppFactory.getContacterDAO().saveOrUpdateContacter(con);
                            AppFactory.getContacterDAO().setMyContacter(con.userID, true);
                            con.isMyContacter = true;
                            cacheContacterByUserId(con.userID, con);
                        } else {
                            rm.errorCode = 176;
                        }
                    } else {
                        targetUser.isMyContacter = true;
                        AppFactory.getContacterDAO().setMyContacter(targetUser.userID, true);
                        cacheContacterByUserId(to_id, targetUser);
                        rm.errorCode = 0;
                    }
                } else if (msg.protocolid == ContacterRelationUpdateMessageId.ContacterDel.getValue()) {
                    if (targetUser != null) {
                        targetUser.isMyContacter = false;
                        AppFactory.getContacterDAO().setMyContacter(targetUser.userID, false);
                        removeMyContacterCache(targetUser.userID);
                        rm.errorCode = 0;
                    }
                }

            } else {
                // Same handling with the sender as the target, for changes made by the other user
                // toward the current user.
                if (to_id == cur_login_id) {
                    Contacter operateUser = getContacter(from_id);
                    if (msg.protocolid == ContacterRelationUpdateMessageId.ContacterAdd.getValue()) {
                        if (operateUser == null) {
                            ReturnMessage rm1 = UCContacterClient.getInstance().requestContacterInfo(new int[]{from_id});
                            if (rm1.isSuccessFul() && rm1.body != null && !((List<?>)rm1.body).isEmpty()) {
                                @SuppressWarnings("unchecked")
                                List<Contacter> contacters = (List<Contacter>)rm1.body;
                                Contacter con = contacters.get(0);
                                AppFactory.getContacterDAO().saveOrUpdateContacter(con);
                                AppFactory.getContacterDAO().setMyContacter(con.userID, true);
                                con.isMyContacter = true;
                                cacheContacterByUserId(con.userID, con);
                            } else {
                                rm.errorCode = 176;
                            }
                        } else {
                            operateUser.isMyContacter = true;
                            AppFactory.getContacterDAO().setMyContacter(operateUser.userID, true);
                            cacheContacterByUserId(operateUser.userID, operateUser);
                            rm.errorCode = 0;
                        }
                    } else if (msg.protocolid == ContacterRelationUpdateMessageId.ContacterDel.getValue()) {
                        if (operateUser != null) {
                            operateUser.isMyContacter = false;
                            AppFactory.getContacterDAO().setMyContacter(operateUser.userID, false);
                            removeMyContacterCache(operateUser.userID);
                            rm.errorCode = 0;
                        }
                    }
                }
            }
            // Sent for every non-null message, even one that changed nothing, so listeners refresh
            // whatever the outcome.
            BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.newContacter"));
        }
        return rm;
    }

    /**
     * Refetches the card when the message version is 0 or less, the user is unknown locally, or
     * the local version is older. Example: local version 3 and message version 5 cause a refetch;
     * 5 and 5 return code 0 without a request. getContacterList has already saved and cached the
     * new record. For the current user the app's UserInfo is also updated. The record is cached
     * again, and the card-update broadcast is sent.
     */
    public ReturnMessage processCardVersionUpdateMsg(Message msg) {
        ReturnMessage rm;
        if (msg == null) {
            LogUtil.e(TAG, "processContacterUpdateMsg->param of msg is null");
            rm = new ReturnMessage(101);
        } else {
            CardUpdateContent content = (CardUpdateContent)msg.content;
            int userid = content.userId;
            int cardVersion = content.cardVersion;
            Contacter contacter = getContacter(userid);
            if (cardVersion <= 0 || contacter == null
                    || contacter.cardVersion < cardVersion) {
                rm = getContacterList(new int[] {userid});
                if (rm.isSuccessFul()) {
                    int curId = MyApplication.getInstance().getAppUserId();
                    @SuppressWarnings("unchecked")
                    List<Contacter> users = (List<Contacter>)rm.body;
                    if (users.size() > 0) {
                        Contacter user = users.get(0);
                        if (userid == curId) {
                            UserInfo curUser = MyApplication.getInstance().getUserInfo();
                            curUser.updateInfoFromContacter(user);
                        }

                        cacheContacterByUserId(userid, user);
                        BroadcastUtil.sendCardUpdateBroadcast(user);
                    }
                }
            } else {
                rm = new ReturnMessage(0);
            }
        }
        return rm;
    }

    /**
     * Joins at most 4 names with "、". Null names and names of 25 characters or more are skipped
     * and don't count toward the 4. Example: A, a 30-character name, then C gives "A、C". A null
     * list gives "".
     */
    public static String getContacterNameStr(List<Contacter> memberList) {
        if (memberList != null) {
            StringBuilder builder = new StringBuilder();
            int count = 0;
            int maxCountMember = 4;
            for (int i = 0; i < memberList.size(); i++) {
                Contacter member = memberList.get(i);
                if (member.realName != null && member.realName.length() < 25) {
                    if (count >= maxCountMember) {
                        break;
                    }
                    builder.append(member.realName).append("、");
                    count++;
                }
            }
            // Drops the trailing separator that each appended name leaves behind.
            return builder.length() >= 1 ? builder.substring(0, builder.length() - 1) : builder.toString();
        }

        return "";
    }

    /**
     * Appends names in order and stops after the fourth or at the last member. Example: 2 members
     * give "n0、n1". 6 members give the first 4, joined by three separators, with none trailing. A
     * null list gives "".
     */
    public static String getGroupNameStr(List<MemberInfo> memberList) {
        if (memberList != null) {
            StringBuilder builder = new StringBuilder();
            final int len = memberList.size();
            LogUtil.d(TAG, "contactContacterByName->member length = %d", len);
            int i = 0;
            for (MemberInfo member : memberList) {
                builder.append(member.realName);
                if (i < 3 && i < len - 1) {
                    builder.append("、");
                    i++;
                } else {
                    break;
                }
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * Rejects negative org ids with 101 and passes the page to the client unchanged.
     */
    public ReturnMessage getEcosystemList(int orgId, int page) {
        ReturnMessage message;

        if (orgId < 0) {
            LogUtil.e(TAG, "getEcosystemList->param of orgId less than 0");
            message = new ReturnMessage(101);
        } else {
            message = UCContacterClient.getInstance().requestEcoSystemList(orgId, page);
        }

        return message;
    }

    /**
     * Looks up a local tag whose key is tag_u_pbx_extension and whose value is the number, then
     * that tag's user in the database. A failure at either step falls back to a server number
     * lookup. A server hit is returned at once, and a background job fetches the full record with
     * detail flag 1, saving and caching it.
     */
    public ReturnMessage getContacterByPbxExtNumber(String pbxExtNumber) {
        ReturnMessage rm = AppFactory.getContacterDAO().queryTagByTagValue(
                "tag_u_pbx_extension", pbxExtNumber);
        if (rm.isSuccessFul()) {
            CustomTag tag = (CustomTag)rm.body;
            rm = AppFactory.getContacterDAO().queryUserInfo(tag.userId);
            if (rm.isSuccessFul()) {
                return rm;
            }
        }

        rm = UCContacterClient.getInstance().requestContacterByNumber(pbxExtNumber);
        if (rm.isSuccessFul()) {
            final int contacterId = ((Contacter)rm.body).userID;
            ThreadPool.executeAsyncTask(new Runnable() {
                @Override
                public void run() {
                    ContacterMgr.getInstance().getContacterList(new int[] {contacterId}, 1);
                }
            });
        }
        return rm;
    }

    /**
     * Tries the database by PBX number first. A server hit is saved to the database, and a failed
     * save is only logged, so the server result is still returned. The memory cache is not updated
     * here.
     */
    public ReturnMessage getContacterByPbxNumber(String pbxNumber) {
        ReturnMessage rm = AppFactory.getContacterDAO().queryContacterByPBXNumber(pbxNumber);
        if (!rm.isSuccessFul()) {
            rm = UCContacterClient.getInstance().requestContacterByNumber(pbxNumber);
            if (rm.isSuccessFul()) {
                ReturnMessage localRm = AppFactory.getContacterDAO().saveOrUpdateContacter((Contacter)rm.body);
                if (!localRm.isSuccessFul()) {
                    LogUtil.w(TAG, "getContacterByPbxNumber->save failure, errorCode: %d", localRm.errorCode);
                }
            }
        }
        return rm;
    }

    /**
     * Database by mobile number first. A server hit is returned at once, and the detailed record
     * is fetched, saved and cached in the background.
     */
    public ReturnMessage getContacterByPhoneNumber(String phoneNumber) {
        ReturnMessage rm = AppFactory.getContacterDAO().queryContacterByMobileNumber(phoneNumber);
        if (!rm.isSuccessFul()) {
            rm = UCContacterClient.getInstance().requestContacterByNumber(phoneNumber);
            if (rm.isSuccessFul()) {
                final int contacterId = ((Contacter)rm.body).userID;
                ThreadPool.executeAsyncTask(new Runnable() {
                    @Override
                    public void run() {
                        ContacterMgr.getInstance().getContacterList(new int[] {contacterId}, 1);
                    }
                });
            }
        }
        return rm;
    }

    /**
     * Uses the database result only when it has at least as many rows as ids were requested.
     * Otherwise it refetches every id from the server, not just the missing ones. Example: ids
     * {4,5,6} with 2 local rows send all three to the server, which saves and caches them. A null
     * or empty array gives 101.
     */
    public ReturnMessage getContacterByIds(int[] contacterIds) {
        ReturnMessage rm;
        if (contacterIds != null && contacterIds.length > 0) {
            rm = AppFactory.getContacterDAO().queryContactersByUserIds(contacterIds);
            if (rm.isSuccessFul()) {
                List<Contacter> contacterList = (List<Contacter>)rm.body;
                if (contacterList.size() >= contacterIds.length) {
                    return rm;
                }
            }

            rm = getContacterList(contacterIds);
        } else {
            rm = new ReturnMessage(101);
        }
        return rm;
    }


    /**
     * Removes entries with isDelete == 1 from the message's own list in place, so the list must
     * support removal. It returns the same message object, and failed or bodiless messages pass
     * through untouched.
     */
    private ReturnMessage filterDeletedContacter(ReturnMessage rm) {
        if (rm.isSuccessFul() && rm.body != null) {
            @SuppressWarnings("unchecked")
            List<Contacter> list  = (List<Contacter>)rm.body;
            Iterator<Contacter> iterator = list.iterator();
            while (iterator.hasNext()) {
                Contacter item = iterator.next();
                if (item.isDelete == 1) {
                    iterator.remove();
                }
            }
            rm.body = list;
        }

        return rm;
    }
}
