/*
 * Base for tag-picking fragments that share a list of selected items, a tag id and a member-query
 * callback. The setters for the callback and the tag id return the fragment, so calls can be
 * chained, and subclasses redraw through refreshUI.
 */
package com.sellelor.uc.activity.select;

import android.app.Fragment;

import java.util.List;

public abstract class BaseTagFragment extends Fragment {

    protected HighLevelActivity.QueryMemberWithTag queryMemberWithTag;
    /**
     * Held by reference, so a subclass that adds or removes items changes the caller's own list.
     */
    protected List<Object> selected;
    protected int tagId;

    protected HighLevelActivity.QueryMemberWithTag getQueryMemberWithTag() {
        return queryMemberWithTag;
    }

    public BaseTagFragment setQueryMemberWithTag(HighLevelActivity.QueryMemberWithTag queryMemberWithTag) {
        this.queryMemberWithTag = queryMemberWithTag;
        return this;
    }

    public BaseTagFragment setTagId(int tagId) {
        this.tagId = tagId;
        return this;
    }

    public List<Object> getSelected() {
        return selected;
    }

    public void setSelected(List<Object> selected) {
        this.selected = selected;
    }

    public abstract void refreshUI();

}
