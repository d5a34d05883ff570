/*
 * Composes up to four avatars into one 120×120 bitmap in a background task and shows it in the
 * target view. Each person's cell gets their downloaded avatar. When there is no URL or the
 * download fails, the cell instead gets a blue tile with the first character of the person's name.
 * The finished bitmap is set only when the view is an ImageView; otherwise it is dropped.
 */
package com.velvovik.cloud.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.velvovik.library.data.LetterDefaultLoadAble;
import com.velvovik.library.imageutils.AsyncTask;
import com.velvovik.library.util.DebugFlag;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * 把多人（最多四人）的头像拼成一张图；没有头像的人显示名字首字
 */
public class MultiImageLoader {

    /**
     * Side length in pixels of the square result; the size of each cell is derived from it.
     */
    private static final int SIZE = 120;
    private static final MultiImageLoader INSTANCE = new MultiImageLoader();

    private MultiImageLoader() {
    }

    public static MultiImageLoader getInstance() {
        return INSTANCE;
    }

    public void loadBitmap(final Context context, final ArrayList<LetterDefaultLoadAble> avatars, final View imageView) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap result = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                canvas.drawColor(Color.rgb(0xDD, 0xDD, 0xDD));
                // Avatars beyond the fourth are ignored, and with none the result is only the grey
                // fill. One avatar fills a single 120-pixel cell, while two or more use a 2×2 grid
                // of 60-pixel cells.
                int count = Math.min(4, avatars.size());
                int columns = count > 1 ? 2 : 1;
                int cell = SIZE / columns;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                for (int i = 0; i < count; i++) {
                    LetterDefaultLoadAble data = avatars.get(i);
                    int left = (i % columns) * cell;
                    // Two avatars sit side by side with top 120/4 = 30, so both 60-pixel cells
                    // span 30..90 and are centred vertically. With three, the cells land at (0,0),
                    // (60,0) and (0,60), and the bottom-right stays grey.
                    int top = count == 2 ? SIZE / 4 : (i / columns) * cell;
                    Rect rect = new Rect(left, top, left + cell, top + cell);
                    Bitmap avatar = null;
                    if (!TextUtils.isEmpty(data.getAvatarUrl())) {
                        try {
                            // Picasso's get() loads synchronously, which is why it runs inside
                            // doInBackground. Any failure is logged and falls through to the
                            // letter tile.
                            avatar = Picasso.with(context).load(data.getAvatarUrl()).get();
                        } catch (Exception e) {
                            DebugFlag.logException("MultiImageLoader", "load avatar:" + e.getMessage());
                        }
                    }
                    if (avatar != null) {
                        canvas.drawBitmap(avatar, null, rect, paint);
                    } else {
                        paint.setColor(Color.rgb(0x5C, 0x9B, 0xD5));
                        canvas.drawRect(rect, paint);
                        String name = data.getName();
                        if (!TextUtils.isEmpty(name)) {
                            paint.setColor(Color.WHITE);
                            paint.setTextSize(cell / 2f);
                            paint.setTextAlign(Paint.Align.CENTER);
                            // The y argument of drawText is the baseline, so adding cell/6 moves
                            // the glyph down to look centred. For a 60-pixel cell the text is 30
                            // high and the baseline sits 10 below the centre.
                            canvas.drawText(name.substring(0, 1), rect.exactCenterX(), rect.exactCenterY() + cell / 6f, paint);
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageBitmap(bitmap);
                }
            }
        }.execute();
    }
}
