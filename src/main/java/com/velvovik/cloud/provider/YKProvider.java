/*
 * Subclasses FileProvider with no overrides, so it serves files exactly as FileProvider does.
 */
package com.velvovik.cloud.provider;

import android.support.v4.content.FileProvider;

public class YKProvider extends FileProvider {
}
