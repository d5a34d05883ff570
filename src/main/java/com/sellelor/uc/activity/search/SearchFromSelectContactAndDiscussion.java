/*
 * Picker search that returns a choice to the calling activity, searching organization contacts,
 * multi-chats and discussions on the server only. A tapped contact is returned as a one-element
 * contact list. A tapped discussion first loads its members from DiscussionDAO on a background
 * thread, then returns those members together with the discussion. Discussion IDs given through
 * setBigDiscussion are removed from the multi-chat results before handleResult runs.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.DiscussionDAO;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.rest.UCClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *添加联系人和多人会话
 *
 *
 */
public class SearchFromSelectContactAndDiscussion extends SearchFrom {
    private List<Integer> bigDiscussion; // 需要从搜索结果中排除的大讨论组ID
    /**
     * Stops a second member query from starting while one is running. It is set on tap and cleared
     * in onPostExecute whatever the result.
     */
    private boolean isLoding;

    public SearchFromSelectContactAndDiscussion(){
        super(2,new SearchScope(SearchScopeType.SEARCH_SCOPE_ORGANIZATION,
                                                                                    SearchScopeType.SEARCH_SCOPE_MULTICHAT,
                                                                                    SearchScopeType.SEARCH_SCOPE_DISCUSSION));
    }
    
    /**
     * 点击列表条件
     */
    @Override
    public void onItemClick(final Activity context,Object item) {
        if (item instanceof Contacter) {
            Contacter contacter = (Contacter) item;
            // A one-element list gives a contact the same extra_return_contacter result shape as a
            // discussion's member list.
            List<Contacter> contacters = new ArrayList<Contacter>(1);
            contacters.add(contacter);
            Intent intent = new Intent();
            // The cast holds because the list was created as an ArrayList just above.
            intent.putParcelableArrayListExtra("extra_return_contacter", (ArrayList<Contacter>) contacters);
            context.setResult(Activity.RESULT_OK, intent);
            context.finish();
        } else if (item instanceof Discussion) {
            final Discussion discussion = (Discussion) item;

            // Taps while a query is running are dropped, not queued.
            if (!isLoding) {
                isLoding = true;

                new AsyncTask<Discussion, Void, ReturnMessage>() {
                    @Override
                    protected ReturnMessage doInBackground(Discussion... params) {
                        // Runs off the main thread; params[0] is the discussion passed to
                        // executeOnExecutor.
                        return AppFactory.getDBDao(DiscussionDAO.class).queryGroupMemberList(params[0].ID);
                    }

                    @Override
                    protected void onPostExecute(ReturnMessage result) {
                        isLoding = false;

                        // Code 0 returns the members and the discussion and closes the picker. Any
                        // other code shows a toast and leaves the screen open.
                        switch (result.errorCode) {
                            case 0: {
                                @SuppressWarnings("unchecked")
                                ArrayList<Contacter> memberList = (ArrayList<Contacter>) result.body;
                                Intent intent = new Intent();
                                intent.putParcelableArrayListExtra("extra_return_contacter", memberList);
                                intent.putExtra("extra_discussion", discussion);
                                context.setResult(Activity.RESULT_OK, intent);
                                context.finish();
                            }
                                break;

                            default: {
                                PromptUtil.showToastMessage(context.getString(R.string.chat_multi_me_quit_notice), false);
                            }
                        }
                    }
                }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, discussion);
            }
        }
    }

    @Override
    public ReturnMessage searchLocal(String keyword) {
        // Returns null; canSearchLocal is false, so this path is not offered.
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ReturnMessage searchServer(String keyword,int pageNum,int pageSize) {
        ReturnMessage rm = UCClient.getInstance().requestSearch(keyword, scope, pageNum, pageSize);

        // Filtering runs only when a list was set and the scope includes multi-chat. For example,
        // a list holding 7 with results 3, 7 and 9 leaves 3 and 9.
        if (bigDiscussion != null) {
            // rm.body is cast unchecked to a map keyed by result type, and return_multichat holds
            // the discussion list.
            Map<String, Object> resultMap = (Map<String, Object>) rm.body;
            if (resultMap != null && scope.isSearchMultiChat()) {
                if (resultMap.containsKey("return_multichat")) {
                    List<Discussion> data = (List<Discussion>) resultMap.get("return_multichat");
                    if (data != null) {
                        // Iterator.remove edits the list inside rm.body in place, so handleResult
                        // receives the filtered list.
                        Iterator<Discussion> iterator = data.iterator();
                        while (iterator.hasNext()) {
                            if (bigDiscussion.indexOf(iterator.next().ID) != -1) {
                                iterator.remove();
                            }
                        }
                    }
                }
            }

        }

        return handleResult(rm);
    }

    @Override
    public boolean canSearchLocal() {
        return false;
    }

    @Override
    public boolean canSearchServer() {
        return true;
    }

    /**
     * Returns this for chaining; passing null turns the filtering off.
     */
    public SearchFromSelectContactAndDiscussion setBigDiscussion(List<Integer> bigDiscussion) {
        this.bigDiscussion = bigDiscussion;
        return this;
    }
    
}
