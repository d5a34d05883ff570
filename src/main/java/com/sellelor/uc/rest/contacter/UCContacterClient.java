/*
 * Wraps the server's contact-related REST endpoints: contact lists, organisation and ecosystem
 * trees, profiles, stars, tags and uploaded phone contacts. Each public method builds a parameter
 * list, either inline or through ContacterRequestPacker, and wraps it in a GET or POST form
 * request. It sends the request through the shared UCConnection and folds the JSON reply into a
 * ReturnMessage whose errorCode comes from the reply's integer "code". Data-returning methods let
 * ContacterResponseParser fill the body only after that code signals success, except the
 * phone-contact check, which reads "data" directly. Callers obtain the single shared object
 * through getInstance.
 */
package com.sellelor.uc.rest.contacter;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.sellelor.uc.rest.UCConnection;
import com.sellelor.uc.rest.UCFormRequest;
import com.sellelor.uc.rest.UCRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.james.mime4j.stream.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人服务协议接口类，主要包括获取联系人列表，分组列表，联系人信息等协议接口<br>
 */
public class UCContacterClient
{
    /** 日志打印Tag */
    private static final String TAG = UCContacterClient.class.getSimpleName();

    // HTTP交(REST交互)互相关URL地址
    /** 获取常用联系人列表地址 */
    public static final String URL_ADDR_CONTACTERLIST_ACTION = "/contact/inclist";

    /** 部门列表地址 */
    public static final String URL_ADDR_ORGANIZE_LIST_ACTION = "/org/list";
    
    /** 部门全部成员地址 */
    public static final String URL_ADDR_ORG_STAFF_LIST_ACTION = "/org/allMembers";

    /** 取消关注地址 */
    public static final String URL_ADDR_PERSONAL_CANCEL_ATTENTION_ACTION = "/personal/cancelattention";

    /** 获取关注列表地址 */
    public static final String URL_ADDR_PERSONAL_ATTENTION_ACTION = "/personal/aattention";

    /** 添加关注地址 */
    public static final String URL_ADDR_PERSONAL_ADD_ATTENTION_ACTION = "/personal/addattention";

    /** 生态圈用户列表 */
    public static final String URL_ADDR_ECOLOGY_LIST_ACTION = "/org/ecology";

    /** 加星标 */
    public static final String URL_ADD_STAR_CONTACTER_ACTION = "/contact/add";

    /** 取消星标 */
    public static final String URL_DEL_STAR_CONTACTER_ACTION = "/contact/delete";

    /** 删除联系人 */
    public static final String URL_ADDR_CONTACTER_DEL_ACTION = "/contact/delete";

    /** 添加常用联系人 */
    public static final String URL_ADDR_CONTACTER_ADD_ACTION = "/contact/add";

    /** 请求同事列表地址 */
    public static final String URL_GET_COLLEAGUE_ACTION = "/user/colleague";

    /** 同步联系人标签地址 */
    public static final String URL_ADDR_CUSTOM_TAGLIST_ACTION = "/contact/tags";

    /** 联系人名片版本 */
    public static final String URL_ADDR_CONTACTER_VERSION_ACTION = "/contact/cardVersion";

    /** 获取联系人个人信息 */
    public static final String URL_USERINFO_ACTION = "/user/profile";

    /** 通过PBXNUMBER获取联系人个人信息 */
    public static final String URL_PROFILE_BY_PBXNUMBER = "/user/profilebynumber";

    /** 更新标签 */
    public static final String URL_HIGH_LEVEL_TAG_UPDATE = "/group/tagupdate";

    /** 获取全部标签 */
    public static final String URL_HIGH_LEVEL_TAG_ALL = "/tag/all";

    /** 获取指定标签下的成员 */
    public static final String URL_HIGH_LEVEL_TAG_MEMBERS = "/tag/members";

    /** 获取批量userid标签 */
    public static final String URL_HIGH_LEVEL_TAG_BATCHVALUE = "/tag/batchvalue";

    /** 上传手机联系人 */
    public static final String URL_PHONECONTACT_UPLOAD = "/phonecontact/upload";

    /** 获取手机联系人 */
    public static final String URL_PHONECONTACT_LIST = "/phonecontact/list";

    /** 删除手机联系人 */
    public static final String URL_PHONECONTACT_DELETE = "/phonecontact/delete";

