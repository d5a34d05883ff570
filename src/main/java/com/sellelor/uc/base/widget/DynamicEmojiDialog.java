/*
 * A dialog that plays an emoji as an animated GIF and places itself near a given screen point.
 * show(emoji, x, y) shows the dialog first, and on the first call that runs onCreate and init, so
 * the GifImageView exists before it is filled. The GIF is read from assets or from a file path
 * depending on isAsserts. If it can't be decoded as a GIF, LocalBitmapLoader shows it as a still
 * image with a default icon instead.
 */
package com.sellelor.uc.base.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.LocalBitmapLoader;
import com.sellelor.uc.biz.emojis.EmojiItem;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifIOException;
import pl.droidsonroids.gif.GifImageView;

public class DynamicEmojiDialog extends AlertDialog {
	public static final String TAG = "DynamicEmojiDialog";
	
	private Context context;
	private GifImageView iv;

	public DynamicEmojiDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.chat_dyemoji_dlg, null);
		setContentView(view);
		
		iv = (GifImageView)findViewById(R.id.dyemoji_iv);
	}
	
	public void show(EmojiItem emoji, int x, int y){
		setCanceledOnTouchOutside(true);
		show();
		
		if (emoji.isAsserts) {
			try {
				GifDrawable gifFromAssets = new GifDrawable(context.getAssets(), emoji.path);
				iv.setImageDrawable(gifFromAssets);
			}catch (GifIOException e) {
				LocalBitmapLoader.setAssertBitmap(context, emoji.path, iv, R.drawable.albums_default_icon);
	        } catch (Exception e) {
	        	LogUtil.e(TAG, "setBitmap exception: "+e.getMessage());
	        }	
		} else {
			try {
				GifDrawable gifFromFile = new GifDrawable(emoji.path);
				iv.setImageDrawable(gifFromFile);
			}catch (GifIOException e) {
				LocalBitmapLoader.setBitmap(context, emoji.path, iv, R.drawable.albums_default_icon);
	        } catch (Exception e) {
	        	LogUtil.e(TAG, "setBitmap exception: "+e.getMessage());
	        }	
		}
				
		// Keep the dialog inside the screen, 20px from the edges
		DisplayMetrics dis = context.getResources().getDisplayMetrics();
		int w = dis.widthPixels;
		int h = dis.heightPixels;
		Window win = getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		// With LEFT|TOP gravity, lp.x and lp.y act as offsets from the screen's top-left corner.
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		View decor = win.getDecorView();
		// The decor view is measured with the screen size as an upper bound, so its size is known
		// before it is placed; an explicit size of 0 or more in lp wins, while the negative
		// MATCH_PARENT and WRAP_CONTENT values fall back to the measured size.
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
		int dw = lp.width >= 0 ? lp.width : decor.getMeasuredWidth();
		int dh = lp.height >= 0 ? lp.height : decor.getMeasuredHeight();
		// Example: on a screen 1080 wide, a dialog 400 wide at x 700 gives 400 + 700 + 20 = 1120,
		// which is over 1080, so lp.x becomes 1080 - 400 - 20 = 660; at x 500 it stays 500.
		if(dw+x+20 > w)
			lp.x = w - dw - 20;
		else
			lp.x = x;
		if(dh+y+20 > h)
			lp.y = h - dh - 20;
		else
			lp.y = y;
		win.setAttributes(lp);
	}
	
}
