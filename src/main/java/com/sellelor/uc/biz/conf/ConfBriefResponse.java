/*
 * Serializable reply to a meeting-brief query: the server's current time and the list of briefs.
 */
package com.sellelor.uc.biz.conf;

import java.io.Serializable;
import java.util.List;

/**
 * 会议简要列表的返回
 */
public class ConfBriefResponse implements Serializable {

    private static final long serialVersionUID = 6017752394402781173L;

    public long curServerTime;
    public List<ConfBriefBean> confBriefBeanList;
}
