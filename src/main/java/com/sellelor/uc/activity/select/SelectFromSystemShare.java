/*
 * Lets the user pick contacts or a group as targets for content that arrived through the system
 * share flow, then sends that content to them. Two constructors take the content to share: either
 * a ready payload (toSendContent) or a list of local file names. Each of those two also installs
 * the default listener; the no-argument constructor installs none. doneSelect checks the selection
 * and hands it to the listener. For file names, the default listener chains three background tasks
 * on ThreadPool.COMMON_THREAD_POOL: it loads the files, compresses the media and sends everything.
 * disMissDialog then reports the outcome and closes the hosting activity.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.MediaCompressTask;
import com.sellelor.uc.activity.chat.MediaInfo;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.thrift.DocumentContent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SelectFromSystemShare extends SelectFromWhere
{
    /**
     * Also read by the non-static inner listener, which logs under this selector's tag.
     */
    private String TAG = SelectFromSystemShare.class.getSimpleName();

    /**
     * Null after the no-argument constructor, in which case a list selection shares nothing and a
     * group selection only logs a warning after confirmation.
     */
    protected OnSystemShareListener listener;

    /**
     * The payload to share when no file-name list is set; it may be a single item or an ArrayList
     * whose elements are each sent.
     */
    protected Serializable toSendContent;

    /**
     * When non-null this takes precedence over toSendContent in the list form of doneSelect.
     */
    private List<String> shareFileNameList;

    public SelectFromSystemShare()
    {
        // Every constructor passes the same selector code 6 and scope flags to SelectFromWhere, so
        // the three forms differ only in content and listener.
        super(6, new SelectScope(false, true, true, true, false, true));
    }

    public SelectFromSystemShare(Serializable msg)
    {
        super(6, new SelectScope(false, true, true, true, false, true));
        toSendContent = (Serializable) msg;
        listener = new OnDefaultSystemShareListener();
    }

    public SelectFromSystemShare(List<String> fileNameList)
    {
        super(6, new SelectScope(false, true, true, true, false, true));
        shareFileNameList = fileNameList;
        listener = new OnDefaultSystemShareListener();
    }

    public boolean isShowGroup()
    {
        return true;
    }

    public boolean isGroupToContacter()
    {
        return false;
    }

    public int getSelectableMaximumMemberCount()
    {
        // Fixed cap of 9 targets, paired with the msg_forward_max_count text returned below.
        return 9;
    }

    public String getOverMaximumMemberMsg()
    {
        return MyApplication.getInstance().getResources().getString(R.string.msg_forward_max_count);
    }

    public boolean isSetResult()
    {
        return true;
    }

    /**
     * Dispatches to the file-name overload when shareFileNameList is set, otherwise to the
     * payload overload with toSendContent.
     */
    @Override
    public <T> void doneSelect(final Context context, final ArrayList<T> selectedList)
    {
        // A null or empty selection returns before the cap check, so nothing is shared and the
        // activity stays open.
        if (VerifyUtil.isNullOrEmpty(selectedList))
        {
            LogUtil.w(TAG, "doneSelect->Invalid param of selectedList null or empty");
            return;
        }

        // A selection above the cap is stopped here. Otherwise the overload is chosen by which
        // content field is set, so a file-name selector ignores toSendContent.
        if (!isOverMaximumMemberCount(context, selectedList) && listener != null)
        {
            if (shareFileNameList != null)
                listener.onSystemShare(context, selectedList, shareFileNameList);
            else
                listener.onSystemShare(context, selectedList, toSendContent);
        }
    }

    /**
     * Group path: the group name is formatted into a confirmation prompt, and only the positive
     * button shares. It always passes toSendContent, which is null for a selector built from a
     * file-name list.
     */
    public void doneSelect(final Context context, final Discussion targetGrp)
    {
        String prompt = String.format(context.getString(R.string.chat_forward_group_msg), targetGrp.name);
        PromptUtil.showAlertMessage(null, prompt, context, new android.content.DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                LogUtil.i(TAG, "doneSelect->msg = %s", toSendContent);

                if (listener != null)
                    listener.onSystemShareToDiscussion(context, targetGrp, toSendContent);
                else
                {
                    LogUtil.w(TAG, "doneSelect->Invalid listener null");
                }
            }
        }, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                LogUtil.d(TAG, "doneSelect->user canceled dialog");
            }
        }, false);
    }

    /**
     * Extends Serializable, so every implementation must be serializable as well.
     */
    public static interface OnSystemShareListener extends Serializable
    {
        public void onSystemShareToContacters(Context context, ArrayList<Contacter> selectedList, Serializable msg);

        public void onSystemShareToDiscussion(Context context, Discussion discussion, Serializable msg);

        /**
         * The two onSystemShare overloads are picked at compile time by the static type of the
         * third argument: a Serializable payload or a List of file names.
         */
        public <T> void onSystemShare(Context context, ArrayList<T> selectedList, Serializable content);

        <T> void onSystemShare(Context context, ArrayList<T> selectedList, List<String> fileNames);
    }

    /**
     * A non-static inner class, so each instance holds a reference to its enclosing selector, and
     * Java serialization writes that selector along with it.
     */
    public class OnDefaultSystemShareListener implements OnSystemShareListener
    {
        private static final long serialVersionUID = 1434283594408177331L;

        @SuppressWarnings("unchecked")
        @Override
        public void onSystemShareToContacters(Context context, ArrayList<Contacter> selectedList, Serializable content)
        {
            final ArrayList<Contacter> toForwardlist = new ArrayList<Contacter>(selectedList);

            ChatSessionHelper.startNewChat(context, toForwardlist, content, 2, false);
        }

        @Override
        public void onSystemShareToDiscussion(Context context, Discussion discussion, Serializable toSendContent)
        {
            ChatSessionHelper.startGroupChat(context, discussion, toSendContent);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> void onSystemShare(final Context context, final ArrayList<T> selectedList, final Serializable content)
        {
            if (VerifyUtil.isNullOrEmpty(selectedList))
            {
                LogUtil.w(TAG, "onForward->Invalid param of selectedList null or empty");
                return;
            }

            // An ArrayList payload becomes the content list itself, so a list of 3 items yields 3
            // entries; any other payload is wrapped as a 1-element list.
            ArrayList<Object> contentList = new ArrayList<Object>();
            if (content instanceof ArrayList)
            {
                contentList = (ArrayList<Object>) content;
            }
            else
            {
                contentList.add(content);
            }

            // Catches an empty ArrayList payload, which would leave nothing to send.
            if (VerifyUtil.isNullOrEmpty(selectedList) || VerifyUtil.isNullOrEmpty(contentList))
            {
                return;
            }

            // Sends on the common pool. Whatever the result, it then closes the hosting activity
            // if the context is an Activity; unlike the file path, it shows no success or failure
            // prompt.
            new SendSystemShareMsgTask(context, selectedList, contentList, new OnTaskFinishListener<ReturnMessage>()
            {
                @Override
                public void onFinish(ReturnMessage result)
                {
                    if (context instanceof Activity)
                    {
                        ((Activity) context).finish();
                    }

                }
            }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }

        @SuppressWarnings({ "unchecked" })
        @Override
        public <T> void onSystemShare(final Context context, final ArrayList<T> selectedList, final List<String> shareFileNameList)
        {
            // The try covers only the setup calls; exceptions thrown later inside the task
            // callbacks run on other invocations and are not caught here.
            try
            {
                // The progress dialog opens before any task starts; cancelling it finishes the
                // hosting activity.
                final Dialog pDialog = PromptUtil.showProgressMessage(context.getString(R.string.common_waiting_msg), context, new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        LogUtil.i(TAG, " cancel System Share task");
                        if (context instanceof Activity)
                        {
                            ((Activity) context).finish();
                        }
                    }
                });

                // As the cast below relies on, a successful load puts a CopyOnWriteArrayList of
                // MediaInfo and DocumentInfo objects in result.body.
                new LocalFileLoadTask(context, new OnTaskFinishListener<ReturnMessage>()
                {
                    @Override
                    public void onFinish(ReturnMessage result)
                    {
                        // A null or failed load goes straight to the failure prompt, with the
                        // error code taken from result, or -1 when result is null.
                        if (result == null || !result.isSuccessFul())
                        {
                            disMissDialog(context, pDialog, result);
                            return;
                        }
                        CopyOnWriteArrayList<Object> fileInfoList = (CopyOnWriteArrayList<Object>) result.body;
                        if (VerifyUtil.isNullOrEmpty(fileInfoList))
                        {
                            // Passing null makes disMissDialog show the failure text with code -1.
                            disMissDialog(context, pDialog, null);
                            return;
                        }
                        CopyOnWriteArrayList<MediaInfo> mediaInfoList = new CopyOnWriteArrayList<MediaInfo>();
                        ArrayList<DocumentInfo> documentInfoList = new ArrayList<DocumentInfo>();
                        final ArrayList<Object> contentList = new ArrayList<Object>();

                        // Split by type. The body must hold only these two types, since anything
                        // that is not a MediaInfo is cast to DocumentInfo and would otherwise
                        // throw ClassCastException.
                        for (Object obj : fileInfoList)
                        {
                            if (obj instanceof MediaInfo)
                            {
                                mediaInfoList.add((MediaInfo) obj);
                            }
                            else
                            {
                                documentInfoList.add((DocumentInfo) obj);
                            }
                        }

                        ArrayList<DocumentContent> documentContentList = new ArrayList<DocumentContent>();

                        for (DocumentInfo info : documentInfoList)
                        {
                            DocumentContent content = new DocumentContent();
                            content.setDoc_name(info.title);
                            content.setDown_url(info.url);
                            content.setSize((int) info.size);
                            // Each document is stamped with the current app user as operator.
                            content.setOperatorid(MyApplication.getInstance().getAppUserId());
                            documentContentList.add(content);
                        }
                        // Documents enter contentList first, so they precede the compressed media
                        // added later.
                        contentList.addAll(documentContentList);

                        // 处理视频或图片
                        new MediaCompressTask(context, MediaCompressTask.COMPRESS_TYPE_MEDIAINFO, new OnTaskFinishListener<ReturnMessage>()
                        {

                            @Override
                            public void onFinish(ReturnMessage result)
                            {
                                // The compress task runs even when mediaInfoList is empty. On
                                // success its body is appended after the documents, so 2 documents
                                // and 3 images give a contentList of 5, which is sent as one
                                // batch.
                                if (result.isSuccessFul())
                                {
                                    ArrayList<T> mediaContentList = (ArrayList<T>) result.body;
                                    contentList.addAll(mediaContentList);
                                    new SendSystemShareMsgTask(context, selectedList, contentList, new OnTaskFinishListener<ReturnMessage>()
                                    {
                                        @Override
                                        public void onFinish(ReturnMessage result)
                                        {
                                            disMissDialog(context, pDialog, result);
                                        }
                                    }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                                }
                                else
                                {
                                    // If compression fails, nothing is sent, not even the
                                    // documents already prepared.
                                    disMissDialog(context, pDialog, result);
                                }
                            }
                        }, false).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, mediaInfoList);

                    }
                }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, shareFileNameList);
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, " onSystemShare failed");
            }
        }

        /**
         * Single exit of the file path. It is posted through TimerUtil.execute, closes the
         * progress dialog if it is still showing and picks the success or failure text from rm. It
         * shows a result prompt with rm's error code, or -1 for null, and finishes the activity
         * when that prompt is dismissed.
         */
        private void disMissDialog(final Context context, final Dialog pDialog, final ReturnMessage rm)
        {
            TimerUtil.execute(new Runnable()
            {

                @Override
                public void run()
                {
                    if (pDialog != null && pDialog.isShowing())
                    {
                        pDialog.dismiss();
                    }
                    String msg = context.getString(R.string.msg_share_success);
                    if (rm == null || !rm.isSuccessFul())
                    {
                        msg = context.getString(R.string.msg_share_failed);
                    }
                    PromptUtil.showProgressResult(context, msg, rm == null ? -1 : rm.errorCode, new DialogInterface.OnDismissListener()
                    {

                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            if (context instanceof Activity)
                            {
                                ((Activity) context).finish();
                            }
                        }
                    });
                }
            });
        }

    }
}
