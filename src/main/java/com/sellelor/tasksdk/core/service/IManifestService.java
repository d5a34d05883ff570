package com.sellelor.tasksdk.core.service;

import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.Manifest;

/**
 * 清单服务
 */
public interface IManifestService {

    int loadMainList();

    int createMf(Manifest mf, long[] memberIds);

    int createMfByThird(Manifest mf, long[] memberIds, long thirdId, long thirdType);

    int createMfByTasks(String mfName, long[] memberIds, String[] taskUids, Boolean isCopyMem);

    int createMfInFolder(Manifest mf, long[] memberIds, Folder folder);

    int deleteMf(String mfId);

    int queryMfList();

    int updateMfName(String mfId, String mfName);

    int updateMfFolder(String mfId, String folderId);

    int updateMfDisturb(String mfId, boolean isNotDisturb);

    int updateMfOrderNum(String mfId, long orderNum);

    int updateFolderMfOrderNum(String folderUid, int sortType);

    int updateMfNewFlag(String mfId, boolean isNew);

    int addMfMember(String mfId, long[] memberIds);

    int delMfMember(String mfId, long memberId);

    int mfMemberQuit(String mfId);

    int queryMfMembers(String mfId);

    int queryManifest(String mfId);

    int archiveMf(String mfId);

    int undoMfArchive(String mfId);

    int transferMfManagement(String mfId, long targetMemberId);

    int updateMfOrderBy(String mfId, int orderBy);

    int loadMfListManager();

    int canShowConf(long thirdId);
}
