/*
 * Holds shared constants for the board feature: status codes for attachments, submissions and
 * tasks, file-transfer states, action and extra keys, attachment type names, and format templates.
 * The templates build JSON fragments for long-text content, and each media fragment is fenced by
 * SPLIT_TAG. Apart from two mutable static fields, everything is a compile-time constant, so
 * changing a value alters every place that compares against it.
 */
package com.sellelor.uc.biz.appcenter;

public class BBSConstants {
	public static final String FILE_PR = "file://";
	
	/**
	 * Not final and starts at 0, so code that reads it before some other code assigns a width sees
	 * 0.
	 */
	public static int SCREEN_WIDTH = 0;
	public static final int BBS_FILE_TYPE_IS_IMG = 1;
	public static final int BBS_FILE_TYPE_IS_ICON = 2;
	
	public static final int  BBS_COMMENTS_ACTION_VIEW = 0;   //查看评论
	public static final int  BBS_COMMENTS_ACTION_EDIT = 1;   //编辑评论

	public static final int BBS_IMG_ATTACH_STATUS_TO_REVIEW = 0;
	public static final int BBS_IMG_ATTACH_STATUS_PASSED = 1;
	public static final int BBS_IMG_ATTACH_STATUS_NOT_PASSED = 2;
	/**
	 * The default 9 lies outside the review codes 0 to 2, so an image that was never reviewed
	 * cannot be mistaken for a reviewed state.
	 */
	public static final int BBS_IMG_ATTACH_STATUS_DEFAULT = 9;

	public static final int BBS_SUB_STATUS_TO_REVIEW = 0;
	public static final int BBS_SUB_STATUS_PASSED = 1;
	/**
	 * Negative values mark local save states, keeping them apart from the non-negative review
	 * results 0, 1 and 2.
	 */
	public static final int BBS_SUB_STATUS_SAVED_NOT_COMMITED = -1;
	public static final int BBS_SUB_STATUS_NOT_PASSED = 2;
	public static final int BBS_SUB_STATUS_DEFAULT = 9;
	public static final int BBS_SUB_STATUS_SAVED = -2;
	public static final int BBS_SUB_STATUS_SAVED_NOT_COMPLETE = -3;

	/**
	 * -1 marks a task not yet submitted, placed before the review codes that start at 0.
	 */
	public static final int BBS_TASK_STATUS_TO_DO = -1;
	public static final int BBS_TASK_STATUS_TO_REVIEW = 0;
	public static final int BBS_TASK_STATUS_PASSED = 1;
	public static final int BBS_TASK_STATUS_NOT_PASSED = 2;
	public static final int BBS_TASK_STATUS_OUT_DATE = 3;
	public static final int BBS_TASK_STATUS_CANCELLED = 4;
	public static final int BBS_TASK_STATUS_DEFAULT = 9;
	
	/**
	 * Declared as bytes, yet BBSImage stores them in int fields, where they widen without change.
	 */
	public static final byte BBS_FILE_STATE_NORMAL = 0;
	public static final byte BBS_FILE_STATE_LOADING = 1;
	public static final byte BBS_FILE_STATE_SUCCESS = 2;
	public static final byte BBS_FILE_STATE_ERROR = 3;
	
	/**
	 * Its value equals BBS_ATTACH_ACTION_DELETE and BBS_CUSTOM_ACTION_DELETE, so a bare string
	 * comparison cannot tell these actions apart.
	 */
	public static final String BBS_COMMENT_ACTION_DELETE = "delete";
	public static final String BBS_COMMENT_ACTION_DELETEROOT = "deleteRoot";
	public static final String BBS_COMMENT_ACTION_INSERT = "insert";
	public static final String BBS_COMMENT_ACTION_UPDATE = "update";
	
	public static final String BBS_ATTACH_ACTION_DELETE = "delete";
	public static final String BBS_ATTACH_ACTION_UPDATE = "update";
	
