/*
 * Applies server-sent change records (an act name plus JSON metadata) to locally cached account,
 * enterprise, role and library data, then refreshes the UI. Each handler either writes to the
 * local databases at once or sets flags on this singleton. doRefresh turns those flags into
 * settings and library-list notifications, a background reload of enterprises and mounts, or
 * per-library fetches for org ids queued in refreshDelayDatas. A batch of records is refreshed
 * once after all are handled, while each socket record is refreshed as soon as it is handled.
 */
package com.velvovik.cloud.net;

import android.os.AsyncTask;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.EntData;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.fragmentitem.SettingFragment;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilOffline;
import com.velvovik.library.exception.GKException;
import com.velvovik.library.util.DebugFlag;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理差分数据
 */
@NBSInstrumented
public class DataDifferentialHelper
{
    /**
     * Flags set by the handlers and the fetch task; doRefresh reads needRefreshSetting and
     * needRefreshLibrary and clears each after sending its notification.
     */
    private boolean needRefreshContact;
    private boolean needRefreshLibrary;
    private boolean needRefreshMessage;
    private boolean needRefreshSetting;

    /**
     * Org ids whose library info must be fetched one by one; the list is also the lock for every
     * access to it, and the same org id may be queued more than once.
     */
    private final ArrayList<RefreshData> refreshDelayDatas = new ArrayList<>();
    /**
     * When true, doRefresh reloads enterprises and then mounts in the background; refreshMountData
     * alone reloads only mounts, and while either is set the plain library notification is held
     * back.
     */
    private boolean refreshEntData;
    private boolean refreshMountData;
    /**
     * True while the enterprise/mount reload task runs, so doRefresh does not start a second one.
     */
    private boolean isRefreshMountOrEnt;
    private static final String LOG_TAG = "DataDifferentialHelper";

    /**
     * Private so the only instance is the one made by SingletonHolder.
     */
    private DataDifferentialHelper()
    {

    }

    /**
     * One pending library fetch keyed by org id; it has no equals override, so removeAll in
     * doRefresh matches entries by identity.
     */
    static class RefreshData
    {
        int orgId;

        public RefreshData(int orgId)
        {
            this.orgId = orgId;
        }
    }

    /**
     * The holder class is initialised on the first getInstance call, and class initialisation by
     * the JVM makes that creation happen once.
     */
    private static class SingletonHolder
    {
        private final static DataDifferentialHelper INSTANCE = new DataDifferentialHelper();
    }

    public static DataDifferentialHelper getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Records are handled with isSocket false so no refresh runs per record; doRefresh runs once
     * at the end and still runs for an empty list, acting on any flags left set earlier.
     */
    public void dealDataDifferentialListData(ArrayList<DialogMessageData> differentialDatas)
    {
        for (DialogMessageData data : differentialDatas)
        {
            dealDataDifferentialData(data, false);
        }

        doRefresh();
    }

    /**
     * Synchronized on the helper so socket records and batch records cannot interleave their flag
     * and queue changes.
     */
    public synchronized void dealDataDifferentialData(DialogMessageData data, boolean isSocket)
    {
        DebugFlag.logInfo(LOG_TAG, "dealDataDifferentialData:isSocket:" + isSocket);

        JSONObject json = null;
        try
        {
            // If the metadata fails to parse, json stays null and the record is skipped without a
            // refresh.
            json = NBSJSONObjectInstrumentation.init(data.getMetaDataString());
        } catch (JSONException e)
        {
            DebugFlag.logException(LOG_TAG, "json parse exception:");
        }
        if (json != null)
        {
            // Acts not listed here change nothing, though a socket record still reaches doRefresh
            // below.
            switch (data.getAct())
            {
                case "modify_member":
                    doModifyMember(json);
                    break;
                case "modify_ent":
                    doActModifyEnt(json);
                    break;
                case "join_ent":
                    doActJoinEnt(json);
                    break;
                case "modify_ent_member":
                    doActModifyEntMember(json);
                    break;
                case "quit_ent":
                    doActQuitEnt(json);
                    break;
                case "add_ent_role":
                    doActAddEntRole(json);
                    break;
                case "modify_ent_role":
                    doActModifyEntRole(json);
                    break;
                case "del_ent_role":
                    doActDelEntRole(json);
                    break;

                case "join_group":
                    doActJoinGroup(json);
                    break;
                case "quit_group":
                    doActQuitGroup(json);
                    break;
                case "modify_org":
                    doActModifyOrg(json);
                    break;
                case "join_org":///join_org[加入库，需刷新库列表]
                    doActJoinOrg(json);
                    break;
                case "quit_org":///quit_org[退出库]
                    doActQuitOrg(json);
                    break;
                case "del_org"://同quit_org
                    doActDelOrg(json);
                    break;
                case "modify_org_role":///modify_org_role[库角色变化]
                    doActModifyOrgRole(json);
                    break;
                case "modify_org_state":
                    doActModifyOrgState(json);
                    break;
                case "join_org_group":
                    doActJoinOrgGroup(json);
                    break;
                case "quit_org_group":
                    doActQuitOrgGroup(json);
                    break;
                case "modify_org_group_role":
                    doActModifyOrgGroupRole(json);
                    break;
                case "modify_member_ent":
                    doModifyMemberEnt(json);
                    break;
            }

            // Socket records arrive one at a time, so their effects are shown at once.
            if(isSocket){
                doRefresh();
            }
        }

    }

