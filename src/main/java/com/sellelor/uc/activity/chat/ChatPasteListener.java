/*
 * Handles paste events on the chat input box by classifying the pasted text. A video or image file
 * path whose file exists opens a confirmation dialog with a preview. On confirm, the file is
 * compressed and passed to the OnMessageSendListener to be sent. Any other text, including a media
 * path whose file is missing, is inserted at the cursor. setCanImagePaste switches image pastes on
 * or off, and the mime dialog sends a file path while showing a separate display string.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ExpressionUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.MediaType;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VideoUtil;
import com.sellelor.uc.base.widget.EmojiIconEditText;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.TextContentType;

public class ChatPasteListener implements EmojiIconEditText.OnPasteListener {
    private final String TAG = ChatPasteListener.class.getSimpleName();
    private EmojiIconEditText chatMsgTV;
    /**
     * Taken from the edit text at construction and used for the preview views, dialogs and
     * strings.
     */
    private Context context;
    private OnMessageSendListener msgSendListener;
    /**
     * Defaults to true; when false, pasting an existing image path shows no dialog and inserts no
     * text either.
     */
    private boolean canImagePaste = true;

    /**
     * The edit text must be non-null, since its context is read straight away.
     */
    public ChatPasteListener(EmojiIconEditText chatMsgTV, OnMessageSendListener msgSendListener) {
        this.chatMsgTV = chatMsgTV;
        this.context = chatMsgTV.getContext();
        this.msgSendListener = msgSendListener;
    }

    @Override
    public boolean onPasteEvent(final CharSequence text) {
        String content = text.toString();
        LogUtil.d(TAG, "onPasteEvent->clip text = %s", content);
        // Video is tested before image, so a path both checks accept takes the video branch; a
        // recognised media path whose file does not exist falls back to a text paste, e.g. a
        // copied video path whose file was deleted is inserted as plain text.
        if (MediaType.isVideoFileType(content)) {
            if (FileUtil.fileExists(content)) {
                onVideoPaste(content);
            } else {
                LogUtil.i(TAG, "onPasteEvent->video file not exist, will paste as text, \nfilePath: %s", content);
                onTextPaste(content);
            }
        } else if (MediaType.isImageFileType(content)) {
            if (FileUtil.fileExists(content)) {
                onImagePaste(content);
            } else {
                LogUtil.i(TAG, "onPasteEvent->image file not exist, will paste as text, \nfilePath: %s", content);
                onTextPaste(content);
            }
        } else { // 粘贴内容为非图片和非视频 文件路径
            LogUtil.i(TAG, "onPasteEvent->not mime type");
            onTextPaste(content);
        }
        // Returned on every branch, including a disabled image paste that does nothing.
        return true;
    }

    /**
     * Preview for the image dialog: a thumbnail from ImageUtil inside a centred linear layout.
     */
    private View createImageView(String filePath) {
        LinearLayout rootLL = new LinearLayout(context);
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        rootParams.gravity = Gravity.CENTER;
        // setMargins takes raw pixels, so these margins and the ones below do not scale with
        // screen density.
        rootParams.setMargins(5, 5, 5, 5);
        rootLL.setLayoutParams(rootParams);

        ImageView imageIV = new ImageView(context);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 17.0F);
        linearParams.setMargins(20, 20, 20, 20);
        imageIV.setLayoutParams(linearParams);
        imageIV.setImageBitmap(ImageUtil.generateImgThumb(filePath));

        rootLL.addView(imageIV, linearParams);

        return rootLL;
    }

    /**
     * Preview for the mime dialog: the display text, left-aligned and vertically centred.
     */
    private View createMimeView(String content) {
        LinearLayout rootLL = new LinearLayout(context);
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        rootParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        rootParams.setMargins(5, 5, 5, 5);
        rootLL.setLayoutParams(rootParams);

        TextView contentTV = new TextView(context);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 19.0F);
        contentTV.setLayoutParams(linearParams);
        contentTV.setText(content);

        rootLL.addView(contentTV, linearParams);

        return rootLL;
    }

    /**
     * Preview for the video dialog: the thumbnail fills the frame, and the play icon is added
     * after it so it is drawn centred on top.
     */
    private View createVideoView(String filePath) {
        FrameLayout rootFL = new FrameLayout(context);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        rootParams.setMargins(5, 5, 5, 5);
        rootFL.setLayoutParams(rootParams);

        // add video thumb imageview
        ImageView thumbIV = new ImageView(context);
        thumbIV.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        thumbIV.setImageBitmap(VideoUtil.generateVideoThumb(filePath));
        rootFL.addView(thumbIV);

        // add video play button imageview
        ImageView playBtn = new ImageView(context);
        playBtn.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        playBtn.setImageResource(R.drawable.scan_detail_movie_icon);
        rootFL.addView(playBtn);

        return rootFL;
    }

    /**
     * 处理文本粘贴事件，直接插入输入框
     *
     * @param text
     */
    private void onTextPaste(String text) {
        // 被替换处起始位置
        int startIndex = chatMsgTV.getSelectionStart();
        int endIndex = chatMsgTV.getSelectionEnd();
        // A negative start means there is no cursor position, so clamping to 0 makes the insert go
        // at the beginning of the text.
        if (startIndex < 0) {
            startIndex = 0;
        }
        // 选择区长度大于0时，替换文本
        if (endIndex > startIndex) {
            // 删除替换文本
            Editable tempEdit = chatMsgTV.getEditableText();
            // Deleting first makes the insert at startIndex land where the selection was; e.g.
            // "hello world" with 6..11 selected and "you" pasted becomes "hello you".
            tempEdit.delete(startIndex, endIndex);
        }
        chatMsgTV.getEditableText().insert(startIndex, ExpressionUtil.stringToExpression(context, text, false));
    }

    /**
     * 处理视频粘贴事件，直接使用对话框提示发送
     *
     * @param filePath
     */
    private void onVideoPaste(final String filePath) {
        // Nothing is compressed or sent unless the dialog's button is pressed.
        PromptUtil.showPasteAlert(context.getString(R.string.chat_paste_video_dialog_title),
                createVideoView(filePath), context, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Compression starts only after the user confirms, and it runs
                                // in a MediaCompressTask; the video is sent when it succeeds.
                                new MediaCompressTask(context, MediaCompressTask.COMPRESS_TYPE_VIDEOPATH, new OnTaskFinishListener<ReturnMessage>() {
                                    @Override
                                    public void onFinish(ReturnMessage rm) {
                                        // When compression fails, nothing is sent and nothing is
                                        // reported here.
                                        if (rm.isSuccessFul()) {
                                            msgSendListener.onVideoSend((MediaContent) rm.body);
                                        }
                                    }
                                }, true).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, filePath);
                            }
                        });
    }

    /**
     * 处理图片粘贴事件，直接使用对话框提示发送
     *
     * @param filePath
     */
    private void onImagePaste(final String filePath) {

        // When image paste is disabled the paste is dropped, and onPasteEvent still returns true.
        if (canImagePaste) {
            PromptUtil.showPasteAlert(context.getString(R.string.chat_paste_image_dialog_title),
                    createImageView(filePath), context, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unlike the video branch, the image is compressed directly inside the
                            // click callback rather than on the thread pool.
                            MediaContent imageContent = MediaHelper.compressImage(filePath);
                            msgSendListener.onImageSend(imageContent);
                        }
                    });
        }
    }

    /**
     * 处理mime粘贴事件，直接使用对话框提示发送
     *
     * @param showContent
     * @param filePath
     */
    private void onMimePaste(String showContent, final String filePath) {
        // The dialog shows showContent, but the message that is sent carries filePath.
        PromptUtil.showPasteAlert(context.getString(R.string.chat_paste_mime_dialog_title),
                createMimeView(showContent), context, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The content type is stored as a byte taken from the value of
                        // TextContentType.MimeText.
                        TextContent textContent = new TextContent((byte) TextContentType.MimeText.getValue(), filePath);
                        msgSendListener.onMimeSend(textContent);
                    }
                });
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public ChatPasteListener setCanImagePaste(boolean canPaste) {
        this.canImagePaste = canPaste;
        return this;
    }
}
