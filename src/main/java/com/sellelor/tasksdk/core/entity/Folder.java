/*
 * Holds a task folder's JSON fields together with an in-memory list of Manifest children that the
 * IParent methods read and change. setChildList and the one-argument insert keep that list sorted
 * by MFListComparator. The positioned insert puts an item exactly where asked and does not sort.
 * Children are matched through Manifest.equals, which compares uid, so inserting an item whose uid
 * is already present moves or replaces that entry.
 */
package com.sellelor.tasksdk.core.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.ui.mf.MFListComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 任务文件夹
 */
public class Folder implements ILocal, IParent<Manifest>, Parcelable {

    private static final String TAG = Folder.class.getSimpleName();
    @JsonIgnore
    public String uid;

    @JsonProperty("folder_name")
    public String folderName;

    @JsonProperty("folder_type")
    public long folderType;

    @JsonProperty("creator_id")
    public long creatorId;

    @JsonProperty("order_num")
    public long orderNum;

    @JsonProperty("create_time")
    public long createTime;

    /**
     * Kept out of JSON but carried in the parcel as a nested Parcelable.
     */
    @JsonIgnore
    public InboxRule inboxRule;

    /**
     * Null until setChildList or insert runs. It is transient and not written by writeToParcel, so
     * a folder read back from a parcel has no children.
     */
    private transient List<Manifest> mfList;
    /**
     * A single comparator shared by every Folder and used on each sorting path.
     */
    private static final transient MFListComparator comparator = new MFListComparator();

    public Folder() {
    }

    @Override
    public List<Manifest> getChildList() {
        return mfList;
    }

    /**
     * Keeps the caller's list by reference and sorts it in place, so the caller sees the new
     * order; childList must not be null here.
     */
    @Override
    public void setChildList(List<Manifest> childList) {
        mfList = childList;
        Collections.sort(mfList, Folder.comparator);
    }

    @Override
    public boolean isChildEmpty() {
        return mfList == null || mfList.isEmpty();
    }

    /**
     * Any position outside the range, and every position while the list is null, gives null
     * instead of throwing.
     */
    @Override
    public Manifest getChild(int position) {
        if (position >= 0 && position < getChildCount()) {
            return mfList.get(position);
        }
        return null;
    }

    @Override
    public int getChildCount() {
        return mfList == null ? 0 : mfList.size();
    }

    @Override
    public Manifest remove(int position) {
        // An invalid position is logged and gives null.
        if (position >= 0 && position < getChildCount()) {
            return mfList.remove(position);
        }

        LogUtil.w(TAG, "remove child failed, invalid position:%d", position);
        return null;
    }

    @Override
    public boolean remove(Manifest item) {
        // With no list or no children this gives false; otherwise the first child equal by uid is
        // removed.
        if (getChildCount() <= 0) {
            return false;
        }

        return mfList.remove(item);
    }

    @Override
    public Manifest getChildById(String id) {
        if (getChildCount() <= 0) {
            return null;
        }

        // A null or empty id, or no child whose uid equals it, gives null; children with a null
        // uid never match.
        if (!TextUtils.isEmpty(id)) {
            for (Manifest manifest : mfList) {
                if (id.equals(manifest.uid)) {
                    return manifest;
                }
            }
        }
        return null;
    }

    /**
     * Places the item at an explicit position without sorting, so this order can differ from the
     * comparator's. An equal item already present is removed first, then the position is
     * clamped: with 3 children, 7 becomes 3 and -2 becomes 0.
     */
    public void insert(Manifest item, int insertPostion) {
        // The list is created on first use so that inserting works on a folder that was never
        // given children.
        if (this.mfList == null) {
            this.mfList = new ArrayList<>(1);
        }

        // The old copy is removed before clamping, so the size below already excludes it: moving
        // the first of 3 children to position 7 clamps to 2 and puts it last.
        int index = this.mfList.indexOf(item);
        if (index >= 0) {
            this.mfList.remove(index);
        }

        int size = getChildCount();
        if (insertPostion < 0) {
            insertPostion = 0;
        }
        if (insertPostion > size) {
            insertPostion = size;
        }

        this.mfList.add(insertPostion, item);
    }

    @Override
    public void insert(Manifest item) {
        // Replaces an equal child in place with the new object or appends it, then re-sorts the
        // whole list, so any order set by the positioned insert is lost.
        if (this.mfList == null) {
            this.mfList = new ArrayList<>(1);
        }

        int index= this.mfList.indexOf(item);
        if (index >= 0) {
            this.mfList.set(index, item);
        } else {
            this.mfList.add(item);
        }
        Collections.sort(this.mfList, Folder.comparator);
    }

    @Override
    public String getLocalID() {
        return uid;
    }

    @Override
    public void setLocalID(String id) {
        this.uid = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the Parcel constructor reads; inboxRule may be null, which
        // writeParcelable and readParcelable both carry.
        dest.writeString(this.uid);
        dest.writeString(this.folderName);
        dest.writeLong(this.folderType);
        dest.writeLong(this.creatorId);
        dest.writeLong(this.orderNum);
        dest.writeLong(this.createTime);
        dest.writeParcelable(this.inboxRule, flags);
    }

    protected Folder(Parcel in) {
        this.uid = in.readString();
        this.folderName = in.readString();
        this.folderType = in.readLong();
        this.creatorId = in.readLong();
        this.orderNum = in.readLong();
        this.createTime = in.readLong();
        this.inboxRule = in.readParcelable(InboxRule.class.getClassLoader());
    }

    public static final Creator<Folder> CREATOR = new Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel source) {
            return new Folder(source);
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Equality and hashing use uid only; uid must be set before either is called, since both
        // call methods on it.
        if (this == o) return true;
        if (!(o instanceof Folder)) return false;

        Folder folder = (Folder) o;

        return uid.equals(folder.uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public String toString() {
        return "Folder{" +
                "uid='" + uid + '\'' +
                ", folderName='" + folderName + '\'' +
                ", folderType=" + folderType +
                ", creatorId=" + creatorId +
                ", orderNum=" + orderNum +
                ", createTime=" + createTime +
                ", inboxRule=" + inboxRule +
                '}';
    }
}
