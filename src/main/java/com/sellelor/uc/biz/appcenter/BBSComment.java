/*
 * Models one comment on a post, with its replies held in a list that is created only on the first
 * insert and is treated as empty while it is null. Equality, hashing and ordering all depend on id
 * alone. As a result, removing or looking up a reply matches by id, and sorting puts higher ids
 * first. Flags built from isEditor, parentId, rootId and targetUId classify a comment as a root, a
 * reply or an editor item.
 */
package com.sellelor.uc.biz.appcenter;

import com.sellelor.uc.MyApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BBSComment implements Serializable, Comparable<BBSComment> {

	public long id;
	public long bbsId;
	public long rootId;
	public long parentId;
	public int targetUId;

	public String content;
	public long createTime;
	public int userId;
	public boolean isEditor;

	public List<BBSComment> replyList;
	
	public BBSComment(){
	}
	
	public int getReplyCount(){
		// replyList stays null until insert is first called, so the count is 0 before that.
		return null == replyList ? 0 : replyList.size();
	}
	
	public BBSComment getReply(int location){
		// Any index out of range returns null instead of throwing, including every index while
		// replyList is null.
		if (location >= 0  && location < getReplyCount()){
			return replyList.get(location);
		}
		return null;
	}
	
	public BBSComment remove(int location){
		if (location >= 0 && location < getReplyCount()) {
			return replyList.remove(location);
		}
        return null;
	}
	
	public boolean remove(BBSComment comment){
		// Relies on equals, so it removes a reply with the same id even when that reply is a
		// different object.
		return getReplyCount() > 0 ? replyList.remove(comment) : false;
	}

	public BBSComment getReplyById(long id){
		if(getReplyCount() > 0){
			for(BBSComment comment : replyList){
				if(comment.id == id){
					return comment;
				}
			}
		}
		return null;
	}
	
	public void insert(BBSComment comment){
		if (replyList == null) {
			replyList = new ArrayList<>(1);
		}
		replyList.add(comment);
	}
	
	public boolean isEditorComment(){
		return isEditor && parentId <= 0;
	}
	
	public boolean isEditorRespond(){
		return isEditor && parentId > 0;
	}

    public int getEditorInt() {
        return (isEditor ? 1 : 0);
    }

    public void setEditorInt(int isEditor) {
        this.isEditor = (isEditor != 0);
    }

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof BBSComment) {
			BBSComment that = (BBSComment) obj;
			// Only id is compared, so two copies with different content or times count as the same
			// comment.
			return id == that.id;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id the same way Long.hashCode does, which keeps hashing consistent with
		// the id-only equals.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString() {
		return "BBSComment{" +
				"id=" + id +
				", bbsId=" + bbsId +
				", rootId=" + rootId +
				", parentId=" + parentId +
				", targetUId=" + targetUId +
				", content='" + content + '\'' +
				", createTime=" + createTime +
				", userId=" + userId +
                ", isEditor=" + isEditor +
				'}';
	}

	@Override
	public int compareTo(BBSComment another) {
		// The arguments are swapped so that larger ids sort first. For ids 5 and 9, calling this
		// on 5 gives Long.compare(9, 5) = 1, so 5 sorts after 9. A null argument returns -1, which
		// places this comment before it.
		return (another == null) ? -1 : Long.compare(another.id, this.id);
	}

	public boolean isFromMe() {
		// An editor comment never counts as the current user's, even when userId matches the app
		// user.
		return userId == MyApplication.getInstance().getAppUserId() && !this.isEditor;
	}

	public boolean isRootComment() {
		return this.rootId == 0;
	}

	/**
	 * 回复评论
	 */
	public boolean isRespondComment() {
		// True only when the comment targets a user and its parent is not the root comment.
		return this.targetUId > 0 && parentId != rootId;
	}
}
