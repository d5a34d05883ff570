/*
 * Carries a user id and three version strings, cversion, dversion and gversion, all set once in
 * the constructor with no setters.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 联系人列表请求
 */
public class ReqContactsList extends ReqBase {
    private String userId;
    private String cversion;
    private String dversion;
    private String gversion;

    public ReqContactsList(String userId, String cversion, String dversion, String gversion) {
        this.userId = userId;
        this.cversion = cversion;
        this.dversion = dversion;
        this.gversion = gversion;
    }
}
