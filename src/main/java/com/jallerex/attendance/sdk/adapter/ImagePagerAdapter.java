/*
 * Pages full-screen zoomable photos that Picasso loads from a list of image addresses, with a null
 * list treated as empty. Each position's PhotoView is created once, added to the container and
 * kept in a map; destroyItem only clears its bitmap, and instantiateItem reuses the cached view
 * and loads the image again. Tapping a photo finishes the hosting activity when the context is an
 * Activity.
 */
package com.jallerex.attendance.sdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePagerAdapter extends PagerAdapter implements PhotoViewAttacher.OnPhotoTapListener {

    private Map<Integer, PhotoView> photoViewHashMap = new HashMap<>();
    private Context context;
    private List<String> items;

    public ImagePagerAdapter(Context context, List<String> items) {
        this.context = context;
        if (items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ImageView imageView = (ImageView) object;
        imageView.invalidate();
        imageView.setImageBitmap(null);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoView photoView = null;
        if (photoViewHashMap.containsKey(position)) {
            photoView = photoViewHashMap.get(position);
        } else {
            photoView = new PhotoView(context);
            // -1 is MATCH_PARENT for both width and height.
            photoView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            photoView.setOnPhotoTapListener(this);
            container.addView(photoView);
            photoViewHashMap.put(position, photoView);
        }
        Picasso.with(context).load(items.get(position)).into(photoView);
        return photoView;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This identity check holds because instantiateItem returns the PhotoView itself as the
        // page key.
        return view == object;
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