	public static final String ACTION_IMG_DELETE = "action_img_delete";
	public static final String ACTION_IMG_DELETE_ACK = "action_img_delete_ack";
	public static final String ACTION_IMG_UPLOAD_ING = "action_img_upload_ing";
	public static final String ACTION_IMG_UPLOAD_SUC = "action_img_upload_suc";
	public static final String ACTION_IMG_UPLOAD_FAIL = "action_img_upload_fail";
	public static final String ACTION_BBS_UPLOAD = "action_bbs_upload";
	public final static String ACTION_IMG_REUPLOAD = "action_img_reupload";
	
	public static final String EXTRA_BBS_UPLOAD_ATTACH = "extra_bbs_upload_attach";
	/**
	 * Not final and starts as null, so its value is whatever was last assigned.
	 */
	public static String EXTRA_VIDEO_DESC = null;

	public static final String BBS_ATTACH_TYPE_TEXT = "text";
	public static final String BBS_ATTACH_TYPE_LONGTEXT = "longtext";
	public static final String BBS_ATTACH_TYPE_RADIO = "radio";
	public static final String BBS_ATTACH_TYPE_CHECKBOX = "checkbox";
	public static final String BBS_ATTACH_TYPE_IMAGE = "image";
	public static final String BBS_ATTACH_TYPE_SCORE = "score";
	public static final String BBS_ATTACH_TYPE_GEO = "geo";
	public static final String BBS_ATTACH_TYPE_AUDIO = "audio";
	public static final String BBS_ATTACH_TYPE_VIDEO = "video";
	public static final String BBS_ATTACH_TYPE_FILE = "file";
	
	public static final int BBS_SUB_TEXT_TYPE_TXT = 1;
	public static final int BBS_SUB_TEXT_TYPE_NUM = 2;
	public static final int BBS_SUB_TEXT_TYPE_MAIL = 3;
	public static final int BBS_SUB_TEXT_TYPE_PHONE = 4;
	
	public static final int BBS_SUB_LANGTEXT_TYPE_TXT = 1;
	public static final int BBS_SUB_LANGTEXT_TYPE_RTF = 2;
	
	public static final String EXTRA_SHOW_APPROVAL = "extra_show_approval";
	public static final String EXTRA_RETAKE_NEW_IMAGE = "extra_retake_new_image";
	public static final String EXTRA_ATTACH_IMAGE = "extra_attach_image";
	public static final int REQUESTCODE_IMAGE_FROM_CAMERA_PERVIEW = 32;
	public static final int REQUESTCODE_NEW_IMAGE_PREVIEW = 33;
	public static final int REQUESTCODE_RETAKE_IMAGE_PREVIEW = 34;
	
	public static final String LOCAL_PREFIX = "local";
	/**
	 * Marks the boundaries of each media JSON block in long text, so the content can be split on
	 * this tag into text and media segments.
	 */
	public static final String SPLIT_TAG = "<bbs.media>";
	
	/**
	 * Unlike the media templates, the text template has no SPLIT_TAG around it, and its argument
	 * is inserted between quotes without escaping.
	 */
	public static final String JSON_STR_TEXT = "{\"type\":\"text\",\"data\":{\"text\":\"%1$s\"}}";
	/**
	 * The file name is fixed, and only src is filled in from the single %1$s argument.
	 */
	public static final String JSON_STR_IMAGE = SPLIT_TAG + "{\"type\":\"image\",\"data\":{\"file_name\":\"1.jpg\",\"src\":\"%1$s\"}}" + SPLIT_TAG;
	/**
	 * Takes a string src and an integer duration. For example, format(JSON_STR_AUDIO, "a.amr", 12)
	 * yields the tag, then a block ending in "src":"a.amr","duration":12}}, then the tag again.
	 */
	public static final String JSON_STR_AUDIO = SPLIT_TAG + "{\"type\":\"audio\",\"data\":{\"file_name\":\"1.amr\",\"src\":\"%1$s\",\"duration\":%2$d}}" + SPLIT_TAG;
	/**
	 * Takes three arguments in this order: src, thumb and an integer duration.
	 */
	public static final String JSON_STR_VIDEO = SPLIT_TAG + "{\"type\":\"video\",\"data\":{\"file_name\":\"1.mp4\",\"src\":\"%1$s\",\"thumb\":\"%2$s\",\"duration\":%3$d}}" + SPLIT_TAG;
	/**
	 * Here src is not quoted, so the first argument is inserted as a raw JSON value and must
	 * already be valid JSON. The arguments after it are the file name and an integer size.
	 */
	public static final String JSON_STR_FILE = SPLIT_TAG +"{\"type\":\"file\",\"data\":{\"type\":\"cloud\",\"src\":%1$s,\"file_name\":\"%2$s\",\"size\":%3$d}}" + SPLIT_TAG;
	
