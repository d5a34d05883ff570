package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.biz.contact.Contacter;

import java.util.List;

/**
 * 横向滑动显示的联系人头像（会议邀请的参会人）
 */
public class ContacterGalleryAdapter extends ArrayAdapter<Contacter> {

    public ContacterGalleryAdapter(Context context, List<Contacter> contacters) {
        super(context, 0, contacters);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView avatarIV = (ImageView) convertView;
        if (avatarIV == null) {
            avatarIV = new ImageView(getContext());
            int size = (int) DeviceUtil.convertDipToPx(44);
            avatarIV.setLayoutParams(new Gallery.LayoutParams(size, size));
            avatarIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        AvatarUtil.setContacterAvatar(avatarIV, null, getItem(position).avatarUrl);
        return avatarIV;
    }
}
