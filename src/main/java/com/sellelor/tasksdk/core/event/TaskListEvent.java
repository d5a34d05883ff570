/*
 * Declares the callback contracts through which task-list results are delivered. Each nested
 * interface groups one or two methods that take a call id and a ReturnData wrapping the loaded
 * value. ITaskListEvent extends all ten of them, so a single object can receive every callback.
 */
package com.sellelor.tasksdk.core.event;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.TaskAction;

import java.util.List;
import java.util.Map;

public interface TaskListEvent {
    
    public interface IMFTaskListEvent {
        public void onMFTaskListLoad(int callId, ReturnData<List<Task>> returnData);
    }
    

    public interface ISmartMFTaskListEvent {
        /**
         * Results here are grouped as a map from Category to that category's tasks, the same shape
         * used by the tag, contact and time callbacks below.
         */
        public void onSmartMFTaskListLoad(int callId, ReturnData<Map<Category, List<Task>>> returnData);
    }
    
    public interface IMFCompleteListEvent{
        public void onMFCompleteListLoad(int callId, ReturnData<List<Task>> returnData);
    }
    
    public interface ITaskNumStatEvent{
        /**
         * Counts arrive keyed by String, while onContactNumStatLoad below keys its counts by Long.
         */
        public void onNumStatLoad(int callId, ReturnData<Map<String, Integer>> returnData);
    }
    
    public interface ITaskListByTagEvent{
    	public void onTagAllTaskListLoad(int callId, ReturnData<Map<Category, List<Task>>> returnData);
    	public void onTagUndoneTaskListLoad(int callId, ReturnData<Map<Category, List<Task>>> returnData);
    }
    
    public interface IContactListEvent{
        public void onContactTaskListLoad(int callId, ReturnData<Map<Category, List<Task>>> returnData);
        public void onContactCompleteTaskListLoad(int callId, ReturnData<Map<Category, List<Task>>> returnData);
    }
    
    public interface ITaskListByTimeEvent {
    	public void onTimeTaskListLoad(int callId, ReturnData<Map<Category, List<Task>>> returnData);
    }
    
    public interface IContactNumStatEvent{
        public void onContactNumStatLoad(int callId, ReturnData<Map<Long, Integer>> returnData);
    }

    public interface ITaskArchiveListEvent{
        public void onArchiveListLoad(int callId, ReturnData<List<TaskAction>> returnData);

        /**
         * Unlike the other callbacks in this file, the clean result carries a String rather than
         * task data.
         */
        public void onArchiveListClean(int callId, ReturnData<String> cleanData);
    }

    public interface ISearchEvent {
        public void onSearchMemberLoad(int callId, ReturnData<List<Member>> returnData);

        public void onSearchTaskLoad(int callId, ReturnData<List<Task>> returnData);
    }

    /**
     * Has no methods of its own; implementing it commits a class to every callback above.
     */
    public interface ITaskListEvent extends IMFTaskListEvent, ISmartMFTaskListEvent, IMFCompleteListEvent,
    		ITaskNumStatEvent, ITaskListByTagEvent, IContactListEvent, IContactNumStatEvent, ISearchEvent, ITaskListByTimeEvent ,ITaskArchiveListEvent{
    	
	}
}
