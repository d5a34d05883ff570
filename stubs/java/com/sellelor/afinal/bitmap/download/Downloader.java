// Stands in for the bitmap Downloader interface of the afinal library (FinalBitmap): fetches the
// bytes behind an image URL.
package com.sellelor.afinal.bitmap.download;

public interface Downloader {

    /**
     * @return the bytes behind the URL, or null when they cannot be fetched
     */
    byte[] download(String urlString);
}
