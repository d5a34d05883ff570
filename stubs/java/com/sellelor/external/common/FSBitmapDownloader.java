// Stands in for the file-service image downloader of the libraries vendored under
// com.sellelor.external; downloads exactly as the base library's FSBitmapDownloader.
package com.sellelor.external.common;

public class FSBitmapDownloader extends com.sellelor.base.local.FSBitmapDownloader implements FSDownloader {
}