    /**
     * Stores the enterprise record built from the metadata and sets no flag, so no UI notification
     * follows from this act.
     */
    private void doModifyMemberEnt(JSONObject data)
    {
        DebugFlag.logInfo(LOG_TAG, "doModifyMemberEnt:" + data);

        EntData entData = EntData.create(data);
        MountDataBaseManager.getInstance().updateEntData(entData);
    }

    /**
     * The library notification is sent here only when no enterprise or mount reload is pending,
     * because that reload sends its own notification when it finishes.
     */
    private void doRefresh()
    {
        if (needRefreshSetting)
        {
            SettingFragment.notifySettingFragment(GKApplication.getInstance());
            needRefreshSetting = false;
        }

        if (needRefreshLibrary && !refreshEntData && !refreshMountData)
        {
            LibraryFragment.notifyLibraryFragment(GKApplication.getInstance(), true);
            needRefreshLibrary = false;
        }

        // Holds the queue lock while deciding which background tasks to start, so handlers cannot
        // add entries in between.
        synchronized (refreshDelayDatas)
        {
            if ((refreshEntData || refreshMountData) && !isRefreshMountOrEnt)
            {
                // Queued org fetches are dropped when a full reload starts, so the size check
                // below finds the list empty in that call.
                refreshDelayDatas.clear();
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        isRefreshMountOrEnt = true;

                        try
                        {
                            // Enterprises are reloaded first only when requested; mounts are
                            // reloaded in every run of this task.
                            if (refreshEntData)
                            {
                                YKHttpEngine.getInstance().initEnts();
                            }

                            YKHttpEngine.getInstance().initMounts();
                        } catch (GKException e)
                        {
                            // A failed reload is only logged; onPostExecute still runs and sends
                            // the library notification.
                            DebugFlag.logException(LOG_TAG, e.getErrorDescription());
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid)
                    {
                        super.onPostExecute(aVoid);

                        // Runs on the main thread after the reload; refreshEntData is cleared only
                        // now, so the library notification stays held back until the reload ends.
                        isRefreshMountOrEnt = false;
                        LibraryFragment.notifyLibraryFragment(GKApplication.getInstance(), true);
                        refreshEntData = false;
                    }
                }.execute();
                // Cleared right after the task is started, unlike refreshEntData, which waits for
                // the task to finish.
                refreshMountData = false;
            }

            if (refreshDelayDatas.size() > 0)
            {
                new AsyncTask<Void, Void, Object>()
                {
                    @Override
                    protected Object doInBackground(Void... params)
                    {
                        final ArrayList<RefreshData> pending;
                        synchronized (refreshDelayDatas)
                        {
                            // The snapshot lets the network calls below run without the lock, so
                            // handlers can keep queuing while fetches are under way.
                            pending = new ArrayList<>(refreshDelayDatas);
                        }

                        for (RefreshData refreshData : pending)
                        {
                            final CompareMount data = YKHttpEngine.getInstance().getLibInfo(0, refreshData.orgId);
                            // Only results with code 200 are stored and announced; other results
                            // are skipped without a retry.
                            if (data != null && data.getCode() == 200)
                            {
                                // Every fetched library is stored with the EDITOR member type
                                // ordinal.
                                data.setType(CompareMount.MemberType.EDITOR.ordinal());
                                MountDataBaseManager.getInstance().addMountData(data);

                                FileListActivity.notifyLibraryFileList(GKApplication.getInstance(), data.getMountId());
                            }

                            try
                            {
                                // A 100 ms pause between fetches; five queued org ids take at
                                // least 0.5 s plus request time.
                                Thread.sleep(100);
                            } catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        synchronized (refreshDelayDatas)
                        {
                            // Removes only the snapshotted objects (identity match), so entries
                            // added during the fetch stay for the next round.
                            refreshDelayDatas.removeAll(pending);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o)
                    {
                        super.onPostExecute(o);
                        // The follow-up doRefresh sends the library notification if no reload is
                        // pending, and starts another fetch round if more org ids were queued
                        // meanwhile.
                        needRefreshLibrary = true;
                        needRefreshContact = true;

                        doRefresh();
                    }
                }.execute();
            }
        }
    }

    /***********************************************************企业信息*************************************************/
    private void doActJoinEnt(JSONObject data)
    {
        // If no contact enterprise is saved (id 0), the joined enterprise becomes it; the
        // enterprise and mount reload is requested even when the metadata yields no EntData.
        DebugFlag.logInfo(LOG_TAG, "doActJoinEnt:" + data);

        int contractEntId = YKConfig.getContactEntId(GKApplication.getInstance());
        if (contractEntId == 0)
        {
            //检测是否有通讯录基础企业
            EntData entData = EntData.create(data);
            if (entData != null)
            {
                int entId = entData.getEntId();
                YKConfig.saveContactEntId(GKApplication.getInstance(), entId);
            }
        }

        refreshEntData = true;
    }

    /**
     * Writes the updated enterprise and asks for a library refresh, plus a contact refresh when it
     * is the saved contact enterprise.
     */
    private void doActModifyEnt(JSONObject data)
    {
        DebugFlag.logInfo(LOG_TAG, "doActModifyEnt:" + data);

        EntData entData = EntData.create(data);
        if (entData != null)
        {
            MountDataBaseManager.getInstance().updateEntData(entData);

            needRefreshLibrary = true;
            if (entData.getEntId() == YKConfig.getContactEntId(GKApplication.getInstance()))
            {
                needRefreshContact = true;
            }
        }
    }


    /**
     * optInt returns 0 for a missing org_id, so such records queue nothing.
     */
    private void doActModifyOrgGroupRole(JSONObject data)
    {
        synchronized (refreshDelayDatas)
        {
            DebugFlag.logInfo(LOG_TAG, "doActModifyOrgGroupRole:" + data);

            int orgId = data.optInt("org_id");
            if (orgId > 0)
            {
                refreshDelayDatas.add(new RefreshData(orgId));
            }
        }
    }

    /**
     * Same as the group-role case: a positive org_id is queued for a single-library fetch.
     */
    private void doActJoinOrgGroup(JSONObject data)
    {
        synchronized (refreshDelayDatas)
        {
            DebugFlag.logInfo(LOG_TAG, "doActJoinOrgGroup:" + data);

            int orgId = data.optInt("org_id");
            if (orgId > 0)
            {
                refreshDelayDatas.add(new RefreshData(orgId));
            }
        }
    }

    /**
     * 成员有关企业信息变化
     */
    private void doActModifyEntMember(JSONObject data)
    {
        // update_fields names the keys that changed; only state, group_ids and member_space are
        // acted on, and without that array nothing happens.
        DebugFlag.logInfo(LOG_TAG, "doActModifyEntMember:" + data);

        JSONArray jsonArray = data.optJSONArray("update_fields");
        if (jsonArray != null)
        {
            ArrayList<String> updateFields = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++)
            {
                updateFields.add(jsonArray.optString(i));
            }

            if (updateFields.contains("state"))
            {
                // A missing state reads as -1 and matches neither branch; 1 adopts the enterprise
                // as contact (if none is set) and reloads, and 0 removes its local data.
                int state = data.optInt("state", -1);
                int entId = data.optInt("ent_id");
                if (state == 1)
                {
                    int contractEntId = YKConfig.getContactEntId(GKApplication.getInstance());
                    if (contractEntId == 0)
                    {
                        YKConfig.saveContactEntId(GKApplication.getInstance(), entId);
                    }

                    refreshEntData = true;
                } else if (state == 0)
                {
                    deleteEntRelativeData(entId);
                    needRefreshLibrary = true;
                    needRefreshContact = true;
                }
            }

            // Both group_ids and member_space changes need only a mount reload.
            if (updateFields.contains("group_ids"))
            {
                refreshMountData = true;
            }

            if (updateFields.contains("member_space"))
            {
                refreshMountData = true;
            }
        }
    }

