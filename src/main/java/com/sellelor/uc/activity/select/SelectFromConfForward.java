/*
 * Sets up a picker that forwards a conference to the chosen contacts or groups. The constructors
 * store the conference, a sharer user id and a forwarding type. doneSelect hands these, together
 * with the selection, to ForwardConfTask on the shared thread pool. Only the four-argument
 * constructor lets the caller set the fifth scope flag; the other constructors pass true.
 */
package com.sellelor.uc.activity.select;

import android.content.Context;

import com.sellelor.uc.activity.conf.ForwardConfTask;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.conf.Conference;

import java.util.ArrayList;

public class SelectFromConfForward extends SelectFromWhere {
    private static final String TAG = "SelectFromConfForward";
    private static final long serialVersionUID = -6292803582708521339L;

    /**
     * Stays 0, as does shareUserId, when the no-argument or Conference-only constructor is used.
     */
    private int forwordType = 0;
    private int shareUserId;
    private Conference conference;

    public SelectFromConfForward() {
        super(7, new SelectScope(false, true, true, true, true, true));
    }

    public SelectFromConfForward(int shareUserId, Conference conference, int forwordType) {
        super(7, new SelectScope(false, true, true, true, true, true));
        this.shareUserId = shareUserId;
        this.conference = conference;
        this.forwordType = forwordType;
    }

    public SelectFromConfForward(int shareUserId, Conference conference, int forwordType, boolean bAllowExtContacts) {
        super(7, new SelectScope(false, true, true, true, bAllowExtContacts, true));
        this.shareUserId = shareUserId;
        this.conference = conference;
        this.forwordType = forwordType;
    }

    /**
     * 会议转发
     */
    public SelectFromConfForward(Conference conf) {
        super(7, new SelectScope(false, true, true, true, true, true));
        this.conference = conf;
    }

    @Override
    public boolean isShowGroup() {
        return true;
    }

    @Override
    public <T> void doneSelect(Context context, final ArrayList<T> selectedList) {
        // The raw cast passes the generic selection unchecked. The task runs on COMMON_THREAD_POOL
        // instead of the default executor, and no null or empty check is made here.
        new ForwardConfTask(context, forwordType, conference, shareUserId, (ArrayList) selectedList, false, null)
                .executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }
}
