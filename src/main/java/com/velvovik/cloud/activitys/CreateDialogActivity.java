/*
 * Declares an activity that adds nothing to its base class.
 */
package com.velvovik.cloud.activitys;

import com.velvovik.library.activitys.BaseActionBarActivity;

public class CreateDialogActivity extends BaseActionBarActivity {
}