    /**
     * Synchronized on the helper, whose lock the caller already holds, and on the queue; the org
     * id comes from the parsed CompareMount.
     */
    private synchronized void doActJoinOrg(JSONObject data)
    {
        synchronized (refreshDelayDatas)
        {
            DebugFlag.logInfo(LOG_TAG, "doActJoinOrg:" + data);

            CompareMount mount = CompareMount.create(data);
            if(mount!=null){
                int orgId = mount.getOrgId();
                if (orgId > 0)
                {
                    refreshDelayDatas.add(new RefreshData(orgId));
                }
            }
        }
    }

    /**
     * The refresh flags are set even when no EntData could be built from the metadata.
     */
    private void doActQuitEnt(JSONObject data)
    {
        DebugFlag.logInfo(LOG_TAG, "doActQuitEnt:" + data);

        EntData entData = EntData.create(data);
        if (entData != null)
        {
            int entId = entData.getEntId();
            deleteEntRelativeData(entId);
        }

        needRefreshLibrary = true;
        needRefreshContact = true;
    }

    /**
     * Deletes the enterprise's members, mounts and record, then resets the contact enterprise to
     * the first remaining one, or 0 when none remain; e.g. with ents 3 and 7, deleting 3 leaves
     * contact 7.
     */
    private void deleteEntRelativeData(int entId)
    {
        MemberDataManager.getInstance().deleteAllDataByEnt(entId);
        MountDataBaseManager.getInstance().deleteAllMountByEntId(entId);
        MountDataBaseManager.getInstance().deleteEntData(entId);

        ArrayList<Integer> entIds = MountDataBaseManager.getInstance().getAllEntIds();

        if (entIds.size() > 0)
        {
            YKConfig.saveContactEntId(GKApplication.getInstance(), entIds.get(0));
        } else
        {
            YKConfig.saveContactEntId(GKApplication.getInstance(), 0);
        }
    }

