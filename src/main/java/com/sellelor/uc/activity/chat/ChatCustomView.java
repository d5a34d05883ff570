/*
 * Builds a vertical stack of chat message parts from a mixed content list: initData walks the
 * list, turns each TextContent into a TextView and each image-type MediaContent into an ImageView,
 * and appends them in list order. Click and long-click listeners are kept in fields and copied
 * onto image views only when those views are created, so they must be set before initData runs.
 * The fromMe flag is fixed at construction and picks the text colour; the AttributeSet
 * constructors leave it false. Each child is tagged with its position in the input list.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.TextContent;

import java.util.List;

public class ChatCustomView extends LinearLayout {
    private static final String TAG = ChatCustomView.class.getSimpleName();
    private View.OnClickListener listener;
    private View.OnLongClickListener longClickListener;
    /**
     * Bottom margin in pixels placed under each image, read once from the CustomViewMargin
     * dimension in init.
     */
    private int commonMargin;
    /**
     * When true, createTextView uses chat_to_textcolor, otherwise chat_from_textcolor; no setter
     * exists, so it cannot change after construction.
     */
    private boolean fromMe;

    public ChatCustomView(Context context) {
        super(context);
        // Every constructor assigns this same fixed id, so several instances in one hierarchy
        // share it.
        setId(R.id.common_custom_view);
        fromMe = false;
        init();
        LogUtil.d(TAG, "Constructor1");
    }

    public ChatCustomView(Context context, boolean fromMe) {
        super(context);
        setId(R.id.common_custom_view);
        this.fromMe = fromMe;
        init();
        LogUtil.d(TAG, "Constructor1");
    }

    public ChatCustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setId(R.id.common_custom_view);
        init();
        LogUtil.d(TAG, "Constructor3");
    }

    public ChatCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setId(R.id.common_custom_view);
        init();
        LogUtil.d(TAG, "Constructor2");
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    /**
     * Only image views created after this call receive the listener; views already added keep
     * whatever they had, which may be none.
     */
    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public View.OnLongClickListener getLongClickListener() {
        return longClickListener;
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Called by every constructor before any content is added; it caches the margin and sets a
     * vertical, wrap-content layout.
     */
    private void init() {
        LogUtil.d(TAG, "init");
        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.CustomViewMargin);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.commonMargin = margin;
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(params);
    }

    /**
     * Appends without removing existing children, so a second call shows both lists. A null list
     * only logs a warning. Skipped items still use up an index: for [text, video, image] the image
     * is tagged 2 although it is the second child.
     */
    public void initData(List<Object> contentList) {
        if (null == contentList) {
            LogUtil.w(TAG, "initData->param of contentList is null", contentList);
        } else {
            int len = contentList.size();
            LogUtil.d(TAG, "initData->contentList.size = %d", len);
            for (int i = 0; i < len; i++) {
                Object obj = contentList.get(i);
                if (obj instanceof TextContent) {
                    LogUtil.d(TAG, "parseMimeContent->mime textcontent = %s", obj);
                    TextView txtView = createTextView((TextContent) obj);
                    txtView.setTag(R.id.common_custom_view_index, i);
                    this.addView(txtView);
                } else if (obj instanceof MediaContent) {
                    MediaContent content = (MediaContent) obj;
                    // Only the image media type produces a view; any other media type adds
                    // nothing.
                    if (content.media_type.getValue() == ChatMediaType.MediaTypeImage.getValue()) {
                        LogUtil.d(TAG, "parseMimeContent->i = %d, downUrl = %s", i, content.media_down_url);
                        ImageView imageIV = createImageView(content);
                        imageIV.setTag(R.id.common_custom_view_index, i);
                        this.addView(imageIV);
                    }
                }
            }
        }
    }

    /**
     * Uses the decoded base64 thumbnail for both size and picture when decoding returns a bitmap;
     * otherwise it falls back to the CommonMediaWidth/CommonMediaHeight dimensions and the default
     * album icon.
     */
    private ImageView createImageView(MediaContent media) {
        ImageView imageIV = new ImageView(getContext());
        imageIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageIV.setMinimumWidth(getContext().getResources().getDimensionPixelSize(R.dimen.MinMediaWidth));
        imageIV.setMinimumHeight(getContext().getResources().getDimensionPixelSize(R.dimen.MinMediaHeight));
        LayoutParams params;
        Bitmap bitmap = ImageUtil.getThumbFromBase64Data(media.media_thumb);
        int imageWidth, imageHeight;
        if (null != bitmap) {
            // The thumbnail's pixel size goes through convertDipToPx, so a 100x80 thumbnail gets a
            // layout size of convertDipToPx(100) by convertDipToPx(80).
            imageWidth = (int) DeviceUtil.convertDipToPx(bitmap.getWidth());
            imageHeight = (int) DeviceUtil.convertDipToPx(bitmap.getHeight());
            LogUtil.d(TAG, "createImageView->bitmapWidth = %d, bitmapHeight = %d", imageWidth, imageHeight);
        } else {
            imageWidth = getContext().getResources().getDimensionPixelSize(R.dimen.CommonMediaWidth);
            imageHeight = getContext().getResources().getDimensionPixelSize(R.dimen.CommonMediaHeight);
        }
        params = new LayoutParams(imageWidth, imageHeight);
        // Only the bottom edge gets commonMargin, which spaces the stacked items vertically.
        params.setMargins(0, 0, 0, commonMargin);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        imageIV.setLayoutParams(params);
        imageIV.setMaxWidth((int) DeviceUtil.convertDipToPx(120f));
        imageIV.setPadding((int) DeviceUtil.convertDipToPx(5f), 0, (int) DeviceUtil.convertDipToPx(3f), 0);
        if (null != bitmap) {
            imageIV.setImageBitmap(bitmap);
        } else {
            imageIV.setImageResource(R.drawable.albums_default_icon);
        }

        // Each listener is attached only if its field is set; a null field leaves the image
        // without that handler.
        if (null != listener) {
            imageIV.setOnClickListener(listener);
        }
        if (null != longClickListener) {
            imageIV.setOnLongClickListener(longClickListener);
        }

        return imageIV;
    }

    /**
     * Text views get no click or long-click listeners; the fromMe flag picks their colour and
     * MsgHolder.setContentForPlainText fills in the text.
     */
    private TextView createTextView(TextContent text) {
        TextView contentTV = new TextView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        contentTV.setLayoutParams(params);
        contentTV.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        contentTV.setPadding((int) DeviceUtil.convertDipToPx(3f), 0, (int) DeviceUtil.convertDipToPx(3f), 0);
        contentTV.setMaxWidth((int) DeviceUtil.convertDipToPx(200f));
        contentTV.setMinHeight((int) DeviceUtil.convertDipToPx(40f));
        int i = fromMe ? R.color.chat_to_textcolor : R.color.chat_from_textcolor;
        contentTV.setTextColor(getContext().getResources().getColor(i));
        MsgHolder.setContentForPlainText(getContext(), contentTV, text.text);
        // Linkify.ALL covers web addresses, email addresses, phone numbers and map addresses; the
        // mask is applied after the content has been set.
        contentTV.setAutoLinkMask(Linkify.ALL);
        return contentTV;
    }
}