    /**
     * Lazily created singleton; volatile makes a fully constructed instance visible to every
     * thread that passes the unsynchronised null check in getInstance.
     */
    private static volatile UCContacterClient instance = null;

    /**
     * Shared connection that sends every request in this class and returns the parsed reply
     * object, or null when no usable reply arrived.
     */
    private UCConnection httpMgr;

    /**
     * Builds the parameter lists for the endpoints whose parameters are not assembled inline.
     */
    private ContacterRequestPacker reqPacker;

    /**
     * Turns successful JSON replies into the domain objects stored in ReturnMessage.body.
     */
    private ContacterResponseParser respParser;

    /**
     * Private so that the connection, packer and parser are created once, through getInstance.
     */
    private UCContacterClient()
    {
        this.httpMgr = UCConnection.getInstance();
        this.reqPacker = new ContacterRequestPacker();
        this.respParser = new ContacterResponseParser();
    }

    public static UCContacterClient getInstance()
    {
        // The first check skips locking once the instance exists; the second check inside the lock
        // stops two racing threads from both constructing it.
        if (instance == null)
        {
            synchronized (UCContacterClient.class)
            {
                if (instance == null)
                {
                    instance = new UCContacterClient();
                }
            }
        }
        return instance;
    }

    /**
     * 请求联系人列表
     * @param page 请求页数
     * @param limit 请求条条数
     * @param lastRequestTime 上次请求时间
     * @return 联系人列表
     */
    public ReturnMessage requestContacterList(int page, int limit, long lastRequestTime)
    {
        // Delegates with filter type 0, so both overloads hit the same endpoint and parsing path.
        return requestContacterList(page, limit, lastRequestTime, 0);
    }
    
