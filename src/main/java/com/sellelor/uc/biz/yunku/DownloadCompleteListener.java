/*
 * Adapts the library's single-argument download callback to one that also gets back the arguments
 * given at construction.
 */
package com.sellelor.uc.biz.yunku;

import com.velvovik.yunku.embed.manager.FileOperationManger;

public abstract class DownloadCompleteListener implements FileOperationManger.CompleteListener
{
    private Object[] args;
    
    public DownloadCompleteListener(Object... args)
    {
        this.args = args;
    }
    
    @Override
    public void onDownloadComplete(String localPath)
    {
        OnDownloadComplete(localPath, args);
    }

    abstract public void OnDownloadComplete(String localPath, Object... args);
}
