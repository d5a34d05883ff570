package com.sellelor.tasksdk.core.service;

import com.sellelor.tasksdk.core.entity.Attach;

/**
 * 附件服务
 */
public interface IAttachService {

    int queryAttachList(String taskUid, int page, int count);

    int createAttach(Attach file);

    int deleteAttach(String mfId);

    int updateAttach(Attach file);

    int undoDeleteAttach(String fileId);
}