	public static final String LONG_TYPE_TEXT = "text";
	public static final String LONG_TYPE_IMAGE = "image";
	public static final String LONG_TYPE_AUDIO = "audio";
	public static final String LONG_TYPE_VIDEO = "video";
	public static final String LONG_TYPE_FILE = "file";

	public static final String LONG_DATA_TYPE = "type";
	public static final String LONG_DATA_TEXT = "text";
	public static final String LONG_DATA_SRC = "src";
	public static final String LONG_DATA_FILE_NAME = "file_name";
	public static final String LONG_DATA_SIZE = "size";
	public static final String LONG_DATA_DURATION = "duration";
	public static final String LONG_DATA_THUMB = "thumb";
	
	public static final String LONG_DATA_TYPE_CLOUD = "cloud";
	public static final String LONG_DATA_TYPE_LOCAL = "local";
	
	public static final int BBS_SHARE_MSGTYEPE_PROGRESS = 1;
	public static final int BBS_SHARE_MSGTYPE_FEEDBACK = 2;
	
	/**
	 * A fraction, not a percent: 0.125 is one eighth.
	 */
	public static final float maxSizePercentOfAppMemory = 0.125f;
	/**
	 * 1920 × 1080 = 2,073,600 pixels.
	 */
	public static final int MaxPixels =  1920*1080;
	public static final int MAX_AUDIO_SECONDS = 2 * 60 * 60 * 1000;//最长两小时(录音)
	/**
	 * Integer.MAX_VALUE sets no effective upper bound when compared against an int.
	 */
	public static final int MAX_VIDEO_SECONDS = Integer.MAX_VALUE;//(录像)
	
	public static final String BBS_CUSTOM_ACTION = "action";
	public static final String BBS_CUSTOM_ACTION_ACKREAD = "ackread";
	public static final String BBS_CUSTOM_ACTION_ACKREAD_BATCH = "ackread_batch";
	public static final String BBS_CUSTOM_ACTION_DELETE = "delete";

	/**
	 * 任务更新
	 */
	public static final String BBS_CUSTOM_ACTION_TASK_UPDATE = "task_update";

	public static final String BBS_CUSTOM_ACTION_DESTROY_MSG = "destroy_msg";

	/**
	 * 任务回复更新
	 */
	public static final String BBS_CUSTOM_ACTION_TASK_REPLY_UPDATE = "task_reply_update";

	/**
	 * 板块编辑，解散
	 */
	public static final String BBS_CUSTOM_ACTION_BOARD_EDIT = "board_edit";
	public static final String BBS_CUSTOM_ACTION_BOARD_DESTROY = "board_destroy";
	
	
	public static final String BBS_CUSTOM_BBS_ID = "bbs_id";
	public static final String BBS_CUSTOM_BBS_TITLE = "title";
	public static final String BBS_CUSTOM_BBS_CREATETIME = "created_at";
    public static final String BBS_CUSTOM_BOARD_ID = "board_id";
    public static final String BBS_CUSTOM_BOARD_NAME = "board_name";
	public static final String BBS_CUSTOM_BOARD_AVATAR = "avatar";
	public static final String BBS_CUSTOM_DISCUSS_ID = "discuss_id";
	public static final String BBS_CUSTOM_DATA_TYPE_PREVIEW = "preview";
	public static final String BBS_CUSTOM_DATA_TYPE_DEFAULT = "default";

	//评论回复自定义字段
	public static final String BBS_COMMENT_ENABLE_KEY = "comment_enable";
	
	//评分
	public static final int BBS_SCORE_TYPE_STAR = 1;
	public static final int BBS_SCORE_TYPE_HEART = 2;
	public static final int BBS_SCORE_TYPE_GOLD = 3;
}
