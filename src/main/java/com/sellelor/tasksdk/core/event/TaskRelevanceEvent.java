/*
 * Declares the callbacks for creating, deleting, querying and fetching info on task relevance
 * records, each taking a call id and a ReturnData result. ITaskRelevanceEvent extends all four, so
 * one object can handle every outcome.
 */
package com.sellelor.tasksdk.core.event;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.TaskRelevance;
import com.sellelor.tasksdk.core.entity.TaskRelevanceInfoEntity;

import java.util.List;

public class TaskRelevanceEvent
{
	public interface ITaskRelevanceCreateEvent
	{
		public void onTaskRelevanceCreate(int callId, ReturnData<TaskRelevance> data);
	}
	
	public interface ITaskRelevanceDeleteEvent
	{
		/**
		 * Deletion reports only a String payload, not the removed record.
		 */
		public void onTaskRelevanceDelete(int callId, ReturnData<String> data);
	}
	
	public interface ITaskRelevanceQueryEvent
	{
		public void onTaskRelevanceQuery(int callId, ReturnData<List<TaskRelevance>> data);
	}
	
	public interface ITaskRelevanceInfoEvent
	{
		public void onTaskRelevanceInfo(int callId, ReturnData<TaskRelevanceInfoEntity> data);
	}
	
	public interface ITaskRelevanceEvent extends ITaskRelevanceCreateEvent,ITaskRelevanceDeleteEvent,ITaskRelevanceQueryEvent,ITaskRelevanceInfoEvent
	{
		
	}

}
