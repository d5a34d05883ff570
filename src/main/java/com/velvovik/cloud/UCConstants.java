/*
 * String keys shared by the senders and receivers of the cloud-file actions: four action names,
 * nine extra keys and a category. A receiver finds a value only when it reads it with the same key
 * the sender used to put it, so both sides should refer to these fields rather than literals.
 */
package com.velvovik.cloud;

/**
 * Intent action names and extra keys used with the com.sellelor.uc actions; sender and receiver must
 * use the same strings.
 */
public class UCConstants
{
	public static final String ACTION_VIEW_DISCUSSION = "com.sellelor.uc.action.externalChat";

	public static final String ACTION_SELECT_CONTACTER = "com.sellelor.uc.action.selectContacter";
	
	public static final String ACTION_FILE_SHARE = "com.sellelor.uc.action.cloudFileShare";
	
	public static final String ACTION_FILE_COMMENT = "com.sellelor.uc.action.fileComment";

	public static final String EXTRA_CHAT_FROM_TYPE = "extra_chat_from_type";

	public static final String EXTRA_CHAT_TYPE = "extra_chat_type";
	
	public static final String EXTRA_FILE_DATA = "extra_file_data";
	
	public static final String EXTRA_SELECT_FROM_TYPE = "extra_select_from_type";
	
	public static final String EXTRA_MOUNT_ID = "extra_mount_id";

	public static final String EXTRA_COMMENT_FILE_TYPE = "extra_comment_file_type";
	
	public static final String EXTRA_IS_UC_PREVIEW = "extra_is_uc_preview";
	public static String EXTRA_STORAGE_POINT = "extra_storage_point";

	public static final String EXTRA_USERID_LIST = "extra_userid_list";

	public static String EXTRA_STORAGE_POINT_LIST = "extra_storage_point_list"; 
	
	/**
	 * Same text as the platform's Intent.CATEGORY_DEFAULT, the category an implicit intent needs
	 * for an activity to receive it from startActivity.
	 */
	public static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	

}
