/*
 * Plain holder for a segment-change callback: an int index, 0 until set, and a list of
 * string-to-string maps, null until set, each read and written through its getter and setter.
 */
package com.jallerex.attendance.sdk.bean;

import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

public class SegmentChangedCallBackInfo {

    @Nullable
    private int index;

    @Nullable
    private List<Map<String, String>> segments;

    @Nullable
    public int getIndex() {
        return index;
    }

    public void setIndex(@Nullable int index) {
        this.index = index;
    }

    @Nullable
    public List<Map<String, String>> getSegments() {
        return segments;
    }

    public void setSegments(@Nullable List<Map<String, String>> segments) {
        this.segments = segments;
    }
}
