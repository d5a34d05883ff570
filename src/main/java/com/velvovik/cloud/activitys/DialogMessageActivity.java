/*
 * Declares an activity with behaviour only from BaseActionBarActivity.
 */
package com.velvovik.cloud.activitys;

import com.velvovik.library.activitys.BaseActionBarActivity;

public class DialogMessageActivity extends BaseActionBarActivity{
}
