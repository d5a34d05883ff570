/*
 * Process-wide holder that builds one of each task SDK service together with its event listener
 * and hands them out through getters. Each listener field is created first and passed into its
 * matching service's constructor, so the service and anyone getting that listener from here share
 * one object. The message send queue takes no listener, and the system listener has no service.
 * The factory comes only from the synchronized instance(), which registers the sync service for
 * events right after construction; the notify processor is not held here but fetched from its own
 * singleton.
 */
package com.sellelor.tasksdk.core;

import com.sellelor.tasksdk.core.event.listener.AttachEventListener;
import com.sellelor.tasksdk.core.event.listener.AttentionEventListener;
import com.sellelor.tasksdk.core.event.listener.CalendarEventListener;
import com.sellelor.tasksdk.core.event.listener.FolderEventListener;
import com.sellelor.tasksdk.core.event.listener.InboxRuleEventListener;
import com.sellelor.tasksdk.core.event.listener.ManifestEventListener;
import com.sellelor.tasksdk.core.event.listener.MemberEventListener;
import com.sellelor.tasksdk.core.event.listener.MfThirdEventListener;
import com.sellelor.tasksdk.core.event.listener.NotifyEventListener;
import com.sellelor.tasksdk.core.event.listener.SubTaskEventListener;
import com.sellelor.tasksdk.core.event.listener.SyncEventListener;
import com.sellelor.tasksdk.core.event.listener.SystemEventListener;
import com.sellelor.tasksdk.core.event.listener.TaskChatDraftEventListener;
import com.sellelor.tasksdk.core.event.listener.TaskEventListener;
import com.sellelor.tasksdk.core.event.listener.TaskListEventListener;
import com.sellelor.tasksdk.core.event.listener.TaskRelevanceEventListener;
import com.sellelor.tasksdk.core.event.listener.UserEventListener;
import com.sellelor.tasksdk.core.notify.NotifyProcessor;
import com.sellelor.tasksdk.core.service.IAttachService;
import com.sellelor.tasksdk.core.service.IAttentionService;
import com.sellelor.tasksdk.core.service.ICalendarService;
import com.sellelor.tasksdk.core.service.IFolderService;
import com.sellelor.tasksdk.core.service.IInboxRuleService;
import com.sellelor.tasksdk.core.service.IManifestService;
import com.sellelor.tasksdk.core.service.IMemberService;
import com.sellelor.tasksdk.core.service.IMessageQueue;
import com.sellelor.tasksdk.core.service.IMfThirdService;
import com.sellelor.tasksdk.core.service.INotifyService;
import com.sellelor.tasksdk.core.service.ISubTaskService;
import com.sellelor.tasksdk.core.service.ISyncService;
import com.sellelor.tasksdk.core.service.ITaskChatDraftService;
import com.sellelor.tasksdk.core.service.ITaskListService;
import com.sellelor.tasksdk.core.service.ITaskRelevanceService;
import com.sellelor.tasksdk.core.service.ITaskService;
import com.sellelor.tasksdk.core.service.IUserService;
import com.sellelor.tasksdk.core.service.impl.AttachService;
import com.sellelor.tasksdk.core.service.impl.AttentionService;
import com.sellelor.tasksdk.core.service.impl.CalendarService;
import com.sellelor.tasksdk.core.service.impl.FolderService;
import com.sellelor.tasksdk.core.service.impl.InboxRuleService;
import com.sellelor.tasksdk.core.service.impl.ManifestService;
import com.sellelor.tasksdk.core.service.impl.MemberService;
import com.sellelor.tasksdk.core.service.impl.MessageSendQueue;
import com.sellelor.tasksdk.core.service.impl.MfThirdService;
import com.sellelor.tasksdk.core.service.impl.NotifyService;
import com.sellelor.tasksdk.core.service.impl.SubTaskService;
import com.sellelor.tasksdk.core.service.impl.SyncService;
import com.sellelor.tasksdk.core.service.impl.TaskChatDraftService;
import com.sellelor.tasksdk.core.service.impl.TaskListService;
import com.sellelor.tasksdk.core.service.impl.TaskRelevanceService;
import com.sellelor.tasksdk.core.service.impl.TaskService;
import com.sellelor.tasksdk.core.service.impl.UserService;

/**
 * 服务工厂，提供各业务服务及其事件监听器
 */
public class ServiceFactory {

    /**
     * Set once under the class lock in instance() and not reset anywhere in this class, so its
     * services live for the rest of the process.
     */
    private static ServiceFactory instance;

    // 事件监听器
    private AttachEventListener attachListener = new AttachEventListener();
    private AttentionEventListener attenListener = new AttentionEventListener();
    private CalendarEventListener calendarListener = new CalendarEventListener();
    private TaskChatDraftEventListener draftListener = new TaskChatDraftEventListener();
    private FolderEventListener folderListener = new FolderEventListener();
    private InboxRuleEventListener inboxRuleListener = new InboxRuleEventListener();
    private MemberEventListener memberListener = new MemberEventListener();
    private ManifestEventListener mfListener = new ManifestEventListener();
    private MfThirdEventListener mfThirdListener = new MfThirdEventListener();
    private NotifyEventListener notifyListener = new NotifyEventListener();
    private SubTaskEventListener subtaskListener = new SubTaskEventListener();
    private SyncEventListener syncListener = new SyncEventListener();
    /**
     * No service receives this listener; in this class it is only handed out through
     * getSystemListener.
     */
    private SystemEventListener systemListener = new SystemEventListener();
    private TaskListEventListener taskListListener = new TaskListEventListener();
    private TaskEventListener taskListener = new TaskEventListener();
    private TaskRelevanceEventListener taskRelevanceListener = new TaskRelevanceEventListener();
    private UserEventListener userListener = new UserEventListener();

