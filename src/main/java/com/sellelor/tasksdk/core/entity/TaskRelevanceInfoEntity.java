package com.sellelor.tasksdk.core.entity;

/**
 * 关联任务信息：关联的任务、所在清单、子任务及权限
 */
public class TaskRelevanceInfoEntity {
    private Task task;                  // 关联的任务
    private Manifest manifest;          // 任务所在清单
    private SubTask subTask;            // 关联的子任务，可为空
    private boolean isAllow;            // 是否有查看权限
    private boolean isTaskRelevance;    // 是否关联的是任务（否则为子任务）

    public TaskRelevanceInfoEntity(Task task, Manifest manifest, SubTask subTask, boolean isAllow, boolean isTaskRelevance) {
        this.task = task;
        this.manifest = manifest;
        this.subTask = subTask;
        this.isAllow = isAllow;
        this.isTaskRelevance = isTaskRelevance;
    }

    public Task getTask() {
        return task;
    }

    public Manifest getManifest() {
        return manifest;
    }

    public SubTask getSubTask() {
        return subTask;
    }

    public boolean isAllow() {
        return isAllow;
    }

    public boolean isTaskRelevance() {
        return isTaskRelevance;
    }

    @Override
    public String toString() {
        return "TaskRelevanceInfoEntity{" +
                "task=" + task +
                ", manifest=" + manifest +
                ", subTask=" + subTask +
                ", isAllow=" + isAllow +
                ", isTaskRelevance=" + isTaskRelevance +
                '}';
    }
}
