/*
 * Shows a conference room's details in an alert dialog and, when the room is marked busy, looks up
 * who holds it in the event's time window and lists those hosts. show() builds the view, fills in
 * title and description, and for a busy room calls setBusyInfo. setBusyInfo queries busy/free data
 * on a thread-pool AsyncTask, collects the hostId values from the response, then starts
 * getContacterInfo to load each host's contact card. That second task fills hostNames and
 * contacterList side by side, and the contact button later reads them to offer a chat menu.
 * setConfParams has to run before show(), because the busy query started from show() reads
 * eventId, startTime and endTime.
 */
package com.sellelor.uc.activity.conf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.OnMenuClickListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A dialog for display conf resource info  */
public class MeetingResDialog
{
    private static final String TAG = "MeetingResDialog";
    /**
     * Room shown by the dialog; its id, name, description and busy/free status drive what show()
     * renders.
     */
    private ConferenceRoomInfo resInfo;
    private AlertDialog dialog;
    private Context mContext;
    /**
     * Receives the room when the delete button is pressed; stays null unless setDelListener is
     * called before that click.
     */
    private EmulateDelClick emulateDelListener;
    private TextView titleTv;
    private ImageView statusImg;
    private TextView statusTv;
    private TextView hostPeopleTv;
    private TextView remarkTv;
    private RelativeLayout hostPeopleLayout;
    private LinearLayout contactResLayout;
    private Button delBtn;
    private Button contactBtn;
    private Button cancelBtn;
    /**
     * Time window and event id sent with the busy/free query, set through setConfParams.
     */
    private long startTime;
    private long endTime;
    private long eventId;
    /**
     * Display names of the hosts, kept index-aligned with contacterList so a menu position maps to
     * the matching Contacter.
     */
    private List<String> hostNames = new ArrayList<String>();
    /**
     * Contact cards of the hosts, appended in the same order as hostNames by getContacterInfo.
     */
    private List<Contacter> contacterList = new ArrayList<Contacter>();

    /**
     * Single-character separator, so trimming one trailing character removes exactly one
     * separator.
     */
    private static final String HOST_NAME_SPLIT = "、";

    /** contruction method */
    public MeetingResDialog(Context context, ConferenceRoomInfo roomInfo)
    {
        resInfo = roomInfo;
        mContext = context;
    }

    /** show dialog */
    public void show()
    {
        dialog = new AlertDialog.Builder(mContext).create();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.meeting_resource_info_layout, null);
        // Zero padding lets the inflated layout fill the dialog edge to edge.
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();
        dialog.setCancelable(true);

        titleTv = (TextView)view.findViewById(R.id.info_title);
        statusImg = (ImageView)view.findViewById(R.id.res_status_img);
        statusTv = (TextView)view.findViewById(R.id.schedule_info);
        hostPeopleTv = (TextView)view.findViewById(R.id.res_host_people_txt);
        remarkTv = (TextView)view.findViewById(R.id.res_schedule_mark_txt);
        hostPeopleLayout = (RelativeLayout)view.findViewById(R.id.res_schedule_people_layout);
        contactResLayout = (LinearLayout)view.findViewById(R.id.contact_res_host_layout);
        delBtn = (Button)view.findViewById(R.id.delete_res_btn);
        contactBtn = (Button)view.findViewById(R.id.contact_people_btn);
        cancelBtn = (Button)view.findViewById(R.id.cancel_btn);