    // 业务服务
    private IAttachService attachService = new AttachService(attachListener);
    /**
     * Field initializers run in textual order, so every listener above already exists here; moving
     * a service field above its listener would pass null into the service constructor.
     */
    private IAttentionService attenService = new AttentionService(attenListener);
    private ICalendarService calService = new CalendarService(calendarListener);
    private ITaskChatDraftService draftService = new TaskChatDraftService(draftListener);
    private IFolderService folderService = new FolderService(folderListener);
    private IInboxRuleService inboxRuleService = new InboxRuleService(inboxRuleListener);
    private IMemberService memberService = new MemberService(memberListener);
    private IManifestService mfService = new ManifestService(mfListener);
    private IMfThirdService mfThirdService = new MfThirdService(mfThirdListener);
    /**
     * Unlike the other services, the send queue takes no listener.
     */
    private IMessageQueue msgQueue = new MessageSendQueue();
    private INotifyService notifyService = new NotifyService(notifyListener);
    private ISubTaskService subtaskService = new SubTaskService(subtaskListener);
    /**
     * Kept as the concrete SyncService because instance() calls registerEvent on this field;
     * getSyncService exposes it as ISyncService.
     */
    private SyncService syncService = new SyncService(syncListener);
    private ITaskListService taskListService = new TaskListService(taskListListener);
    private ITaskRelevanceService taskRelevanceService = new TaskRelevanceService(taskRelevanceListener);
    private ITaskService taskService = new TaskService(taskListener);
    private IUserService userService = new UserService(userListener);

    /**
     * Private, so the one instance can only come from instance().
     */
    private ServiceFactory() {
    }

    /**
     * 同步服务要监听各编辑事件，它的注册需要工厂实例已经可用，所以在实例创建后进行
     */
    public static synchronized ServiceFactory instance() {
        if (instance == null) {
            // The constructor creates every listener and service through the field initializers
            // before this assignment completes.
            instance = new ServiceFactory();
            // Runs while the class lock is held and after the field is set, so if registerEvent
            // calls back into instance(), the re-entrant lock lets it through, it sees the
            // non-null field and gets this object instead of building a second factory.
            instance.syncService.registerEvent();
        }
        return instance;
    }

    public NotifyProcessor getNotifyProcessor() {
        // Not owned by the factory; each call forwards to NotifyProcessor's own singleton.
        return NotifyProcessor.instance();
    }

    /**
     * Each listener getter returns the exact object that was passed to the matching service's
     * constructor, so listener and service stay paired.
     */
    public AttachEventListener getAttachListener() {
        return attachListener;
    }

    public AttentionEventListener getAttenListener() {
        return attenListener;
    }

    public CalendarEventListener getCalendarListener() {
        return calendarListener;
    }

    public TaskChatDraftEventListener getDraftListener() {
        return draftListener;
    }

    public FolderEventListener getFolderListener() {
        return folderListener;
    }

    public InboxRuleEventListener getInboxRuleListener() {
        return inboxRuleListener;
    }

    public MemberEventListener getMemberListener() {
        return memberListener;
    }

    public ManifestEventListener getMfListener() {
        return mfListener;
    }

    public MfThirdEventListener getMfThirdListener() {
        return mfThirdListener;
    }

    public NotifyEventListener getNotifyListener() {
        return notifyListener;
    }

    public SubTaskEventListener getSubtaskListener() {
        return subtaskListener;
    }

    public SyncEventListener getSyncListener() {
        return syncListener;
    }

    public SystemEventListener getSystemListener() {
        return systemListener;
    }

    public TaskListEventListener getTaskListListener() {
        return taskListListener;
    }

    public TaskEventListener getTaskListener() {
        return taskListener;
    }

    public TaskRelevanceEventListener getTaskRelevanceListener() {
        return taskRelevanceListener;
    }

    public UserEventListener getUserListener() {
        return userListener;
    }

    /**
     * Service getters only return shared fields; none creates objects or checks state.
     */
    public IAttachService getAttachService() {
        return attachService;
    }

    public IAttentionService getAttenService() {
        return attenService;
    }

    public ICalendarService getCalService() {
        return calService;
    }

    public ITaskChatDraftService getDraftService() {
        return draftService;
    }

    public IFolderService getFolderService() {
        return folderService;
    }

    public IInboxRuleService getInboxRuleService() {
        return inboxRuleService;
    }

    public IMemberService getMemberService() {
        return memberService;
    }

    /**
     * getManifestService and getMfService return the same field, so both names reach one shared
     * manifest service.
     */
    public IManifestService getManifestService() {
        return mfService;
    }

    public IManifestService getMfService() {
        return mfService;
    }

    public IMfThirdService getMfThirdService() {
        return mfThirdService;
    }

    /**
     * Every caller shares this one queue.
     */
    public IMessageQueue getMsgQueue() {
        return msgQueue;
    }

    public INotifyService getNotifyService() {
        return notifyService;
    }

    public ISubTaskService getSubtaskService() {
        return subtaskService;
    }

    /**
     * Returns the same SyncService that instance() registered for events, typed as ISyncService.
     */
    public ISyncService getSyncService() {
        return syncService;
    }

    public ITaskListService getTaskListService() {
        return taskListService;
    }

    public ITaskRelevanceService getTaskRelevanceService() {
        return taskRelevanceService;
    }

    public ITaskService getTaskService() {
        return taskService;
    }

    /**
     * Like every getter here, it never returns null once instance() has returned, since each field
     * is assigned a new object and never reassigned.
     */
    public IUserService getUserService() {
        return userService;
    }
}
