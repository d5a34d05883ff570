/*
 * Handles paste events from the chat input box by looking at the pasted text as a possible file
 * path. A path with a video or image file type that exists on disk opens a confirmation dialog
 * with a thumbnail preview, and confirming hands the built media data to the
 * OnMessageSendListener. Anything else, including a media path whose file is missing, is inserted
 * as plain text over the current selection. The context, the edit text and the listener are fixed
 * at construction, and the listener and the image switch can be changed later.
 */
package com.sellelor.library.im.listener;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellelor.base.emoji.EmojiIconEditText;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.local.MediaType;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.ImageUtil;
import com.sellelor.base.util.VideoUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.media.ChatMediaHelper;

/**
 * Chat paste listener
 */
public class ChatPasteListener implements EmojiIconEditText.OnPasteListener {

    private final String TAG = ChatPasteListener.class.getSimpleName();

    /**
     * When false, pasting the path of an existing image does nothing at all: no dialog is shown
     * and no text is inserted.
     */
    private boolean canImagePaste = true;
    private Context context;
    private EmojiIconEditText chatMsgTV;
    private OnMessageSendListener msgSendListener;

    public ChatPasteListener(EmojiIconEditText chatEdit, OnMessageSendListener listener) {
        this.chatMsgTV = chatEdit;
        // The edit text's context is reused for building the preview views, for reading the dialog
        // title strings and for showing the dialog.
        this.context = chatEdit.getContext();
        this.msgSendListener = listener;
    }

    @Override
    public boolean onPasteEvent(CharSequence clip) {
        final String text = clip.toString();
        LogUtil.d(TAG, "onPasteEvent->clip text = %s", text);
        // The video test runs before the image test, so a path that both type checks accept is
        // treated as a video.
        if (MediaType.isVideoFileType(text)) {
            if (FileUtil.fileExists(text)) {
                onVideoPaste(text);
            } else {
                LogUtil.i(TAG, "onPasteEvent->video file not exist, will paste as text, \nfilePath: %s", text);
                onTextPaste(text);
            }
        } else if (MediaType.isImageFileType(text)) {
            if (FileUtil.fileExists(text)) {
                onImagePaste(text);
            } else {
                LogUtil.i(TAG, "onPasteEvent->image file not exist, will paste as text, \nfilePath: %s", text);
                onTextPaste(text);
            }
        } else {
            LogUtil.d(TAG, "onPasteEvent->default text type: %s", clip);
            onTextPaste(text);
        }

        // Returns true on every branch, even when an image paste is dropped because canImagePaste
        // is false.
        return true;
    }

    /**
     * create MediaView with image
     * @param imgPath the image file path
     */
    private View createImageView(String imgPath) {
        // Wraps a single centered image thumbnail in a full-size LinearLayout, which is passed to
        // the paste dialog as its content view.
        LinearLayout mainLayout = new LinearLayout(context);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mainParams.gravity = Gravity.CENTER;
        mainParams.setMargins(5, 5, 5, 5);
        mainLayout.setLayoutParams(mainParams);

        ImageView mediaImageView = new ImageView(context);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // setMargins takes raw pixel values, so these margins do not scale with screen density.
        imgParams.setMargins(20, 20, 20, 20);
        mediaImageView.setLayoutParams(imgParams);
        mediaImageView.setImageBitmap(ImageUtil.generateImgThumb(imgPath));
        mainLayout.addView(mediaImageView, imgParams);
        return mainLayout;
    }

    /**
     * create MediaView with video
     * @param videoPath the video file path
     */
    private View createVideoView(String videoPath) {
        // A FrameLayout stacks its children in the order they are added, so the video thumbnail
        // fills the frame and the movie icon added afterwards is drawn centered on top of it.
        FrameLayout mainLayout = new FrameLayout(context);
        FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        mainParams.setMargins(5, 5, 5, 5);
        mainLayout.setLayoutParams(mainParams);

        ImageView mediaImageView = new ImageView(context);
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mediaImageView.setLayoutParams(imgParams);

        // The thumbnail is generated on the calling thread each time the paste dialog is built.
        Bitmap videoThumb = VideoUtil.generateVideoThumb(videoPath);
        mediaImageView.setImageBitmap(videoThumb);

        mainLayout.addView(mediaImageView);

        ImageView maskImageView = new ImageView(context);
        FrameLayout.LayoutParams maskParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        maskImageView.setLayoutParams(maskParams);
        maskImageView.setImageResource(R.mipmap.scan_detail_movie_icon);
        mainLayout.addView(maskImageView);
        return mainLayout;
    }

    private void onTextPaste(String msg) {
        // Selection start and end can come in either order when the selection was dragged
        // backwards, so min and max give the real range; for example start 7 and end 3 replace
        // characters 3 to 7.
        int start = Math.min(chatMsgTV.getSelectionStart(), chatMsgTV.getSelectionEnd());
        int end = Math.max(chatMsgTV.getSelectionStart(), chatMsgTV.getSelectionEnd());
        //选中文字，则进行粘贴替换
        if (start < 0) { //没有选择文字则直接插入文字
            // With no selection both ends can be -1; start becomes 0, end stays -1, nothing is
            // deleted and the text is inserted at the beginning.
            start = 0;
        }
        if (end > start) { //选中文字则现行删除
            chatMsgTV.getEditableText().delete(start, end);
        }
        // Inserting at start after the delete puts the pasted text exactly where the removed
        // selection began.
        chatMsgTV.getEditableText().insert(start, msg);
    }

    /**
     * paste video
     * @param videoFile the video file path
     */
    private void onVideoPaste(final String videoFile) {
        // The confirm listener is the only place the video is sent; dismissing the dialog sends
        // nothing and inserts no text.
        DialogUtil.showPasteAlert(context.getString(R.string.chat_paste_video_dialog_title),
                createVideoView(videoFile), context,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Video data is built only when the user confirms, not when the dialog is
                        // shown, and msgSendListener is read at that moment, so a listener set in
                        // between is the one that receives it.
                        VideoData videoData = ChatMediaHelper.genVideoData(videoFile);
                        msgSendListener.onVideoSend(videoData);
                    }
                });
    }

    /**
     * paste image
     * @param imgPath the image file path
     */
    private void onImagePaste(final String imgPath) {
        if (canImagePaste) {
            DialogUtil.showPasteAlert(context.getString(R.string.chat_paste_image_dialog_title),
                    createImageView(imgPath), context,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // As with video, the image data is created lazily on confirmation and
                            // passed straight to the current listener.
                            msgSendListener.onImageSend(ChatMediaHelper.genImageData(imgPath));
                        }
                    });
        }
    }

    /**
     * Returns this so that the call can be chained after the constructor.
     */
    public ChatPasteListener setCanImagePaste(boolean canImagePaste) {
        this.canImagePaste = canImagePaste;
        return this;
    }

    public void setMsgSendListener(OnMessageSendListener msgSendListener) {
        this.msgSendListener = msgSendListener;
    }
}