    /**
     * ent_id reads as 0 when missing; adding a role requests no reload, unlike modifying one.
     */
    private void doActAddEntRole(JSONObject data)
    {
        DebugFlag.logInfo(LOG_TAG, "doActAddEntRole:" + data);

        EntRoleData roleData = EntRoleData.create(data);
        if (roleData != null)
        {
            int entId = data.optInt("ent_id");
            MountDataBaseManager.getInstance().changeEntRole(roleData, entId, MountDataBaseManager.EntRoleAct.ADD);
        }
    }

    /**
     * A changed role can change mount permissions, so a mount reload is requested after updating
     * the role.
     */
    private void doActModifyEntRole(JSONObject data)
    {
        DebugFlag.logInfo(LOG_TAG, "doActModifyEntRole:" + data);

        EntRoleData roleData = EntRoleData.create(data);
        if (roleData != null)
        {
            int entId = data.optInt("ent_id");
            MountDataBaseManager.getInstance().changeEntRole(roleData, entId, MountDataBaseManager.EntRoleAct.UPDATE);
            refreshMountData = true;
        }
    }

    /**
     * Removes the role from the enterprise's stored roles and requests no refresh.
     */
    private void doActDelEntRole(JSONObject data)
    {
        DebugFlag.logInfo(LOG_TAG, "doActDelEntRole:" + data);
        EntRoleData roleData = EntRoleData.create(data);
        if (roleData != null)
        {
            int entId = data.optInt("ent_id");
            MountDataBaseManager.getInstance().changeEntRole(roleData, entId, MountDataBaseManager.EntRoleAct.DEL);
        }
    }

    /*****************************************************库信息***************************************************************/
    private void doActJoinGroup(JSONObject data)
    {
        // Joining a group only requests a full mount reload.
        DebugFlag.logInfo(LOG_TAG, "doActJoinGroup:" + data);
        refreshMountData = true;
    }

