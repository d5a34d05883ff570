/*
 * Searches contacts for a keyword by combining matches from the local contact database with a
 * server-side search, then hands the merged list to the view. The constructor binds this presenter
 * to the view, and each call to searchKeyWord replaces the shared `res` list. Local matches are
 * shown only after the server call returns, whether it succeeds or fails. The identity of `res` at
 * the moment the request was sent decides whether a reply still belongs to the current search.
 */
package com.cydelix.tangmeeting.invitation.newsearch;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cydelix.TangSdkApp;
import com.cydelix.core.base.BasePresenter;
import com.cydelix.db.bean.BeanContact;
import com.cydelix.db.dao.DaoContactLocal;
import com.cydelix.http.subscriber.BaseSubscriber;
import com.cydelix.http.util.HttpMethods;
import com.cydelix.net.http.resp.bean.ContactData;
import com.cydelix.net.http.resp.bean.SearchContactsData;
import org.apache.commons.lang3.StringUtils;
import com.cydelix.tangmeeting.invitation.Search.BeanSearchItem;
import com.cydelix.tangmeeting.invitation.Util.ThemeUtil;
import com.cydelix.tangmeeting.state.LoginContext;
import com.cydelix.tangmeeting.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class InvitationSearchPresenter extends BasePresenter implements InvitationSearchContract.Presenter {
    private final InvitationSearchContract.View mView ;
    private Context mContext = null;
    private DaoContactLocal mDaoContact = null;
    /**
     * The current search's result list. A reply compares its captured list against this field by
     * reference, so any reassignment makes earlier in-flight replies stale.
     */
    private List<BeanSearchItem> res;
    private long start = 0;
    private DaoContactLocal mDaoContactLocal = null;

    public InvitationSearchPresenter(@NonNull InvitationSearchContract.View view, Context context){
        mView = CommonUtil.checkNotNull(view,"mView cannot be null!");
        mView.setPresenter(this);
        mContext = context;
        mDaoContact = DaoContactLocal.getInstance();
        res = new ArrayList<>();
        mDaoContactLocal = DaoContactLocal.getInstance();
    }

    private String getLoginUserIdString(){
        return LoginContext.getInstance().getMeetingUserId();
    }

    @Override
    public void searchKeyWord(String keyword) {
        // StringUtils.isBlank treats null, "" and whitespace-only text alike. Replacing `res` here
        // also invalidates any search still waiting for the server.
        if(StringUtils.isBlank(keyword)){
            res = new ArrayList<>();
            mView.showDatas(res);
        }else{
            start = System.currentTimeMillis();
            mView.showQsDialog();
            List<BeanContact> contacts = mDaoContactLocal.localToBeanContact(mDaoContact.searchKeyWord(keyword));
            // res is a new list for each search, so a reply for an older keyword can be told apart.
            // Local matches go in first, and server results are appended after them in the callback.
            res = new ArrayList<>();
            final List<BeanSearchItem> searchRes = res;
            for(BeanContact contact:contacts){
                // type 1: local contact
                BeanSearchItem tempItem = new BeanSearchItem(1,contact,null);
                res.add(tempItem);
            }
            
            start = System.currentTimeMillis() - start;

           // The conference id from the SDK command line is sent with the login user id and the
           // keyword.
           String conferenceId =   TangSdkApp.getmCmdLine().getCid();
            HttpMethods.getInstance().searchContacts(getLoginUserIdString(), keyword, conferenceId ,new BaseSubscriber<SearchContactsData>() {
                @Override
                public void onSuccess(SearchContactsData searchContactsData) {
                    mView.cancelQsDialog();
                    // Reference check, not content check. For example, after typing "an" and then
                    // "ann", the "an" reply holds the older list and returns without touching the
                    // view.
                    if(searchRes != res){
                        return;
                    }
                    if(searchContactsData!=null){
                        if(searchContactsData.getContacts()!=null){
                            if(searchContactsData.getContacts().size()>0){
                                List<SearchContactsData.ContactsBean> items = searchContactsData.getContacts();
                                for (SearchContactsData.ContactsBean item:items) {
                                    // The avatar is set from the name before conversion, so the
                                    // resulting ContactData carries it.
                                    item.setAvatar(ThemeUtil.getRandomAvator(item.getName()));
                                    ContactData tempData = convertToContactData(item);

                                    // Server entries without a phone are dropped. Local matches
                                    // added earlier are not filtered this way.
                                    if(!TextUtils.isEmpty(tempData.getPhone())){
                                        // type 2: contact from the server search
                                        res.add(new BeanSearchItem(2,null,tempData));
                                    }
                                }
                            }
                        }
                    }

                    mView.showDatas(res);
                }

                @Override
                public void onFailed(int code, String errorMsg, Object data) {
                    mView.cancelQsDialog();
                    if(searchRes != res){
                        return;
                    }
                    // On failure the view still receives the local matches gathered for this
                    // keyword.
                    mView.showDatas(res);
                }
            });

        }

    }

    /**
     * Copies the server bean field by field, with mobile becoming phone. The constructor is
     * positional (id, name, phone, email, avatar, position, organization), so argument order must
     * match it.
     */
    public ContactData convertToContactData(SearchContactsData.ContactsBean beanContact){

        String id = beanContact.getUser_id();
        String name = beanContact.getName();
        String phone = beanContact.getMobile();
        String email = beanContact.getEmail();

        String avatar = beanContact.getAvatar();
        String position = beanContact.getPosition();
        String organization = beanContact.getOrganization();

        ContactData data = new ContactData(id,name,phone,email,avatar,position,organization);

        return data;
    }
}
