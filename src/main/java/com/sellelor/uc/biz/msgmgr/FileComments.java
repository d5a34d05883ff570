/*
 * Serializable holder for one comment on a document: its ids, author, text and a time value.
 */
package com.sellelor.uc.biz.msgmgr;

import java.io.Serializable;

/**
 * 文档评论
 */
public class FileComments implements Serializable {

    private static final long serialVersionUID = -6245126512990337012L;

    public long commentId;
    public long fileId;
    public int fileType;
    public int userId;
    public String userName;
    public String content;
    public long time;
}
