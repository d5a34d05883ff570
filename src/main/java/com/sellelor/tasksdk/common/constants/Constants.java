package com.sellelor.tasksdk.common.constants;

/**
 * 任务SDK公共常量
 */
public class Constants {

    /**
     * 从服务端拉取数据的类别及顺序：智能清单、文件夹、清单、清单成员、任务、子任务、附件、标签、用户设置、
     * 成员置顶、任务关注、任务关联、收件规则、第三方清单、任务来源
     */
    public static final byte[] SYNC_ORDER = new byte[] {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 14, 16, 18, 19, 20, 21
    };
}
