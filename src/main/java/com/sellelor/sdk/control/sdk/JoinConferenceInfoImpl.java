/*
 * Concrete JoinConferenceInfo that passes name, pcode and mobile unchanged to its superclass.
 */
package com.sellelor.sdk.control.sdk;

/**
 * SDK内部保存的入会参数
 */
public class JoinConferenceInfoImpl extends JoinConferenceInfo {

    public JoinConferenceInfoImpl(String name, String pcode, String mobile) {
        super(name, pcode, mobile);
    }
}