    /**
     * 请求联系人列表
     * @param page 请求页数
     * @param limit 请求条条数
     * @param lastRequestTime 上次请求时间
     * @param filter_type 过滤类型，默认为0
     * @return 联系人列表
     */
    public ReturnMessage requestContacterList(int page, int limit, long lastRequestTime, int filter_type)
    {
        ReturnMessage rm = new ReturnMessage();

        // The packer turns page, limit, last request time and filter type into the GET query
        // parameters.
        List<NameValuePair> reqParams = reqPacker.packContacterListParam(page, limit, lastRequestTime, filter_type);
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_ADDR_CONTACTERLIST_ACTION, true),
                reqParams,
                "GET");
        // A null result means no reply could be read and leads to errorCode 173 below.
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj != null)
        {
            try
            {
                // getInt throws JSONException when "code" is missing or not numeric, which the
                // catch maps to 174.
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0)
                {
                    // The parser receives the whole reply object, not just its data array.
                    rm.body = respParser.parseContacterListResponse(jsonObj);
                    
                    // On success errorMessage carries the server's "timestamp" text instead of an
                    // error; optString yields an empty string when the key is absent.
                    rm.errorMessage = jsonObj.optString("timestamp");
                }
            } catch (Exception e)
            {
                // 174: 响应JSON解析异常
                rm.errorCode = 174;
                // This catch takes any Exception, so a runtime failure inside the parser also ends
                // as 174 instead of propagating.
                LogUtil.e(TAG, "requestUserInfo->json exception", e);
            }
        }
        else
        {
            LogUtil.e(TAG, "requestUserInfo->response of jsonObj is null!");
            // 173: 无网络响应
            rm.errorCode = 173;
        }

        return rm;
    }

    /**
     * 同步联系人标签
     * @param contactIds
     * @param lastRequestTime
     * @return
     */
    public ReturnMessage requestSyncTagList(int[] contactIds, long lastRequestTime)
    {
        ReturnMessage rm = new ReturnMessage();

        // The contact ids and last sync time are packed into a POST body rather than a query
        // string.
        List<NameValuePair> reqParams = reqPacker.packTagListParam(contactIds, lastRequestTime);
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_ADDR_CUSTOM_TAGLIST_ACTION, true),
                reqParams,
                "POST");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj != null)
        {
            try
            {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0)
                {
                    // getJSONArray throws when "data" is missing or not an array, so a success
                    // code without data still ends as 174.
                    JSONArray data = jsonObj.getJSONArray("data");
                    // The array is parsed with the flag false; the same timestamp convention as
                    // the contact list applies on the next line.
                    rm.body = respParser.parseCustomTags(data, false);
                    rm.errorMessage = jsonObj.optString("timestamp");
                }
            } catch (Exception e)
            {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestSyncTagList->json exception", e);
            }
        }
        else
        {
            LogUtil.e(TAG, "requestSyncTagList->response of jsonObj is null!");
            rm.errorCode = 173;
        }

        return rm;
    }

    /**
     * 获取联系人信息
     * @param contacterIDs 联系人ID列表
     * @return 联系人列表
     */
    public ReturnMessage requestContacterInfo(int[] contacterIDs)
    {
        // Delegates with detail_info 0.
        return requestContacterInfo(contacterIDs, 0);
    }
    
    /**
     * 获取联系人信息
     * @param contacterIDs 联系人ID列表
     * @return 联系人列表
     */
    public ReturnMessage requestContacterInfo(int[] contacterIDs, int detail_info)
    {
        // Delegates with need_check_visable 0; all three overloads share one request path.
        return requestContacterInfo(contacterIDs, detail_info, 0);
    }
    
    /**
     * 获取联系人信息
     * @param contacterIDs 联系人ID列表
     * @return 联系人列表
     */
    public ReturnMessage requestContacterInfo(int[] contacterIDs, int detail_info, int need_check_visable)
    {
        ReturnMessage rm = new ReturnMessage();

        // The three-argument packer overload adds the detail and visibility flags next to the id
        // list.
        List<NameValuePair> params = reqPacker.packRequestContacterInfo(contacterIDs, detail_info, need_check_visable);
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_USERINFO_ACTION, true),
                params,
                "GET");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj != null)
        {
            try
            {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0)
                {
                    // Reuses the contact-list parser, but unlike requestContacterList no timestamp
                    // is copied into errorMessage.
                    rm.body = respParser.parseContacterListResponse(jsonObj);
                }
            } catch (Exception e)
            {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestContacterStatusList->json exception", e);
            }
        }
        else
        {
            LogUtil.e(TAG, "requestContacterStatusList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 请求同事列表
     * @param contacterID
     * @return
     */
    public ReturnMessage requestWorkmateList(int contacterID, int page, int count)
    {
        ReturnMessage rm = new ReturnMessage();

        // Parameters are built inline; for example contacterID 42, page 1, count 20 yields
        // target_user_id=42, page=1, count=20.
        List<NameValuePair> reParams = new ArrayList<NameValuePair>();
        reParams.add(new NameValuePair("target_user_id", String.valueOf(contacterID)));
        reParams.add(new NameValuePair("page", String.valueOf(page)));
        reParams.add(new NameValuePair("count", String.valueOf(count)));
    
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_GET_COLLEAGUE_ACTION, true),
                reParams,
                "GET");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj != null)
        {
            try
            {
                rm.errorCode = jsonObj.getInt("code");
                // Success is decided by ReturnMessage's own check rather than a direct comparison
                // with 0.
                if (rm.isSuccessFul())
                {
                    rm.body = respParser.parseWorkmateResponse(jsonObj);
                }
            } catch (JSONException e)
            {
                // Only JSONException is caught here, so any other exception thrown by the parser
                // propagates to the caller.
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestWorkmateList--->json exception",e);
            }
        }
        else
        {
            LogUtil.e(TAG,"requestWorkmateList->response of jsonObj is null!");
            rm.errorCode = 173;
        }

        return rm;
    }

    /**
     * 获取部门列表
     * @param orgID
     * @param mergeDepandStaff
     * @return
     */
    public ReturnMessage requestOrganizationList(int orgID, boolean mergeDepandStaff, int filter_type)
    {
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        reqParams.add(new NameValuePair("org_id", String.valueOf(orgID)));
        // customer_code is added only while the application holds user info; otherwise the request
        // goes out without it.
        if (MyApplication.getInstance().getUserInfo() != null)
        {
            reqParams.add(new NameValuePair("customer_code", MyApplication.getInstance()
                    .getUserInfo().customCode));
        }
    
        reqParams.add(new NameValuePair("filter_type", filter_type + ""));
        // The protocol version is always sent as 2.
        reqParams.add(new NameValuePair("version", String.valueOf(2)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_ADDR_ORGANIZE_LIST_ACTION, true),
                reqParams,
                "GET");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj != null)
        {
            try
            {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0)
                {
                    // mergeDepandStaff is never sent to the server; it only changes how the parser
                    // shapes the returned list.
                    rm.body = respParser.parseOrganizationListResponse(jsonObj, mergeDepandStaff);
                }
            } catch (JSONException e)
            {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestOrganizationList->json exception", e);
            }
        }
        else
        {
            LogUtil.e(TAG, "requestOrganizationList->response of jsonObj is null!");
            rm.errorCode = 173;
        }

        return rm;
    }
    
    /**
     * Fetches the member user ids of one organisation, sending the caller's count as limit_count
     * together with the filter type.
     */
    public ReturnMessage requestStaffUserIds(int orgID, int count, int filter_type)
    {
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        reqParams.add(new NameValuePair("org_id", String.valueOf(orgID)));
        reqParams.add(new NameValuePair("limit_count", String.valueOf(count)));
        reqParams.add(new NameValuePair("filter_type", String.valueOf(filter_type)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_ADDR_ORG_STAFF_LIST_ACTION, true),
                reqParams,
                "GET");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj != null)
        {
            try
            {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0)
                {
                    // The body is whatever the staff-id parser returns; on a nonzero code it is
                    // left untouched.
                    rm.body = respParser.parseStaffUseridsResponse(jsonObj);
                }
            } catch (JSONException e)
            {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestStaffUserIds->json exception", e);
            }
        }
        else
        {
            LogUtil.e(TAG, "requestStaffUserIds->response of jsonObj is null!");
            rm.errorCode = 173;
        }

        return rm;
    }

    /**
     * 请求生态圈列表
     * @param orgId 部门Id
     * @param page 请求页数
     * @return 生态圈列表
     */
    public ReturnMessage requestEcoSystemList(int orgId, int page)
    {
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        reqParams.add(new NameValuePair("org_id", String.valueOf(orgId)));
        // 根部门没有分页协议
        if (orgId > 0)
        {
            // Paging is sent only for a positive orgId; for example orgId 5 and page 2 send
            // org_id=5, page=2, count=20, while orgId 0 sends only org_id=0 and page is ignored.
            reqParams.add(new NameValuePair("page", String.valueOf(page)));
            // The page size is fixed at 20 and cannot be chosen by the caller.
            reqParams.add(new NameValuePair("count", String.valueOf(20)));
        }
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_ADDR_ECOLOGY_LIST_ACTION, true),
                reqParams,
                "GET");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj != null)
        {
            try
            {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0)
                {
                    rm.body = respParser.parseEcosystemListResponse(jsonObj);
                }
            } catch (JSONException e)
            {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestOrganizationList->json exception", e);
            }
        }
        else
        {
            LogUtil.e(TAG, "requestOrganizationList->response of jsonObj is null!");
            rm.errorCode = 173;
        }

        return rm;
    }

    /**
     * 删除联系人
     * @param contacterID
     * @return
     */
    public ReturnMessage requestDelContacter(int contacterID)
    {
        ReturnMessage rm;
        // Non-positive ids are rejected before any network call, and the returned message carries
        // 101 with no request sent.
        if (contacterID <= 0)
        {
            LogUtil.w(TAG, "requestDelContacter->param error, contacterID = %d", contacterID);
            // 101: 缺少必要参数
            rm = new ReturnMessage(101);
        }
        else
        {
            rm = new ReturnMessage();
            List<NameValuePair> reqParams = new ArrayList<NameValuePair>(5);
            reqParams.add(new NameValuePair("contact_id", String.valueOf(contacterID)));

            UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_ADDR_CONTACTER_DEL_ACTION, true),
                reqParams, "POST");
            JSONObject jsonObj = httpMgr.sendCommonRequest(request);
            if(jsonObj != null)
            {    
                try
                {
                    // Deletion returns no body; only the server code is copied, so callers test
                    // errorCode alone.
                    rm.errorCode = jsonObj.getInt("code");
                } catch (JSONException e1)
                {
                    LogUtil.e(TAG, "requestDelContacter->json exception", e1);
                    rm.errorCode = 174;
                }
            }
            else 
            {
                LogUtil.e(TAG, "requestDelContacter->jsonObj is null");
                rm.errorCode = 173;
            }
        }

        return rm;
    }

    /**
     * 请求联系人信息
     * @param userID
     * @return
     */
    public ReturnMessage requestUserInfo(int[] userID)
    {
        ReturnMessage rm = new ReturnMessage();

        // The single-argument packer overload is used, so no detail or visibility flags are sent,
        // unlike requestContacterInfo.
        List<NameValuePair> reqParams = reqPacker.packRequestContacterInfo(userID);
        String requestUrl = Constants.getUccServerUrl(URL_USERINFO_ACTION, true);

        UCRequest request = new UCFormRequest(requestUrl, reqParams, "GET");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj != null)
        {
            try
            {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0)
                {
                    // Uses the user-info parser rather than the contact-list parser, although both
                    // methods call the same profile endpoint.
                    rm.body = respParser.parseUserInfoResponse(jsonObj);
                }
            } catch (Exception e)
            {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestUserInfo->json exception", e);
            }
        }
        else
        {
            LogUtil.e(TAG, "requestUserInfo->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 添加联系人星标
     * @param userID 用户id
     * @return 是否成功
     */
    public ReturnMessage addStarContacter(int userID)
    {
        ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(1);
        // The id is sent as contact_id in a POST body; no validation is done here, unlike
        // requestDelContacter.
        reqParams.add(new NameValuePair("contact_id", String.valueOf(userID)));
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_ADD_STAR_CONTACTER_ACTION, true),
                reqParams,
                "POST");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if(jsonObj != null)
        {    
            try
            {
                // Only the code is returned; a success code means the star was accepted and no
                // body is set.
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e1)
            {
                LogUtil.e(TAG, "addStarContacter->json exception", e1);
                rm.errorCode = 174;
            }
        }
        else 
        {
            LogUtil.e(TAG, "addStarContacter->jsonObj is null");
            rm.errorCode = 173;
        }
        
        return rm;
    }

    /**
     * 取消联系人星标
     * @param userID 用户id
     * @return 是否成功
     */
    public ReturnMessage delStarContacter(int userID)
    {
        ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(1);
        // Same request shape as addStarContacter, sent to the star-removal address.
        reqParams.add(new NameValuePair("contact_id", String.valueOf(userID)));
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_DEL_STAR_CONTACTER_ACTION, true),
                reqParams,
                "POST");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if(jsonObj != null)
        {    
            try
            {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e1)
            {
                LogUtil.e(TAG, "addStarContacter->json exception", e1);
                rm.errorCode = 174;
            }
        }
        else 
        {
            LogUtil.e(TAG, "addStarContacter->jsonObj is null");
            rm.errorCode = 173;
        }
        
        return rm;
    }

    /**
     * 通过号码获取联系人信息
     * @param number 联系人号码
     * @return 联系人信息
     */
    public ReturnMessage requestContacterByNumber(String number)
    {
        ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(1);
        // String.valueOf turns a null number into the text "null", which is then sent as the query
        // value.
        reqParams.add(new NameValuePair("number", String.valueOf(number)));
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_PROFILE_BY_PBXNUMBER, true),
                reqParams,
                "GET");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj != null)
        {
            try
            {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul())
                {
                    rm.body = respParser.parseContacterInfoResponse(jsonObj);
                }
                else
                {
                    // A non-success code is logged but still returned unchanged in errorCode.
                    LogUtil.e(TAG, "requestContacterByNumber->invalid errorCode:%d",rm.errorCode);
                }
            } catch (JSONException e)
            {
                LogUtil.e(TAG, "requestContacterByNumber->json exception", e);
                rm.errorCode = 174;
            }
        }
        else
        {
            LogUtil.e(TAG, "requestContacterByNumber->jsonObj is null");
            rm.errorCode = 173;
        }

        return rm;
    }

    /**
     * 查询全部标签
     * @return 全部标签
     */
    public ReturnMessage queryAllTag()
    {
        ReturnMessage rm = new ReturnMessage();
        // A null parameter list is passed because this endpoint takes no arguments.
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_HIGH_LEVEL_TAG_ALL, true),
                null,
                "GET");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj != null)
        {
            try
            {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul())
                {
                    rm.body = respParser.parseTag(jsonObj);
                }
            } catch (JSONException e)
            {
                // Unlike the contact methods, the tag methods log nothing on parse failure or
                // missing reply.
                rm.errorCode = 174;
            }
        }
        else
        {
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 通过标签查询联系人
     * @param param 标签id
     * @return 联系人列表
     */
    public ReturnMessage queryMembersFromTag(String param)
    {
        ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(1);
        // The caller's string is sent unchanged as the single "data" field, so the caller builds
        // its format.
        reqParams.add(new NameValuePair("data", param));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_HIGH_LEVEL_TAG_MEMBERS, true),
                reqParams,
                "POST");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj != null)
        {
            try
            {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul())
                {
                    rm.body = respParser.parseMembers(jsonObj);
                }
            } catch (JSONException e)
            {
                rm.errorCode = 174;
            }
        }
        else
        {
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 批量查询用户id对应的标签
     * @param param 查询参数
     * @return 标签列表
     */
    public ReturnMessage queryTagsById(String param)
    {
        ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(1);
        reqParams.add(new NameValuePair("data", param));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_HIGH_LEVEL_TAG_BATCHVALUE, true),
                reqParams,
                "POST");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj != null)
        {
            try
            {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul())
                {
                    // Shares parseTag with queryAllTag, so both replies must have the same shape.
                    rm.body = respParser.parseTag(jsonObj);
                }
            } catch (JSONException e)
            {
                rm.errorCode = 174;
            }
        }
        else
        {
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 更新讨论组标签
     * @param group_id
     * @param tagJson
     * @param data
     * @return
     */
    public ReturnMessage updateDiscussionTag(int group_id, String tagJson, List<Contacter> data)
    {
        ReturnMessage rm = new ReturnMessage();

        // The packer merges the group id, the tag JSON and the member list into one POST body.
        List<NameValuePair> reqParams = reqPacker.packGroupTagUpdate(group_id, tagJson, data);
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_HIGH_LEVEL_TAG_UPDATE, true),
                reqParams,
                "POST");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj != null)
        {
            try
            {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul())
                {
                    // The reply is parsed as a Discussion, the same way a group creation reply is.
                    Discussion discussion = respParser.parseCreateGroupResponse(jsonObj);
                    rm.body = discussion;
                    // The updated discussion is saved to the local store on the calling thread
                    // before returning; a non-JSON exception thrown here propagates to the caller.
                    AppFactory.getDiscussionDAO().saveOrUpdateDiscussion(discussion);
                }
            } catch (JSONException e)
            {
                rm.errorCode = 174;
            }
        }
        else
        {
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 上传手机通讯录联系人信息
     * @param data
     * @return
     */
    public ReturnMessage uploadPhoneContacter(List<PhoneContacter> data)
    {
        ReturnMessage rm = new ReturnMessage();
        // The whole list is packed into a single POST; the reply code alone reports the outcome.
        List<NameValuePair> reqParams = reqPacker.packPhoneContacter(data);
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_PHONECONTACT_UPLOAD, true),
                reqParams,
                "POST");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj != null)
        {
            try
            {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e)
            {
                rm.errorCode = 174;
            }
        }
        else
        {
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 删除手机通讯录联系人信息
     * @return
     */
    public ReturnMessage deletePhoneContacter()
    {
        ReturnMessage rm = new ReturnMessage();
        // Deletes every uploaded phone contact of the current user with an empty POST.
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_PHONECONTACT_DELETE, true),
                null,
                "POST");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj != null)
        {
            try
            {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e)
            {
                rm.errorCode = 174;
            }
        }
        else
        {
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 判断手机通讯录是否存在
     * @return
     */
    public ReturnMessage queryPhoneContacter()
    {
        // Starts at -1 instead of the default so that the error code differs from a success code
        // before any reply is read.
        ReturnMessage rm = new ReturnMessage(-1);
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        // Asking for one record is enough to learn whether any exist.
        params.add(new NameValuePair("count", "1"));
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl(URL_PHONECONTACT_LIST, true),
                params,
                "GET");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj != null)
        {
            try
            {
                rm.errorCode = jsonObj.getInt("code");
                // "data" is read whatever the code is; if it is missing the catch overwrites the
                // code with 174, even when the code was 0.
                JSONArray data = jsonObj.getJSONArray("data");
                // body becomes true only for a non-empty array; an empty list leaves body as the
                // constructor set it.
                if (data != null && data.length() > 0)
                {
                    rm.body = true;
                }
            } catch (JSONException e)
            {
                rm.errorCode = 174;
            }
        }
        else
        {
            rm.errorCode = 173;
        }
        // Callers read errorCode for the request outcome and body for whether phone contacts
        // exist.
        return rm;
    }
}
