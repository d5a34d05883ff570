// Stands in for the file-service image downloader interface of the libraries vendored under
// com.sellelor.external; the same contract as the base library's FSDownloader.
package com.sellelor.external.common;

public interface FSDownloader extends com.sellelor.base.local.FSDownloader {
}
