/*
 * Declares an activity that adds nothing to BaseActionBarActivity.
 */
package com.velvovik.cloud.activitys;

import com.velvovik.library.activitys.BaseActionBarActivity;

public class PublishAnnouncementActivity extends BaseActionBarActivity{
}
