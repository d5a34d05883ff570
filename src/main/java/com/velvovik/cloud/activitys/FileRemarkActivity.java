package com.velvovik.cloud.activitys;

import com.velvovik.library.activitys.BaseActionBarActivity;

/**
 * 文件备注页。
 *
 */
public class FileRemarkActivity extends BaseActionBarActivity {
}
