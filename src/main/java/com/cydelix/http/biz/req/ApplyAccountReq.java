/*
 * Request body for applyAccount: five strings set once by the constructor. There are no getters,
 * so outside code cannot read the values back.
 */
package com.cydelix.http.biz.req;

/**
 * 试用用户申请正式账号
 */
public class ApplyAccountReq {
    private String userId;
    private String name;
    private String mobile;
    private String email;
    private String company;

    public ApplyAccountReq(String userId, String name, String mobile, String email, String company) {
        this.userId = userId;
        this.name = name;
        this.mobile = mobile;
        this.email = email;
        this.company = company;
    }
}
