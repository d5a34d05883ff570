package com.sellelor.uc.adapter;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.base.util.Tag;
import com.sellelor.uc.base.widget.ShaderAnimLayout;

/**
 * 讨论组成员、会议参会人列表行的视图holder，tag中保存当前显示的用户ID
 */
public class MemberHolder extends Tag {
    public ImageView avatar;
    public TextView name;
    public TextView depName;
    public TextView postion;
    public TextView status;
    public TextView countTV;
    public TextView headTextView;
    public TextView extraNameTv;
    public TextView seeTagTV;
    public ImageView arrow;
    public ImageView deleteIV;
    public ImageView ownerTagIV;
    public ImageView leftDelTv;
    public FrameLayout avatarLayout;
    public FrameLayout memberInfoLayout;
    public RelativeLayout deptNameLayout;
    public LinearLayout tag_ll;
    public ShaderAnimLayout deleteLayout;
}
