/*
 * Records one uploading item as a mount id, a full path and a file hash, set only in the
 * constructor and exposed through getters.
 */
package com.velvovik.cloud.data;

public class UploadingItemData
{
    private int mountId;
    private String fullPath;
    private String fileHash;

    public UploadingItemData(int mountId, String fullPath, String fileHash)
    {
        this.mountId = mountId;
        this.fullPath = fullPath;
        this.fileHash = fileHash;
    }

    public int getMountId()
    {
        return mountId;
    }

    public String getFullPath()
    {
        return fullPath;
    }

    public String getFileHash()
    {
        return fileHash;
    }
}