    private void doActQuitGroup(JSONObject data)
    {
        DebugFlag.logInfo(LOG_TAG, "doActQuitGroup:" + data);

        // mount_ids is read into a list, but the mount reload and message refresh below are set
        // whether or not it is present.
        JSONArray jsonArray = data.optJSONArray("mount_ids");
        if (jsonArray != null)
        {
            ArrayList<Integer> quitMountIds = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++)
            {
                quitMountIds.add(jsonArray.optInt(i));
            }

            if (quitMountIds.size() > 0)
            {
                for (int mountId : quitMountIds)
                {

                }
            }
        }
        needRefreshMessage = true;
        refreshMountData = true;
    }

    /**
     * Stores the parsed library and asks for library and contact refreshes even when parsing
     * yields null.
     */
    private void doActModifyOrg(JSONObject data)
    {
        DebugFlag.logInfo(LOG_TAG, "doActModifyOrg:" + data);

        CompareMount compareMount = CompareMount.create(data);
        if (compareMount != null)
        {
            MountDataBaseManager.getInstance().addMountData(compareMount);
        }

        needRefreshLibrary = true;
        needRefreshContact = true;
    }

    /**
     * 退出库
     */
    private void doActQuitOrg(JSONObject data)
    {
        DebugFlag.logInfo(LOG_TAG, "doActQuitOrg:" + data);
        // A missing org_id reads as 0 and is passed to the delete as is.
        int orgId = data.optInt("org_id");
        int mountId = data.optInt("mount_id");

        MountDataBaseManager.getInstance().deleteMountDataByOrgId(orgId);

        needRefreshLibrary = true;
        needRefreshMessage = true;
    }

    /**
     * Handled exactly like quit_org.
     */
    private void doActDelOrg(JSONObject data)
    {
        DebugFlag.logInfo(LOG_TAG, "doActDelOrg:" + data);
        int orgId = data.optInt("org_id");
        int mountId = data.optInt("mount_id");

        MountDataBaseManager.getInstance().deleteMountDataByOrgId(orgId);

        needRefreshLibrary = true;
        needRefreshMessage = true;
    }

    /**
     * 库角色变化
     */
    private void doActModifyOrgRole(JSONObject data)
    {
        // The org id comes from the parsed CompareMount; only a positive id is queued.
        synchronized (refreshDelayDatas)
        {
            DebugFlag.logInfo(LOG_TAG, "doActModifyOrgRole:" + data);

            CompareMount compareMount = CompareMount.create(data);
            if(compareMount!=null){
                int orgId = compareMount.getOrgId();
                if (orgId > 0)
                {
                    refreshDelayDatas.add(new RefreshData(orgId));
                }
            }
        }
    }

    private void doActModifyOrgState(JSONObject data)
    {
        DebugFlag.logInfo(LOG_TAG, "doActModifyOrgState:" + data);

        int orgId = data.optInt("org_id");
        // A missing state reads as 0 and takes the delete branch; values other than 0 and 1 do
        // nothing.
        int state = data.optInt("state");

        if (state == 0)
        {
            MountDataBaseManager.getInstance().getMountByOrgId(orgId);
            MountDataBaseManager.getInstance().deleteMountDataByOrgId(orgId);
            needRefreshLibrary = true;
            needRefreshMessage = true;
        } else if (state == 1)
        {
            synchronized (refreshDelayDatas)
            {
                // Re-enabled libraries are fetched again through the queue rather than rebuilt
                // from this record.
                refreshDelayDatas.add(new RefreshData(orgId));
                needRefreshLibrary = true;
            }
        }
    }

    /**
     * Leaving a library group removes that library's local data, but only for a positive org_id.
     */
    private void doActQuitOrgGroup(JSONObject data)
    {
        DebugFlag.logInfo(LOG_TAG, "doActQuitOrgGroup:" + data);

        int orgId = data.optInt("org_id");

        if (orgId > 0)
        {
            MountDataBaseManager.getInstance().getMountByOrgId(orgId);
            MountDataBaseManager.getInstance().deleteMountDataByOrgId(orgId);
            needRefreshLibrary = true;
            needRefreshMessage = true;
        }
    }

    /**********************************************************个人信息************************************************************/
    private void doModifyMember(JSONObject data)
    {
        // Missing fields become empty strings (or 0 for member_id) and overwrite the cached
        // account; nothing changes if no account info is cached.
        DebugFlag.logInfo(LOG_TAG, "doModifyMember:" + data);

        int memberId = data.optInt("member_id");
        String name = data.optString("name");
        String email = data.optString("email");
        String phone = data.optString("phone");

        AccountInfoData accountInfoData = YKHttpEngine.getInstance().getAccountInfoData();
        if (accountInfoData != null)
        {
            accountInfoData.setEmail(email);
            accountInfoData.setMemberId(memberId);
            accountInfoData.setMemberName(name);
            accountInfoData.setMemberPhone(phone);
            // The updated account is saved offline before the settings screen is flagged for
            // refresh.
            YKUtilOffline.setUserInfoData(accountInfoData);
            needRefreshSetting = true;
        }
    }
}
