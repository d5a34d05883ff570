/*
 * Copies one row of the transfer table into public fields by fixed column index, with mFileName
 * taken from the title. toString gives a one-line summary for logs.
 */
package com.velvovik.cloud.net;

import android.database.Cursor;

/**
 * netinfo 表中的一条传输任务（列顺序见 DataBaseHelper 建表语句）
 */
public class FileSyncDBItemInfo {

    public long mId;
    public String mUri;
    public String mData;
    public String mTitle;
    public String mfilehash;
    public String mFileName;
    public long mCurrentBytes;
    public long mTotalBytes;
    public int mStatus;
    public int mOperation;
    public int mMountId;
    public String mServerPath;
    public int mType;
    public int mSync;
    public int mDataType;
    public String mFileVersion;
    public long mCreateDateline;
    public String mDialogId;

    /**
     * Indexes are positional, so the cursor must return the table's columns in creation order.
     * Columns 3, 4, 14, 16 to 18 and 22 are not read, and adding or reordering columns shifts
     * these reads.
     */
    public FileSyncDBItemInfo(Cursor cursor) {
        mId = cursor.getLong(0);
        mUri = cursor.getString(1);
        mData = cursor.getString(2);
        mStatus = cursor.getInt(5);
        mTitle = cursor.getString(6);
        mfilehash = cursor.getString(7);
        mCurrentBytes = cursor.getLong(8);
        mTotalBytes = cursor.getLong(9);
        mOperation = cursor.getInt(10);
        mMountId = cursor.getInt(11);
        mServerPath = cursor.getString(12);
        mType = cursor.getInt(13);
        mSync = cursor.getInt(15);
        mDataType = cursor.getInt(19);
        mFileVersion = cursor.getString(20);
        mCreateDateline = cursor.getLong(21);
        mDialogId = cursor.getString(23);
        // mFileName has no column of its own; it mirrors the title.
        mFileName = mTitle;
    }

    @Override
    public String toString() {
        // The summary includes the local path and URI along with ids and status.
        return "id:" + mId + " type:" + mType + " status:" + mStatus + " mount:" + mMountId + " path:" + mServerPath
                + " uri:" + mUri + " data:" + mData + " hash:" + mfilehash + " total:" + mTotalBytes;
    }
}
