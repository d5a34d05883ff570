/*
 * Intent action names that ActionFolderActivity turns into folder_action extras.
 */
package com.velvovik.yunku.embed;

public class EmbedConstants {
    public static final String ACTION_SAVE_TO_YUNKU = "com.velvovik.yunku.embed.saveToYunku";
    public static final String ACTION_FILE_SELECT = "com.velvovik.yunku.embed.fileSelect";
}
