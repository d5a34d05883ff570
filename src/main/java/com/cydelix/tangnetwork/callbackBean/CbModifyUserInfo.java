/*
 * Builds the request for one kind of user-profile change and parses its result. A caller picks the
 * change with one of the init methods, which sets modifyType together with the fields that kind
 * needs; getReqJsonString then sends userId plus only those fields. The response is checked twice:
 * first the numeric outer status, then the boolean result.status, whose failure text is mapped to
 * an error code. On success emailDomain and url are copied from the result when present.
 */
package com.cydelix.tangnetwork.callbackBean;

import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.cydelix.tangnetwork.http.HttpErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * [修改用户信息]
 */
@NBSInstrumented
public class CbModifyUserInfo extends CbHttpBase {

	private String userId;
	
	private String filename;// 头像文件名称:eg: user.jpg
	private String filedata;// 头像文件数据流(base64)
    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFiledata() {
        return filedata;
    }

    public void setFiledata(String filedata) {
        this.filedata = filedata;
    }

    /**
     * No setter for countryCode exists in this class, so mobile and mobileNext requests send "86".
     */
    private String countryCode = "86";// 手机国家码，默认国内号码
	
    public String getCountryCode() {
        return countryCode;
    }

    public String getMobile() {
        return mobile;
    }

    private String mobile;// 修改的手机号码
	
	private ModifyType modifyType = ModifyType.none;
	
	public ModifyType getModifyType() {
		return modifyType;
	}

	public void setModifyType(ModifyType modifyType) {
		this.modifyType = modifyType;
	}

	/**
	 * Selects which fields getReqJsonString adds; none sends only userId.
	 */
	public static enum ModifyType {
		none,
		avatar,
		name,
		mobile,
		mobileNext,		// 修改手机号时的Next验证部分
		email,
		password,
	}

	private String name;// 修改名称
	
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // 只有在手机的nextverify part才需要
    private String autoCode;
    public String getUserId() {
        return userId;
    }

    public String getAutoCode() {
		return autoCode;
	}

    // 修改成功时从返回结果中读取
    private String emailDomain;
    public String getEmailDomain() {
        return emailDomain;
    }

    // 修改成功时从返回结果中读取
    private String url; // 头像临时路径
    public String getUrl() {
        return url;
    }

    private String lang;
    public void setLang(String lang) {
		this.lang = lang;
	}
    public String getLang() {
        return lang;
    }

	private String email;
    public String getEmail() {
        return email;
    }

	private String oldPass; // 原密码
	private String newPass; // 新密码	
	
	/**
	 * The init methods do not clear fields set by an earlier init on the same bean, but
	 * getReqJsonString only reads the fields of the current modifyType, so stale values are not
	 * sent.
	 */
	public void initAvatar( String userId , String base64fileData , String fileName ) {
		this.modifyType = ModifyType.avatar;
		this.userId = userId;
		this.filedata = base64fileData;
		this.filename = fileName;		
	}
	
	public void initName( String userId , String newName ) {
		this.modifyType = ModifyType.name;
		this.userId = userId;
		this.name = newName;		
	}
	public void initMobile( String userId , String newMobile ) {
		this.modifyType = ModifyType.mobile;
		this.userId = userId;
		this.mobile = newMobile;		
	}
	public void initMobileNext( String userId, String newMobile, String autoCode ) {
		this.modifyType = ModifyType.mobileNext;
		this.userId = userId;
		this.mobile = newMobile;		
		this.autoCode = autoCode;
	}
	public void initEmail( String userId , String newEmail ) {
		this.modifyType = ModifyType.email;
		this.userId = userId;
		this.email = newEmail;		
	}
	public void initPassword( String userId, String oldPass, String newPass ) {
		this.modifyType = ModifyType.password;
		this.userId = userId;
		this.oldPass = oldPass;
		this.newPass = newPass;		
	}
		
	public String getReqJsonString() {

		// Without a userId no body is built and null is returned, whatever modifyType is set.
		if (this.userId == null || this.userId.length() == 0) {
			return null;
		}
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("userId", this.userId);

			switch (this.modifyType) {
			
			case none:
				break;
			
			case avatar:
				json.put("filedata", this.filedata);
				json.put("filename", this.filename);
				break;

			case name:
				json.put("name", this.name);
				break;

			case email:
				json.put("email", this.email);
				break;
				
			case password:
				json.put("oldPass", this.oldPass);
				json.put("newPass", this.newPass);
				break;

			// Both mobile cases nest the number under a phone object, giving
			// {"userId":...,"phone":{"countryCode":"86","mobile":...}}; mobileNext adds autoCode
			// inside that same object.
			case mobile:
				JSONObject jsonMobile = new JSONObject();
				jsonMobile.put("countryCode", this.countryCode);
				jsonMobile.put("mobile", this.mobile);
				json.put("phone", jsonMobile);
				break;

			case mobileNext:
				JSONObject jsonMobile2 = new JSONObject();
				jsonMobile2.put("countryCode", this.countryCode);
				jsonMobile2.put("mobile", this.mobile);
				jsonMobile2.put("autoCode", this.autoCode);
				json.put("phone", jsonMobile2);
				break;
				
			}

			return !(json instanceof JSONObject) ? json.toString() : NBSJSONObjectInstrumentation.toString((JSONObject)json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onGetResponseString(String responseString) throws JSONException {

		JSONObject json = NBSJSONObjectInstrumentation.init(responseString);
		int status = json.getInt("status");
		if (!HttpErrorCode.isSuccess(status)) {
			CLogCatAdapter.e(tag, "not success! responseString="+responseString);
			initError(status);
		} else {
			JSONObject jsonResult = json.getJSONObject("result");
			if (null == jsonResult) {// 此处只需判断 jsonResult 是不是空
				CLogCatAdapter.e(tag, "null==jsonResult, responseString="+responseString);
				initError(1002);
			} else {
				// A missing or non-boolean status key throws JSONException out of the method,
				// since this read sits outside the try below.
				boolean resultStatus = jsonResult.getBoolean("status");
				if ( !resultStatus ) {// 这里才是判断状态
					CLogCatAdapter.e(tag, "resultStatus is false. responseString="+responseString);
					try {
						// Any exception while reading the failure text, such as a missing result
						// key, falls to the catch and records 1002.
						String resultValue = jsonResult.getString("result");
						if (null == resultValue ) {// 这里只是异常解析
							initError(1002);
						} else {
							// 这里是返回错误才进来 resultValue 可以取的值为：
							//"mobileExist" 或"emailExist" 或 "activeCodeError" 或 "ativieCodeOverdue" 或 "wrong old password"
							switch( resultValue ) {
								// For example result {"status":false,"result":"emailExist"}
								// records 52021; an unlisted text records 1002, and only "wrong
								// old password" also passes the text itself to initError.
								case "mobileExist":
									initError(52022);
									break;
								case "emailExist":
									initError(52021);
									break;
								case "activeCodeError":
									initError(52008);
									break;
								case "ativieCodeOverdue":
									initError(52007);
									break;
								case "wrong old password":
									initError(1043, resultValue);
									break;
								default:
									initError(1002);
									break;
							}
						}
					} catch (Exception e) {
						initError(1002);
					}
				} else {
					// Keys absent on success leave emailDomain and url at their earlier values,
					// which are null on a fresh bean.
					if ( jsonResult.has("emailDomain") ) {
						this.emailDomain = jsonResult.getString("emailDomain");
					}
					if ( jsonResult.has("url") ) {
						this.url = jsonResult.getString("url");
					}
				}
			}
		}

	}

}
