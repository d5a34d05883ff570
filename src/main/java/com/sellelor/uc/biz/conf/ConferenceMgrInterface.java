/*
 * Contract for meeting management: loading the share-user list, opening a meeting message, and
 * creating, updating, accepting, rejecting, cancelling, fetching and forwarding meetings, each
 * returning a ReturnMessage. Most of these operations take both the acting userId and a
 * shareUserId. Two further methods compute a meeting's state from its start and end times and
 * record the local update time.
 */
package com.sellelor.uc.biz.conf;

import android.content.Context;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.ExternalContact;
import com.sellelor.uc.biz.contact.PhoneContacter;

import java.util.List;
import java.util.Map;

/**
 * 会议管理接口
 */
public interface ConferenceMgrInterface {

    void initRequestShareUserList();

    ReturnMessage getShareUserListFromLocal();

    void showConfMsg(Context context, int shareUserId, long startTime, long eventId);

    ReturnMessage cancelConf(int userId, int shareUserId, Conference conference, int cancelType);

    ReturnMessage acceptConf(int userId, int shareUserId, Conference conference);

    ReturnMessage rejectConf(int userId, int shareUserId, Conference conference);

    /**
     * Invitees can come from four sources: selected contacts keyed by id, a related discussion,
     * external contacts and phone attendees.
     */
    ReturnMessage createConf(int userId, int shareUserId, Conference conference, Map<Integer, Contacter> selectedContacters,
            Discussion relatedDiscussion, List<ExternalContact> customParts, List<PhoneContacter> phoneAttendeeParts);

    ReturnMessage updateConf(int userId, int shareUserId, Conference conference, Map<Integer, Contacter> selectedContacters,
            List<ExternalContact> customParts, List<PhoneContacter> phoneAttendeeParts, int editType);

    ReturnMessage getConf(long parentEventId, long oriStartTime, String icalender);

    ReturnMessage forwardConf(int userId, int shareUserId, List<Object> forwardTo, Conference forwardConf, int forwardType,
            boolean isThirdShare);

    int localCalculateConfstate(long startTime, long endTime);

    void updateConfLocalUpdateTime();
}
