/*
 * Activity that adds nothing to BaseActionBarActivity except an empty public constructor.
 */
package com.velvovik.cloud.activitys;

import com.velvovik.library.activitys.BaseActionBarActivity;

public class ContactDepartmentAddActivity extends BaseActionBarActivity{

	public ContactDepartmentAddActivity() {}
}
