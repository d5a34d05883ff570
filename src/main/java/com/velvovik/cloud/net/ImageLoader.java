/*
 * Puts avatars and file thumbnails into views, mostly through Picasso, with a default drawable as
 * placeholder and error image. loadImage dispatches on the item's avatar type and, for dialog
 * items, on the dialog type string, then forwards to loadImageWithUrl, loadAvatarWithUrl or
 * MultiImageLoader. Member avatars go through the settable IImage fetcher when one is set, and
 * through Picasso by URL otherwise. Each of these load paths first unbinds the view from the map
 * of pending fetcher tasks, so a slower earlier fetch cannot overwrite the newer image.
 */
package com.velvovik.cloud.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMemberData;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.data.ImageLoadAble;
import com.velvovik.library.data.LetterDefaultLoadAble;
import com.velvovik.library.imageutils.AsyncTask;
import com.velvovik.library.imageutils.IImage;
import com.velvovik.library.imageutils.IImageCallback;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.library.views.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {
    /**
     * Set by setImageFetcher. When it is null, loadAvatarWithUrl falls back to Picasso.
     */
    public IImage mImageFetcher;

    // The fetch task currently bound to each view; a task only updates a view it is still bound to.
    private final Map<View, Object> mAvatarTasks = new WeakHashMap<>();

    public static ImageLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Null data loads nothing and leaves the view's pending task binding in place. Every branch
     * casts imageView to ImageView, except multi, which hands the plain View to MultiImageLoader.
     */
    public void loadImage(Context context, ImageLoadAble data, View imageView) {

        if (data != null) {
            mAvatarTasks.remove(imageView);
            // Dialog items are cast to DialogData and matched on their type string. Fixed types
            // use a bundled icon, and a type that matches no case falls through to the avatar URL
            // branch at the end.
            if (data.getAvatarType().equals(ImageLoadAble.ImageType.DIALOG)) {
                DialogData dialogData = (DialogData) data;
                if (dialogData.getType().equals("global")) {
                    Picasso.with(context).load(R.drawable.yk_dialog_ic_global).into((ImageView) imageView);
                } else if (dialogData.getType().equals("sys")) {
                    Picasso.with(context).load(R.drawable.yk_dialog_ic_sys).into((ImageView) imageView);
                } else if (dialogData.getType().equals("notice")) {
                    Picasso.with(context).load(R.drawable.yk_dialog_ic_notice).into((ImageView) imageView);
                } else if (dialogData.getType().equals("link")) {
                    Picasso.with(context).load(R.drawable.yk_dialog_ic_link).into((ImageView) imageView);
                } else if (dialogData.getType().equals("remind")) {
                    Picasso.with(context).load(R.drawable.yk_dialog_ic_remind).into((ImageView) imageView);
                } else if (dialogData.getType().equals("discuss")) {
                    // discuss dialogs load no image
                } else if (dialogData.getType().equals("multi")) {

                    // At most four members feed the combined image, so a dialog with 6 members
                    // uses members 0 to 3.
                    ArrayList<DialogMemberData> memberDatas = dialogData.getMemberList();
                    ArrayList<LetterDefaultLoadAble> avatars = new ArrayList<>();
                    for (int i = 0, imageSize = Math.min(memberDatas.size(), 4); i < imageSize; i++) {
                        avatars.add(memberDatas.get(i));
                    }
                    MultiImageLoader.getInstance().loadBitmap(context, avatars, imageView);

                } else if (dialogData.getType().equals("private")) {
                    // show the avatar of the first member that is not the current user
                    for (DialogMemberData dialogMemberData : dialogData.getMemberList()) {
                        if (dialogMemberData.getMemberId() != YKHttpEngine.getInstance().getMemberId()) {
                            loadAvatarWithUrl(context, dialogMemberData, (ImageView) imageView);
                            return;
                        }
                    }
                } else if (dialogData.getType().equals("send")) {
                    // The sender id is the text before the first '&' in the creator string. If
                    // that text is not an integer, NumberFormatException propagates out of
                    // loadImage. The displayed name comes from the dialog itself.
                    int senderId = Integer.parseInt(dialogData.getCreator().split("&")[0]);
                    DialogMemberData data1 = new DialogMemberData();
                    data1.setMemberId(senderId);
                    data1.setName(dialogData.getName());

                    loadAvatarWithUrl(context, data1, (ImageView) imageView);
                } else {
                    // Any other dialog type shows its own avatar, circle-cropped, or the default
                    // cloud icon when the avatar is empty.
                    if (TextUtils.isEmpty(dialogData.getAvatar())) {
                        Picasso.with(context).load(R.drawable.ic_cloud_default).into((ImageView) imageView);
                    } else {
                        Picasso.with(context)
                                .load(dialogData.getAvatar())
                                .error(R.drawable.ic_cloud_default)
                                .placeholder(R.drawable.ic_cloud_default)
                                .transform(new CircleTransform(context))
                                .into((ImageView) imageView);
                    }
                }
            } else {
                // Types not listed here, such as SYS, load nothing through loadImage.
                switch (data.getAvatarType()) {
                    case LIBRARY:
                    case FILE:
                        loadImageWithUrl(context, data.getAvatarType(), data.getAvatarUrl(), (ImageView) imageView);
                        break;
                    case MEMBER:
                        loadAvatarWithUrl(context, (LetterDefaultLoadAble) data, (ImageView) imageView);
                        break;
                }
            }
        }
    }

    /**
     * Each type has its own fallback drawable, which serves as placeholder and error image and is
     * loaded directly when the URL is empty. Only LIBRARY images are circle-cropped. A type
     * matching none of the three leaves the view unchanged.
     */
    public void loadImageWithUrl(Context context, ImageLoadAble.ImageType type, String url, ImageView imageView) {
        // Unbinding first stops a pending avatar fetch for this view from replacing the image
        // loaded here.
        mAvatarTasks.remove(imageView);
        if (type.equals(ImageLoadAble.ImageType.LIBRARY)) {
            if (!TextUtils.isEmpty(url)) {
                Picasso.with(context)
                        .load(url)
                        .error(R.drawable.ic_cloud_default)
                        .placeholder(R.drawable.ic_cloud_default)
                        .transform(new CircleTransform(context))
                        .into(imageView);
            } else {
                Picasso.with(context)
                        .load(R.drawable.ic_cloud_default)
                        .into(imageView);
            }
        } else if (type.equals(ImageLoadAble.ImageType.FILE)) {
            if (!TextUtils.isEmpty(url)) {
                Picasso.with(context)
                        .load(url)
                        .error(R.drawable.ic_img)
                        .placeholder(R.drawable.ic_img)
                        .into(imageView);
            } else {
                Picasso.with(context)
                        .load(R.drawable.ic_img)
                        .into(imageView);
            }
        } else if (type.equals(ImageLoadAble.ImageType.SYS)) {
            if (!TextUtils.isEmpty(url)) {
                Picasso.with(context)
                        .load(url)
                        .error(R.drawable.yk_dialog_message_sys_img_holder)
                        .placeholder(R.drawable.yk_dialog_message_sys_img_holder)
                        .into(imageView);
            } else {
                Picasso.with(context)
                        .load(R.drawable.yk_dialog_message_sys_img_holder)
                        .into(imageView);
            }
        }
    }

    /**
     * With a fetcher set, the avatar is fetched by the member's outId and rounded. Without one,
     * Picasso loads getAvatarUrl with the person icon as placeholder and error image.
     */
    public void loadAvatarWithUrl(final Context context, LetterDefaultLoadAble data, final ImageView imageView) {
        if (mImageFetcher != null) {
            int outId = 0;

            // An outId that is not a number is logged and requested as 0.
            try {
                outId = Integer.parseInt(data.getOutId());
            } catch (NumberFormatException e) {
                DebugFlag.logUI(ImageLoader.class.getSimpleName(), "image loader outId:" + e.getMessage());

            }

            new AsyncTask<Integer, Bitmap, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Binding this task to the view replaces any earlier task, so a late response
                    // for the earlier task is dropped in onProgressUpdate.
                    mAvatarTasks.put(imageView, this);
                    imageView.setImageResource(R.drawable.person);
                }

                @Override
                protected Void doInBackground(Integer... params) {
                    final int outId = params[0];
                    mImageFetcher.getImageWithBitmap(outId, new IImageCallback() {
                        @Override
                        public void callBack(Bitmap bitmap, int memberid) {
                            // Only a bitmap whose member id equals the requested outId is
                            // published; answers for other ids are ignored.
                            if (memberid == outId) {
                                Bitmap[] bitmaps = {bitmap};
                                publishProgress(bitmaps);
                            }
                        }
                    });
                    return null;
                }

                @Override
                protected void onProgressUpdate(Bitmap... values) {
                    super.onProgressUpdate(values);
                    // A null bitmap leaves the person placeholder in place. If the view was
                    // rebound or unbound since this task began, it is left alone.
                    if (values[0] != null && mAvatarTasks.get(imageView) == this) {
                        imageView.setImageBitmap(Util.makeRoundBitmap(values[0], GKApplication.getInstance(), false));
                    }
                }
            }.execute(outId);

        } else {
            // Drops any pending fetcher task so its result cannot land over this Picasso load.
            mAvatarTasks.remove(imageView);
            Picasso.with(context)
                    .load(data.getAvatarUrl())
                    .error(R.drawable.person)
                    .placeholder(R.drawable.person)
                    .transform(new CircleTransform(context))
                    .into(imageView);
        }
    }

    public void setImageFetcher(IImage imageFetcher) {
        this.mImageFetcher = imageFetcher;
    }

    private static class SingletonHolder {
        private static final ImageLoader INSTANCE = new ImageLoader();
    }
}
