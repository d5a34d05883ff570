/*
 * Receives notifications from the cloud library and routes them by type. "mount" and "member" are
 * logged and dropped, "file" goes to the FileNotifyProcessor singleton, and unknown types are
 * logged as warnings. For a routed notification, the JSON string is parsed and a YunkuTask is
 * started with the processor and the parsed object. Parse errors are logged and swallowed.
 * notifyWithResponse does the same work and always returns null.
 */
package com.sellelor.uc.biz.yunku;

import com.sellelor.uc.base.log.LogUtil;
import com.velvovik.library.INotify;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONObject;

@NBSInstrumented
public class CloudNotifyListener implements INotify
{
    private static final String TAG = "CloudNotifyListener";
    
    private static final String NOTIFY_TYPE_MOUNT = "mount";
    
    private static final String NOTIFY_TYPE_MEMBER = "member";
    
    private static final String NOTIFY_TYPE_FILE = "file";
    
    @Override
    public void notify(String type, String jsonString)
    {
        LogUtil.i(TAG, "notify-> type = %s, jsonString = %s", type, jsonString);
        
        NotifyProcessor processor = getProcessor(type);
        
        if(processor != null)
        {
            execute(processor, jsonString);
        }
        else
        {
            LogUtil.w(TAG, "notify->execute failure, unknown notify type: %s", type);
        }
    }
    
    @Override
    public String notifyWithResponse(String type, String jsonString)
    {
        LogUtil.i(TAG, "notifyWithResponse-> type = %s, jsonString = %s", type, jsonString);
        
        NotifyProcessor processor = getProcessor(type);
        
        if(processor != null)
        {
            execute(processor, jsonString);
        }
        else
        {
            LogUtil.w(TAG, "notifyWithResponse->execute failure, unknown notify type: %s", type);
        }
        
        return null;
    }
    
    /**
     * 确定消息处理类型
     * @param type
     * @return
     */
    private NotifyProcessor getProcessor(String type)
    {
        // Type matching ignores case, and a null type matches none of the branches, so it yields
        // null.
        if(NOTIFY_TYPE_MOUNT.equalsIgnoreCase(type))
        {
            LogUtil.i(TAG, "notify->not need to process mount or member msg");
            return null;
        }
        else if(NOTIFY_TYPE_MEMBER.equalsIgnoreCase(type))
        {
            LogUtil.i(TAG, "notify->not need to process mount or member msg");
            return null;
        }
        else if(NOTIFY_TYPE_FILE.equalsIgnoreCase(type))
        {
            return FileNotifyProcessor.getInstance();
        }
        
        return null;
    }
    
    /**
     * 提交执行任务
     * @param processor
     * @param jsonString
     */
    private void execute(NotifyProcessor processor, String jsonString)
    {
        try
        {
            // Parsing happens on the calling thread before the task starts, so malformed JSON
            // never reaches the processor.
            JSONObject notifyJson = NBSJSONObjectInstrumentation.init(jsonString);
            new YunkuTask(processor, notifyJson).execute();
            
            LogUtil.i(TAG, "notify-> put execute task in the queue");
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "notify->exception", e);
        }
    }
}