        titleTv.setText(resInfo.roomName);
        remarkTv.setText(resInfo.roomDes);
        // Only a busy room gets the host section and the occupant lookup; otherwise the status
        // views keep their layout defaults.
        if (resInfo.roomBFStatus == ConferenceRoomInfo.DEVICE_BF_STATUS_BUSY)
        {
            // false selects the room form of the busy/free query rather than the equipment form.
            setBusyInfo(resInfo.roomId, false);
        }
        initListener();
    }

    /** add view event */
    private void initListener()
    {
        // delete resource
        delBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // The listener gets the room before the dialog closes, so it can act on it, for
                // example remove it from a selection.
                emulateDelListener.delClickEvent(resInfo);
                dialog.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // contact
        contactBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (hostNames == null)
                {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                // remove self
                int selfIndex = hostNames.indexOf(MyApplication.getInstance().getUserInfo().realName);
                if (selfIndex >= 0)
                {
                    hostNames.remove(selfIndex);
                    contacterList.remove(selfIndex);
                }
                // Nothing to offer when the user was the only host or no cards were loaded, so no
                // menu opens.
                if (hostNames.size() <= 0)
                {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }

                // The cancel label is appended last, so in the menu the final position is cancel
                // and every earlier position i maps to contacterList.get(i).
                hostNames.add(MyApplication.getInstance().getString(R.string.msg_cancel_menu_title));
                PromptUtil.showMsgMenu(null, null, hostNames, mContext, new OnMenuClickListener()
                {
                    @Override
                    public void onClick(Dialog dlg, int position)
                    {
                        // With hosts [A, B] plus cancel the size is 3, so position 2 cancels and
                        // positions 0 and 1 open chats with A and B.
                        if (position == hostNames.size() - 1)//click cancel button
                        {
                            dlg.dismiss();
                        }
                        else
                        {
                            Contacter user = contacterList.get(position);
                            ChatSessionHelper.startSingleChat(mContext, user.userID, user.realName, 0, user.siteID, null, true);
                            dlg.dismiss();
                        }
                    }
                }, false);
                // The resource dialog closes as soon as the host menu is shown, leaving only the
                // menu on screen.
                dialog.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // cancel
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                dialog.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * condition option event
     */
    public interface EmulateDelClick
    {
        void delClickEvent(ConferenceRoomInfo resInfo);
    }

    public void setDelListener(EmulateDelClick listener)
    {
        emulateDelListener = listener;
    }
    /**
     * set conf start and end time
     * @param eventId
     * @param startTime
     * @param endTime
     */
    public void setConfParams(long eventId, long startTime, long endTime)
    {
        this.startTime = startTime;
        this.endTime = endTime;
        this.eventId = eventId;
    }

    /**
     * set resource info
     * @param resID
     */
    private void setBusyInfo(final long resID, final boolean bEquip)
    {
        UserInfo user = MyApplication.getInstance().getUserInfo();
        // The contact button area appears only when the user's configuration allows chat.
        if (user != null && user.config.canChat())
        {
            contactResLayout.setVisibility(View.VISIBLE);
        }
        hostPeopleLayout.setVisibility(View.VISIBLE);
        statusImg.setImageResource(R.drawable.uc_meeting_res_busy);
        statusTv.setText(mContext.getResources().getString(R.string.uc_meeting_res_sheduled_label));
        // Network work runs on the shared thread pool; the response is parsed in onPostExecute on
        // the UI thread.
        new AsyncTask<Void, Void, ReturnMessage>()
        {
            @Override
            protected ReturnMessage doInBackground(Void... params)
            {
                ReturnMessage rm = null;
                if (bEquip)
                {
                    List<Long> equips = new ArrayList<Long>();
                    equips.add(resID);
                    // The equipment id goes in the last list argument and the room list argument
                    // is null, so the server reports occupancy for that device only.
                    rm = UCConfClient.getInstance().getConfBusyFree(0, eventId, startTime, endTime, null, null, equips);
                }
                else
                {
                    List<Long> rooms = new ArrayList<Long>();
                    rooms.add(resID);
                    // The room id goes in the room list argument, with the equipment list null.
                    rm = UCConfClient.getInstance().getConfBusyFree(0, eventId, startTime, endTime, null, rooms, null);
                }
                return rm;
            }

            protected void onPostExecute(ReturnMessage rm)
            {
                // On a missing or invalid reply the busy label stays but no host names are filled
                // in.
                if (rm == null || !rm.isValid())
                {
                    return;
                }
                // The body is read as a map with an "equip" or "room" entry; each maps resource
                // ids to lists of bookings that carry a hostId.
                HashMap<String, Object> occupyMap = (HashMap<String, Object>)rm.body;
                Set<Long> hostIds = new HashSet<Long>();
                if (bEquip)
                {
                    HashMap<Long, List<Map<String, Long>>> equipMap = (HashMap<Long, List<Map<String, Long>>>)occupyMap.get("equip");
                    if (equipMap == null)
                    {
                        return;
                    }
                    for (List<Map<String, Long>> valueList : equipMap.values())
                    {
                        for (int i = 0; i < valueList.size(); i++)
                        {
                            // Every booking across all resource ids adds its host, and the Set
                            // drops repeated hosts booked more than once.
                            long id = valueList.get(i).get("hostId");
                            hostIds.add(id);
                            LogUtil.i(TAG, "equip hostId: " + id);
                        }
                    }
                }
                else
                {
                    HashMap<Long, List<Map<String, Long>>> roomMap = (HashMap<Long, List<Map<String, Long>>>)occupyMap.get("room");
                    if (roomMap == null)
                    {
                        return;
                    }
                    for (List<Map<String, Long>> valueList : roomMap.values())
                    {
                        for (int i = 0; i < valueList.size(); i++)
                        {
                            long id = valueList.get(i).get("hostId");
                            hostIds.add(id);
                            LogUtil.i(TAG, "room hostId: " + id);
                        }
                    }
                }
                // remove self
                int myId = MyApplication.getInstance().getAppUserId();
                // A copy is checked so that hostIds keeps the current user. With hostIds {5, 9}
                // and own id 5, realIds is {9} and the contact area stays visible. With only {5}
                // it is hidden.
                Set<Long> realIds = new HashSet<Long>();
                realIds.addAll(hostIds);
                realIds.remove((long)myId);
                if (realIds.size() <= 0)
                {
                    contactResLayout.setVisibility(View.GONE);
                }

                // The full set, including the current user, is passed, so the user's own name can
                // appear in the host label. The contact button removes it later.
                getContacterInfo(hostIds);
            }

        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * get contacter information
     * @param hostIds
     */
    private void getContacterInfo(final Set<Long> hostIds)
    {
        /** get conf resource host's contacter information */
        new AsyncTask<Void, Void, ReturnMessage>()
        {
            @Override
            protected ReturnMessage doInBackground(Void... voids)
            {
                LogUtil.i(TAG, "get resource host contacter info");
                // Cards are fetched one host at a time. A host whose card fails to load is skipped
                // in both lists, which keeps them aligned.
                for (long hostId : hostIds)
                {
                    ReturnMessage rm = ContacterMgr.getInstance().getContacterCard((int)hostId);
                    if (rm != null && rm.isValid())
                    {
                        Contacter contacter = (Contacter)rm.body;
                        contacterList.add(contacter);
                        hostNames.add(contacter.realName);
                    }
                }
                // The returned message is a placeholder; onPostExecute reads only hostNames.
                return new ReturnMessage();
            }

            protected void onPostExecute(ReturnMessage rm)
            {
                // With no loaded names the host text view keeps its layout default.
                if (hostNames.size() > 0)
                {
                    StringBuilder hostLabelStr = new StringBuilder();
                    for (String name : hostNames)
                    {
                        hostLabelStr.append(name).append(HOST_NAME_SPLIT);
                    }
                    String peopleStr = hostLabelStr.toString();
                    // Names [A, B] build "A、B、", and cutting the last character leaves "A、B".
                    if (!StringUtil.isEmpty(peopleStr) && peopleStr.endsWith(HOST_NAME_SPLIT))
                    {
                        //去掉最后一个"、"
                        peopleStr = peopleStr.substring(0, peopleStr.length() - 1);
                    }
                    hostPeopleTv.setText(peopleStr);
                }
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }
}
