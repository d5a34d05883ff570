package com.sellelor.tasksdk.core.service;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.InboxRule;

/**
 * 文件夹服务
 */
public interface IFolderService {

    int queryFolderList();

    int createFolder(Folder folder, String[] mfIds);

    int deleteFolder(String folderId);

    int deleteFolder(String folderId, InboxRule inboxRule);

    int updateFolderName(String folderId, String folderName);

    int updateFolderOrder(String folderId, long orderNumber);

    int queryFolder(String folderId);

    ReturnData updateMfFolderSync(String mfUid, long folderInternalId);
}
