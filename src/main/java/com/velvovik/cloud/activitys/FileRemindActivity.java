/*
 * Declares a screen class adding no members to BaseActionBarActivity.
 */
package com.velvovik.cloud.activitys;

import com.velvovik.library.activitys.BaseActionBarActivity;

public class FileRemindActivity extends BaseActionBarActivity {
}
