/*
 * Static helpers that build and show the app's prompts: alert dialogs built with
 * CustomDialog.Builder, AlertDialogs whose content is replaced by inflated layouts, PopupWindows,
 * toasts, status-bar notifications, and a fly-in animation for selected contacts, departments and
 * discussions. The short overloads fill in defaults and pass on to the fuller ones, as
 * showAlertMessage does to showCustomAlertMessage and showMsgMenu to its width-taking variant.
 * Many dialog methods call show() before setContentView or window changes, because an AlertDialog
 * sets up its own layout and window when it is first shown. The dialog methods that check their
 * context log an error and return null when it is null, so callers must handle a null result.
 * Timed dismissals go through TimerUtil, and the background prompts first check the application's
 * top activity.
 */
package com.sellelor.uc.base.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.OnMenuClickListener;
import com.sellelor.uc.activity.chat.OnPopWindowClickListener;
import com.sellelor.uc.adapter.ChatMsgMenuAdapter;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.widget.CircleImageView;
import com.sellelor.uc.base.widget.CommonAlertDialog;
import com.sellelor.uc.base.widget.CommonAlertFrom;
import com.sellelor.uc.base.widget.CustomDialog;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 提示消息工具类
 */
public class PromptUtil
{
    /**
     * Log tag shared by every error and warning written from these helpers.
     */
    private static final String TAG = PromptUtil.class.getSimpleName();
    
    /**
     * Private so the class is used only through its static methods.
     */
    private PromptUtil()
    {
    }
    
    /**
     * 弹出警告对话框
     * 
     * @param title
     * @param message
     */
    public static void showAlertMessage(String title, String message, Context context)
    {
        // Passes null for both listeners and false for cancelable, so the dialog has only the
        // confirm button, can't be dismissed with back or an outside touch, and is not returned.
        // Nothing is shown when context is null or message is empty.
        showAlertMessage(title, message, context, null, null, false);
    }

    /**
     * 弹出自定义警告对话框
     * 
     * @param title
     * @param message
     * @param positiveText 确定按钮文本
     * @param negativeText 取消按钮文本
     * @param context
     * @param posBtnListener
     * @param negBtnListener
     * @param cancelable
     */
    public static Dialog showCustomAlertMessage(final String title, final String message, final String positiveText, final String negativeText, final Context context,
            final DialogInterface.OnClickListener posBtnListener, final DialogInterface.OnClickListener negBtnListener, final boolean cancelable)
    {
        // Stays null when either precondition check fails, and that null is what the caller
        // receives.
        Dialog dialog = null;
        
        // A null context or an empty message is only logged, so no dialog is built and the method
        // returns null instead of throwing.
        if (context == null)
        {
            LogUtil.e(TAG, "showCustomAlertMessage-> param of context is null!");
        }
        else if (TextUtils.isEmpty(message))
        {
            LogUtil.e(TAG, "showCustomAlertMessage-> param of message is null!");
        }
        else
        {
            CustomDialog.Builder builder = new CustomDialog.Builder(context);
            
            // An empty or null title is not passed to the builder, so the builder's own default
            // title handling applies.
            if (!TextUtils.isEmpty(title))
            {
                builder.setTitle(title);
            }
            
            builder.setMessage(message);
            
            // With no positive text the confirm string resource is used. Otherwise the given text
            // is passed with 0 as its color argument.
            if (TextUtils.isEmpty(positiveText))
            {
                builder.setPositiveButton(R.string.common_confirm_btn_title, posBtnListener);
            }
            else
            {
                builder.setPositiveButton(positiveText, 0, posBtnListener);
            }

            // The second button exists only when a negative listener is given. A caller that wants
            // a plain cancel button must pass a non-null listener, even one that does nothing, and
            // the text then defaults to the cancel string resource.
            if (negBtnListener != null)
            {
                String[] otherText = null;
                
                if (TextUtils.isEmpty(negativeText))
                {
                    otherText = new String[] { context.getString(R.string.common_cancel_btn_title) };
                }
                else
                {
                    otherText = new String[] { negativeText };
                }

                DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[] { negBtnListener };
                builder.setOtherBtns(otherText, listeners);
            }
            else
            {
                // With no negative listener, null arrays are passed, so the dialog gets no extra
                // buttons.
                builder.setOtherBtns(null, null);
            }
            
            builder.setCancelable(cancelable);
            dialog = builder.create();
            
            // show() can throw, for example when the context's window is no longer valid. The
            // exception is logged and the built dialog is still returned unshown.
            try
            {
                dialog.show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                LogUtil.e(TAG, "showCustomAlertMessage->exception: %s", e.getMessage());
            }
        }
        
        return dialog;
    }
    
    /**
     * 弹出自定义警告对话框
     * 
     * @param title
     * @param message
     * @param positiveText 确定按钮文本
     * @param negativeText 取消按钮文本
     * @param otheText 第三个按钮的文本
     * @param context
     * @param posBtnListener
     * @param negBtnListener
     * @param otherListener
     * @param cancelable
     */
    public static Dialog showCustomAlertMessage(final String title, final String message, final String positiveText, final String negativeText, final String otheText, final Context context,
            final DialogInterface.OnClickListener posBtnListener, final DialogInterface.OnClickListener negBtnListener, final DialogInterface.OnClickListener otherListener, final boolean cancelable)
    {
        // Same null-context and empty-message handling as the two-button overload: the method
        // returns null after logging.
        Dialog dialog = null;
        
        if (context == null)
        {
            LogUtil.e(TAG, "showCustomAlertMessage-> param of context is null!");
        }
        else if (TextUtils.isEmpty(message))
        {
            LogUtil.e(TAG, "showCustomAlertMessage-> param of message is null!");
        }
        else
        {
            CustomDialog.Builder builder = new CustomDialog.Builder(context);
            
            if (!TextUtils.isEmpty(title))
            {
                builder.setTitle(title);
            }
            
            builder.setMessage(message);
            
            if (TextUtils.isEmpty(positiveText))
            {
                builder.setPositiveButton(R.string.common_confirm_btn_title, posBtnListener);
            }
            else
            {
                builder.setPositiveButton(positiveText, 0, posBtnListener);
            }

            // Unlike the two-button overload, both extra buttons are always passed whether their
            // texts or listeners are null. No default cancel text is filled in, so null texts
            // reach the builder unchanged.
            String[] otherText = new String[] { negativeText, otheText };
            DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[] {  negBtnListener, otherListener};
            builder.setOtherBtns(otherText, listeners);
            builder.setCancelable(cancelable);
            dialog = builder.create();
            
            try
            {
                dialog.show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                LogUtil.e(TAG, "showCustomAlertMessage->exception: %s", e.getMessage());
            }
        }
        
        return dialog;
    }
    
    /**
     * 弹出自定义警告对话框
     * 
     * @param title
     * @param message
     * @param positiveText 确定文本
     * @param negativeText 取消文本
     * @param positiveColor 确定文本颜色
     * @param negativeColor 取消文本颜色
     * @param context
     * @param posBtnListener
     * @param negBtnListener
     * @param cancelable
     */
    public static Dialog showCustomAlertMessage(final String title, final String message, final String positiveText,
            final String negativeText, final int positiveColor, final int negativeColor, final Context context,
            final DialogInterface.OnClickListener posBtnListener, final DialogInterface.OnClickListener negBtnListener, final boolean cancelable)
    {
        // Three-color variant: positiveColor goes with custom positive text only, and
        // negativeColor is used only when it is greater than zero.
        Dialog dialog = null;
        
        if (context == null)
        {
            LogUtil.e(TAG, "showCustomAlertMessage-> param of context is null!");
        }
        else if (TextUtils.isEmpty(message))
        {
            LogUtil.e(TAG, "showCustomAlertMessage-> param of message is null!");
        }
        else
        {
            CustomDialog.Builder builder = new CustomDialog.Builder(context);
            
            if (!TextUtils.isEmpty(title))
            {
                builder.setTitle(title);
            }
            
            builder.setMessage(message);
            
            if (TextUtils.isEmpty(positiveText))
            {
                builder.setPositiveButton(R.string.common_confirm_btn_title, posBtnListener);
            }
            else
            {
                // The default-text branch above uses the resource-id setter, which takes no color,
                // so positiveColor has effect only when positiveText is non-empty.
                builder.setPositiveButton(positiveText, positiveColor, posBtnListener);
            }

            if (negBtnListener != null)
            {
                int[] otherColor = null;
                
                // A zero or negative color leaves otherColor null, and the builder then gets no
                // color array for the cancel button.
                if (negativeColor > 0)
                {
                    otherColor = new int[] { negativeColor };
                }

                String[] otherText = null;
                
                if (TextUtils.isEmpty(negativeText))
                {
                    otherText = new String[] { context.getString(R.string.common_cancel_btn_title) };
                }
                else
                {
                    otherText = new String[] { negativeText };
                }

                DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[] { negBtnListener };
                builder.setOtherBtns(otherText, otherColor, listeners);
            }
            else
            {
                // With no negative listener the two-argument setOtherBtns is used and no extra
                // button appears, as in the first overload.
                builder.setOtherBtns(null, null);
            }
            
            builder.setCancelable(cancelable);
            dialog = builder.create();
            // Not wrapped in try/catch here, so an exception from show() reaches the caller
            // instead of being logged.
            dialog.show();
        }
        
        return dialog;
    }
    
    /**
     * 弹出警告对话框
     * 
     * @param title
     * @param message
     * @param context
     * @param positive
     * @param negative
     * @param cancelable
     */
    public static Dialog showAlertMessage(String title, String message, Context context, DialogInterface.OnClickListener positive,
            DialogInterface.OnClickListener negative, boolean cancelable)
    {
        // Uses null texts, so both buttons fall back to the confirm and cancel string resources.
        // The cancel button appears only when negative is non-null.
        return showCustomAlertMessage(title, message, null, null, context, positive, negative, cancelable);
    }
    
    /**
     * 弹出带自定义内容的警告对话框
     * 
     * @param title
     * @param view
     * @param context
     * @param positive
     */
    public static Dialog showPasteAlert(String title, View view, Context context, DialogInterface.OnClickListener positive)
    {
        // Has no null-context check, unlike the CustomDialog-based helpers, so a null context
        // fails inside AlertDialog.Builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        // Both null and the empty string skip the title, leaving the dialog without one.
        if (title != null && !"".equals(title))
        {
            builder.setTitle(title);
        }

        builder.setView(view);
        builder.setPositiveButton(R.string.common_confirm_btn_title, positive);
        // A null listener on the negative button still dismisses the dialog when tapped, since
        // AlertDialog dismisses after its button clicks.
        builder.setNegativeButton(R.string.common_cancel_btn_title, null);
        builder.setCancelable(true);
        
        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }
    
    /**
     * 弹出消息菜单
     * 
     * @param title
     * @param items
     * @param context
     * @param listener
     */
    public static Dialog showMsgMenu(String title, String[] items, Context context, DialogInterface.OnClickListener listener)
    {
        // Uses the platform Holo Light theme rather than the context's default dialog theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        
        if (title != null && !"".equals(title))
        {
            builder.setTitle(title);
        }

        // The listener gets the index of the tapped row in items as its which argument, and the
        // dialog dismisses after the click.
        builder.setItems(items, listener);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
        
        // The title view is looked up by its framework id through getIdentifier, and only after
        // show(), because the alert layout doesn't exist before then.
        int titleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView alertTitle = (TextView) dialog.findViewById(titleId);
        
        // The lookup can fail, and then the id is 0 and findViewById returns null, so the recolor
        // is skipped and the default title color stays.
        if (alertTitle != null)
        {
            alertTitle.setTextColor(dialog.getContext().getResources().getColor(R.color.holo_blue_light));
        }
        
        return dialog;
    }

    /**
     * 弹出消息菜单
     * 
     * @param title
     * @param menuIdList
     * @param context
     * @param listener
     * @param showTitle
     */
    public static Dialog showMsgMenu(String title, List<Integer> menuIdList, Context context, OnMenuClickListener listener, boolean showTitle)
    {
        // Passes null extras, so this path needs a non-null menuIdList, because the height
        // calculation falls back to menuExtra.size() otherwise.
        return showMsgMenu(title, menuIdList, null, context, listener, showTitle);
    }

    /**
     * 弹出消息菜单
     * 
     * @param title
     * @param menuIdList
     * @param menuExtra 菜单的附加信息
     * @param context
     * @param listener
     * @param showTitle
     */
    public static Dialog showMsgMenu(String title, List<Integer> menuIdList, List<String> menuExtra, Context context, OnMenuClickListener listener, boolean showTitle)
    {
        // The screen width is read from the application's global parameters. When it is missing it
        // becomes 0, which the full overload treats as no width limit.
        Integer width = MyApplication.getInstance().getGlobalParams().getAsInteger("global_screen_widthpx");
        return showMsgMenu(title, menuIdList, menuExtra, context, listener, showTitle, width == null ? 0 : width);
    }

    public static Dialog showMsgMenu(String title, List<Integer> menuIdList, List<String> menuExtra, Context context, OnMenuClickListener listener, boolean showTitle, int width)
    {
        AlertDialog dialog = null;
        
        // With a null context nothing is built and null is returned after logging.
        if (context == null)
        {
            LogUtil.e(TAG, "showMsgMenu-> execute error, param of context is null!");
        }
        else
        {
            // The dialog is created right away so it can be given to the adapter before any
            // content exists.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            dialog = builder.create();
            builder.setCancelable(true);
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View container = inflater.inflate(R.layout.chat_msg_menu_dialog, null);
            
            // The title row is hidden in the layout by default. Showing it also adds 60 dp to the
            // height computed below. The title text goes into the row's first child, which must be
            // a TextView.
            if (showTitle)
            {
                LinearLayout ll = (LinearLayout)container.findViewById(R.id.menu_title_ll);
                ll.setVisibility(View.VISIBLE);
                TextView tv = (TextView)ll.getChildAt(0);
                tv.setText(title);
            }
            
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            
            if (width > 0 && container.getWidth() > width)
            {
                layoutParams.width = width;
            }
            
            // The adapter receives the dialog together with the menu ids, their extras and the
            // click listener.
            ChatMsgMenuAdapter chatMsgMenuAdapter = new ChatMsgMenuAdapter(dialog, menuIdList, menuExtra, listener);
            ListView menuList = (ListView)container.findViewById(R.id.msg_menu_list);
            menuList.setAdapter(chatMsgMenuAdapter);
            // show() must come before setContentView. AlertDialog installs its own alert layout
            // when first shown, which would otherwise replace the inflated menu.
            dialog.show();

            // Height is 10 dp plus 60 dp for the title row when shown, plus 60 dp per entry. For
            // example, 3 ids with a title give 10 + 60 + 180 = 250 dp, turned into pixels by
            // DeviceUtil.
            if (menuIdList != null)
            {
                dialog.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)DeviceUtil
                        .convertDipToPx(10 + (showTitle ? 60 : 0) + menuIdList.size() * 60)));
            }
            else
            {
                // Reached only when menuIdList is null. The row count then comes from menuExtra,
                // which must be non-null here, or size() throws.
                dialog.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)DeviceUtil
                        .convertDipToPx(10 + (showTitle ? 60 : 0) + menuExtra.size() * 60)));
            }
        }
        
        return dialog;
    }
    
    /**
     * 弹出Toast提示消息
     * 
     * @param message
     * @param showlong
     */
    public static void showToastMessage(String message, boolean showlong)
    {
        // Built on the application instance, so the toast works from any component without an
        // Activity context.
        Toast.makeText(MyApplication.getInstance(), message, showlong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 弹出Toast提示消息
     * 
     * @param message
     * @param context
     * @param showlong
     */
    public static void showToastMessage(String message, Context context, boolean showlong)
    {
        // Also builds the toast on the application instance, with the same result as the
        // two-argument overload.
        Toast.makeText(MyApplication.getInstance(), message, showlong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 弹出进度Dialog
     * 
     * @param message 提示消息
     * @param context
     * @param cancel
     * @return AlertDialog
     */
    public static Dialog showProgressMessage(String message, Context context, DialogInterface.OnCancelListener cancel)
    {
        // Returns null after logging when context is null. Otherwise the returned dialog is
        // already showing and stays up until the caller dismisses it.
        AlertDialog dialog = null;
        
        if (context == null)
        {
            LogUtil.e(TAG, "showProgressMessage-> execute error, param of context is null!");
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            dialog = builder.create();
            // Shown before sizing and content replacement: the window and its attributes are only
            // final after show, and the AlertDialog layout would otherwise overwrite the content
            // set below.
            dialog.show();
            // Fixes the window to the DialogWidth and DialogHeight dimension resources, in pixels.
            dialog.getWindow().setLayout((int)context.getResources().getDimension(R.dimen.DialogWidth),
                                         (int)context.getResources().getDimension(R.dimen.DialogHeight));
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Alpha 0.6 makes the whole dialog window, content included, 60% opaque.
            lp.alpha = 0.6f;
            dialog.getWindow().setAttributes(lp);
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View container = inflater.inflate(R.layout.common_progress_dialog, null);
            Integer width = MyApplication.getInstance().getGlobalParams().getAsInteger("global_screen_widthpx");
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            
            if (width != null && width > 0 && container.getWidth() > width * 0.7)
            {
                layoutParams.width = (int)(width * 0.7);
            }
            
            ImageView barIV = (ImageView)container.findViewById(R.id.common_progress_bar);
            TextView msgTV = (TextView)container.findViewById(R.id.common_progress_msg);
            // The progress image's background must be an AnimationDrawable in the layout, or this
            // cast throws ClassCastException.
            AnimationDrawable anim = (AnimationDrawable)barIV.getBackground();
            msgTV.setText(message);
            dialog.setContentView(container);
            
            // The dismiss listener only logs. Installing it here means a later
            // setOnDismissListener call from the caller replaces it.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    LogUtil.d(TAG, "onDismiss-> progress dialog dismiss");
                }
            });
            
            // The dialog can be cancelled with back or an outside touch only when a cancel
            // listener is given. Otherwise it stays until dismissed in code.
            if (cancel != null)
            {
                dialog.setCancelable(true);
                dialog.setOnCancelListener(cancel);
            }
            else
            {
                dialog.setCancelable(false);
            }
            
            // The frame animation starts last, after the content is attached to the showing
            // dialog.
            anim.start();
        }
        
        return dialog;
    }
    
    /**
     * 弹出进度对话框，显示一个PopupWindow
     * 
     * @param context
     * @param message
     */
    public static PopupWindow showProgressMsg(Activity context, String message)
    {
        // Anchors the popup to the activity's decor view, so it centers on the whole window.
        return showProgressMsg(context, context.getWindow().getDecorView(), message);
    }

    /**
     * Shows a 120 dp square success popup centered on parent. Unlike the progress variant it
     * starts no animation, and the caller owns dismissal through the returned PopupWindow.
     */
    public static PopupWindow showSuccessMsg(Context context, View parent, String message)
    {
        // 填充布局
        View container = LayoutInflater.from(context).inflate(R.layout.common_success_dialog, null);
        container.setAlpha(0.8f);

        // DimenUtil converts 120 dp to pixels, and the value is used for both width and height.
        int w = DimenUtil.dp2px(120);
        // 创建一个PopuWidow对象
        final PopupWindow pop = new PopupWindow(container, w, w);
        pop.setTouchable(true);
        // 设置一个透明的背景，不然无法实现点击弹框外，弹框消失
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        ImageView view = (ImageView)container.findViewById(R.id.common_progress_bar);
        TextView msgTV = (TextView)container.findViewById(R.id.common_progress_msg);
        msgTV.setText(message);
        pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
        return pop;

    }

    /**
     * Same popup as showSuccessMsg but inflated from the fail layout. It too is left for the
     * caller or an outside touch to dismiss.
     */
    public static PopupWindow showFailMsg(Context context, View parent, String message)
    {
        // 填充布局
        View container = LayoutInflater.from(context).inflate(R.layout.common_fail_dialog, null);
        container.setAlpha(0.8f);

        int w = DimenUtil.dp2px(120);
        // 创建一个PopuWidow对象
        final PopupWindow pop = new PopupWindow(container, w, w);
        pop.setTouchable(true);
        // 设置一个透明的背景，不然无法实现点击弹框外，弹框消失
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        ImageView view = (ImageView)container.findViewById(R.id.common_progress_bar);
        TextView msgTV = (TextView)container.findViewById(R.id.common_progress_msg);
        msgTV.setText(message);
        pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
        return pop;

    }

    /**
     * Animated progress popup. The caller dismisses it through the returned PopupWindow, or an
     * outside touch does.
     */
    public static PopupWindow showProgressMsg(Context context, View parent, String message)
    {
        // 填充布局
        View container = LayoutInflater.from(context).inflate(R.layout.common_progress_dialog, null);
        container.setAlpha(0.8f);

        int w = DimenUtil.dp2px(120);
        // 创建一个PopuWidow对象
        final PopupWindow pop = new PopupWindow(container, w, w);
        pop.setTouchable(true);
        // 设置一个透明的背景，不然无法实现点击弹框外，弹框消失
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        ImageView barIV = (ImageView)container.findViewById(R.id.common_progress_bar);
        TextView msgTV = (TextView)container.findViewById(R.id.common_progress_msg);
        // Like showProgressMessage, the bar's background must be an AnimationDrawable or the cast
        // fails.
        AnimationDrawable anim = (AnimationDrawable)barIV.getBackground();
        msgTV.setText(message);
        // The frame animation is started before the popup is placed, so it is already running when
        // the popup appears.
        anim.start();
        pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
        return pop;
    }

    /**
     * 创建进度条对话框，可更新该对话框的进度值
     * 
     * @param context
     * @return ProgressDialog
     */
    public static ProgressDialog createProgressDialog(Context context)
    {
        // Returned without being shown: the caller shows it and updates progress within the 0..100
        // range set below.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so back or an outside touch won't close it. Only a dismiss from code
        // does.
        dialog.setCancelable(false);
        dialog.setMax(100);
        return dialog;
    }
    
    /**
     * 显示操作结果
     * 
     * @param context
     * @param message
     * @param resultType 0表示成功，其他表示失败
     * @param listener
     */
    public static void showProgressResult(final Context context, final String message, final int resultType, final DialogInterface.OnDismissListener listener)
    {
        // Returns without showing anything when context is null, so the dismiss listener is never
        // called in that case.
        if (context == null)
        {
            LogUtil.e(TAG, "showProgressResult->param of context is null");
            return;
        }

        // 填充布局
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.common_alert_dialog, null);
        ImageView msgIV = (ImageView)container.findViewById(R.id.common_alert_iv);
        TextView msgTV = (TextView)container.findViewById(R.id.common_alert_msg);
        // Display time in milliseconds: 500 for success (resultType 0) and 2000 for every other
        // value.
        int showTime = 2000;
        
        Integer width = MyApplication.getInstance().getGlobalParams().getAsInteger("global_screen_widthpx");
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        
        if (width != null && width > 0 && container.getWidth() > width * 0.07)
        {
            layoutParams.width = (int)(width * 0.7);
        }
        
        // Sets the icon and the shorter display time for success. Every non-zero value, including
        // -1, gets the error icon here.
        if (resultType == 0)
        {
            showTime = 500;
            msgIV.setBackgroundResource(R.drawable.dialog_icon_ok);
        }
        else
        {
            msgIV.setBackgroundResource(R.drawable.dialog_icon_error);
        }
        
        // Repeats the icon choice. For -1 it changes nothing, so -1 keeps the error icon and the
        // 2000 ms time set just above.
        switch (resultType)
        {
            case -1:
                break;
            case 0: // success
                msgIV.setBackgroundResource(R.drawable.dialog_icon_ok);
                break;
            default:
                msgIV.setBackgroundResource(R.drawable.dialog_icon_error);
                break;
        }
        
        msgTV.setText(message);

        // An Activity that is finishing or destroyed makes the method return before any dialog
        // exists. The listener is then never called, and the caller must not rely on it firing.
        if (context instanceof Activity)
        {
            // 界面已结束或已销毁时不再弹框
            Activity activity = (Activity)context;
            if (activity.isFinishing())
                return;

            // Activity.isDestroyed exists only from API 17, so on older releases only isFinishing
            // is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                if (activity.isDestroyed())
                    return;

        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog dialog = builder.create();
        
        // First show() installs the window. If it throws, the error is logged and the method
        // returns, so the sizing and timer below run only for a dialog that has been shown.
        try
        {
            dialog.show();
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "showProgressResult->exception: %s", e.getMessage());
            return;
        }
        
        // Sized after show from the DialogWidth and DialogHeight dimensions and made 60% opaque,
        // as in showProgressMessage.
        dialog.getWindow().setLayout((int)context.getResources().getDimension(R.dimen.DialogWidth),
                                     (int)context.getResources().getDimension(R.dimen.DialogHeight));
        
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.alpha = 0.6f;
        dialog.getWindow().setAttributes(lp);
        dialog.setContentView(container);
        
        // Hands TimerUtil a dismiss runnable together with showTime, 500 or 2000 ms. The dismiss
        // is in a try/catch because the dialog's window may be gone by the time it runs.
        TimerUtil.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    dialog.dismiss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, showTime);
        
        // The caller's listener is attached after the runnable is handed to TimerUtil, and it is
        // the only dismiss listener on this dialog.
        if (listener != null)
        {
            dialog.setOnDismissListener(listener);
        }
        
        // Second show() on a dialog that is already showing. The content and listener set above
        // are already in place.
        dialog.show();
    }
    
    /**
     * 显示操作结果
     * 
     * @param context
     * @param message
     * @param result false表示失败
     * @param listener
     */
    public static void showProgressResult(final Context context, final String message, final boolean result, final DialogInterface.OnDismissListener listener)
    {
        // Boolean form of showProgressResult: true shows the success icon for 500 ms and false the
        // error icon for 2000 ms. It has no finishing-Activity check and uses a fixed square size.
        if (context == null)
        {
            LogUtil.e(TAG, "showProgressResult->param of context is null");
            return;
        }

        // 填充布局
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.common_alert_dialog, null);
        ImageView msgIV = (ImageView)container.findViewById(R.id.common_alert_iv);
        TextView msgTV = (TextView)container.findViewById(R.id.common_alert_msg);
        // Default display time in milliseconds, used when result is false.
        int showTime = 2000;
        
        if (result)
        {
            showTime = 500;
            msgIV.setBackgroundResource(R.drawable.dialog_icon_ok);
        }
        else
        {
            msgIV.setBackgroundResource(R.drawable.dialog_icon_error);
        }
        
        msgTV.setText(message);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog dialog = builder.create();
        
        // If the first show() throws, the method returns and the listener is never attached or
        // called.
        try
        {
            dialog.show();
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "showProgressResult->exception: %s", e.getMessage());
            return;
        }
        
        // The window is a 120 dp square in pixels, set through DeviceUtil.dip2px, not taken from
        // the dimension resources.
        int width = DeviceUtil.dip2px(context, 120.0f);
        dialog.getWindow().setLayout(width, width);
        
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // 80% opaque, more solid than the 60% used by the int overload.
        lp.alpha = 0.8f;
        dialog.getWindow().setAttributes(lp);
        dialog.setContentView(container);
        
        // Same timed dismissal as the int overload. TimerUtil receives the runnable with showTime,
        // and errors from dismiss are only printed.
        TimerUtil.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    dialog.dismiss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, showTime);
        
        if (listener != null)
        {
            dialog.setOnDismissListener(listener);
        }
        
        // Shows again after the listener is attached. The listener fires when the timed runnable
        // or the user dismisses the dialog.
        dialog.show();
    }
    
    /**
     * 通知栏弹框
     * 
     * @param notifyId
     * @param title
     * @param msg
     * @param statusBarText
     * @param lowpriority
     * @param when
     * @param intent
     */
    public static void showNotification(int notifyId, String title, String msg, String statusBarText, boolean lowpriority, long when, Intent intent)
    {
        // Notifications are always built on the application context, so callers need no Activity.
        MyApplication app = MyApplication.getInstance();
        Context context = app;
        NotificationManager mNotificationManager = (NotificationManager)context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder nbuilder;
        
        nbuilder = new Notification.Builder(context);
        nbuilder.setContentTitle(title);
        nbuilder.setContentText(msg);
        // Re-posting with the same notifyId updates the entry without sound or vibration again.
        // Tapping the entry removes it.
        nbuilder.setOnlyAlertOnce(true);
        nbuilder.setOngoing(false);
        nbuilder.setAutoCancel(true);
        
        if (intent != null)
        {
            // setFlags replaces any flags already on the caller's intent with REORDER_TO_FRONT
            // alone, so an existing instance of the target activity is brought forward instead of
            // a new one being started.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request code 0 with FLAG_UPDATE_CURRENT means intents that are equal by
            // Intent.filterEquals share one PendingIntent, and its extras are replaced by the
            // newest call, so older entries open with the latest extras.
            PendingIntent pIntent = PendingIntent
                .getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            nbuilder.setContentIntent(pIntent);
        }
        
        nbuilder.setSmallIcon(R.drawable.icon_small);
        
        // A when of 0 keeps the builder's default timestamp. Any other value is used as the
        // displayed time.
        if (when != 0)
        {
            nbuilder.setWhen(when);
        }
        // 设置通知的优先级：最大值为MAX，最小值为MIN，默认值为DEFAULT

        if (lowpriority)
        {
            // setPriority is looked up by reflection, and every reflection failure is caught and
            // ignored, so the notification is still posted at default priority when the lookup or
            // call fails.
            try
            {
                Method setpriority = nbuilder.getClass().getMethod("setPriority", new Class<?>[] { int.class });
                setpriority.invoke(nbuilder, new Object[] { Notification.PRIORITY_MIN });
            }
            catch (NoSuchMethodException e)
            {

            }
            catch (IllegalArgumentException e)
            {

            }
            catch (IllegalAccessException e)
            {

            }
            catch (InvocationTargetException e)
            {

            }
        }
        
        // The status-bar ticker is set only when text is given. A null leaves no ticker.
        if (statusBarText != null)
            nbuilder.setTicker(statusBarText);
        Notification notification;
        
         // getNotification produces the Notification from the builder's current settings.
         notification = nbuilder.getNotification();

        // Posting with a notifyId that is already showing replaces that entry instead of adding a
        // second one.
        mNotificationManager.notify(notifyId, notification);
    }
    
   
    
    /**
     * 延时在当前界面弹出带回调的对话框
     * 
     * @param msg 提示消息
     * @param posListener 确定按钮回调
     */
    public static void showBackgroundDialog(final String msg, final DialogInterface.OnClickListener posListener)
    {
        // Hands the runnable to TimerUtil with 2000 ms. The top activity is read inside the
        // runnable, when it runs, not at call time.
        TimerUtil.execute(new Runnable()
        {
            
            @Override
            public void run()
            {
                // The top activity comes from the application and may differ from whatever screen
                // was active when the method was called.
                Context context = MyApplication.getInstance().getTopActivity();
                
                // The alert is shown only when DeviceUtil.isLoginingActivity accepts the top
                // activity. Otherwise the message is dropped and only a warning is logged.
                if (DeviceUtil.isLoginingActivity(context))
                {
                    // No negative listener and cancelable false give a single confirm button that
                    // can't be cancelled with back.
                    showAlertMessage(context.getString(R.string.common_prompt_dialog_title), msg, context, posListener, null, false);
                }
                else
                {
                    LogUtil.w(TAG, "showBackgroundDialog->not logining activity: %s", context);
                }
            }
        }, 2000);
    }
    
    /**
     * Instead of building a dialog in place, this variant starts CommonAlertDialog through
     * IntentUtil with the application context, so it can run without a current Activity.
     */
    public static void showBackgroundDialog(CommonAlertFrom alertFrom)
    {
        Context context = MyApplication.getInstance();
        Context topContext = MyApplication.getInstance().getTopActivity();
        
        // If CommonAlertDialog is already the top activity, the new alert is dropped, so alerts
        // never stack.
        if (DeviceUtil.isOnTopActivity(context, CommonAlertDialog.class.getName()))
        {
            LogUtil.w(TAG, "showBackgroundDialog->alert dialog is already showing");
        }
        else if (DeviceUtil.isLoginingActivity(topContext))
        {
            // Reached only when no alert is showing and DeviceUtil.isLoginingActivity accepts the
            // top activity.
            IntentUtil.showCommonDialog(context, alertFrom);
        }
        else
        {
            LogUtil.w(TAG, "showBackgroundDialog->not logined activity: %s", topContext);
        }
    }

    /**
     * 显示退出登录的Dialog,点击确定时, 退出登录
     * 
     * @param msg
     */
    public static void showQuitDialog(String msg)
    {
        LogUtil.i(TAG, "showQuitDialog->msg = %s", msg);
        // The anonymous CommonAlertFrom overrides only the confirm action. The other constructor
        // arguments stay null, with false as the last argument.
        CommonAlertFrom alertFrom = new CommonAlertFrom(null, msg, null, null, false)
        {
            @Override
            public void onConfirmBtnClick()
            {
                LogUtil.i(TAG, "showQuitDialog->will logout and show login activity");
                // Confirming calls the application's loginOut.
                MyApplication.getInstance().loginOut();
            }
        };
        PromptUtil.showBackgroundDialog(alertFrom);
    }
    
    /**
     * 显示复制消息的Alert,点击确定时,将复制消息写到剪切板
     * 
     * @param context
     * @param title
     * @param message
     * @param copyInfomation 复制信息
     */
    public static void showCopyDialog(Context context, String title, String message, final String copyInfomation)
    {
        // Dialog whose confirm button copies copyInfomation to the clipboard and then shows a
        // short success toast.
        PromptUtil.showAlertMessage(title, message, context, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                DeviceUtil.copyTextToClipboard(copyInfomation);
                Context appContext = MyApplication.getInstance();
                PromptUtil.showToastMessage(appContext.getString(R.string.common_copy_success_msg),  appContext, false);
            }
            
        }, new DialogInterface.OnClickListener()
        {
            // This listener does nothing, but it must be non-null: showCustomAlertMessage adds the
            // cancel button only when a negative listener is given.
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                
            }
        }, true);
    }
    
    /**
     * 更换头像菜单
     * 
     * @param x 对话框在屏幕x轴上的位置
     * @param y 对话框在屏幕y轴上的位置
     * @param context
     * @param listener
     */
    public static Dialog showChooseAvatarDialog(int x, int y, Context context, View.OnClickListener listener)
    {
        // Returns null after logging when context is null. Otherwise it returns the showing
        // dialog.
        AlertDialog dialog = null;
        
        if (context == null)
        {
            LogUtil.e(TAG, "showChooseAvatarDialog-> execute error, param of context is null!");
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            dialog = builder.create();
            // Shown first so the window attributes changed below, and the replaced content, aren't
            // overwritten by the dialog's own setup.
            dialog.show();
            
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // With TOP gravity set below, lp.x and lp.y act as pixel offsets of the window from
            // its gravity position, not as absolute screen coordinates.
            lp.x = x; // 新位置X坐标
            lp.y = y; // 新位置Y坐标
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().setGravity(Gravity.TOP);
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View container = inflater.inflate(R.layout.choose_avatar_dialog, null);
            
            Integer width = MyApplication.getInstance().getGlobalParams().getAsInteger("global_screen_widthpx");
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            
            if (width != null && width > 0 && container.getWidth() > width)
            {
                layoutParams.width = width.intValue();
            }
            
            View choose = container.findViewById(R.id.choose_btn);
            View takePhoto = container.findViewById(R.id.taken_btn);
            View close = container.findViewById(R.id.cancel_btn);
            
            // All three buttons share the one listener, which must tell them apart by view id.
            // With a null listener none of them respond.
            if (listener != null)
            {
                choose.setOnClickListener(listener);
                takePhoto.setOnClickListener(listener);
                close.setOnClickListener(listener);
            }
            
            // Content fills the window's width and wraps its height.
            dialog.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        
        return dialog;
    }

    /**
     * Shows the message with no icon, since resId 0 fails the resId > 0 check.
     */
    public static void alertMessage(View anchor, CharSequence msg)
    {
        alertMessage(anchor, msg, 0);
    }
    
    /**
     * Slides a message bar down under the anchor, keeps it for 3000 ms, slides it back up, then
     * dismisses the popup.
     */
    public static void alertMessage(View anchor, CharSequence msg, final int resId)
    {
        RelativeLayout parent = (RelativeLayout) LayoutInflater.from(anchor.getContext()).inflate(R.layout.alert_message, null);
        final TextView messageTV = (TextView) parent.getChildAt(0);
        messageTV.setText(msg);
        
        // Only a positive resource id adds an icon, drawn on the message's left side.
        if (resId > 0)
        {
            messageTV.setCompoundDrawablesWithIntrinsicBounds(anchor.getContext().getResources().getDrawable(resId), null, null, null);
        }
        
        // Hidden until the popup is placed, so the text first appears as the enter animation
        // starts.
        messageTV.setVisibility(View.GONE);
        // Full width and wrapping height, placed as a drop-down under the anchor.
        final PopupWindow popupWindow = new PopupWindow(parent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(0);
        // setAnimationStyle(0) turns off the window animation, so only the TranslateAnimation is
        // seen. A background drawable is set on the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // Any exception, such as an anchor not attached to a window, is printed and no message
        // appears.
        try
        {
            popupWindow.showAsDropDown(anchor);
            // The slide distance is 35 dp in pixels, about the height of the message bar.
            final int height = DimenUtil.dp2px(35);
            popupWindow.update();
            // Slides the text from height pixels above its place down to its place in 500 ms.
            TranslateAnimation enterAnimation = new TranslateAnimation(0.0f, 0f, -height, 0f);
            enterAnimation.setDuration(500);
            messageTV.setVisibility(View.VISIBLE);
            messageTV.startAnimation(enterAnimation);
            // After 3000 ms on the text's handler, the reverse slide runs, and its end dismisses
            // the popup.
            messageTV.postDelayed(new Runnable()
            {
                
                @Override
                public void run()
                {
                    TranslateAnimation outAnimation = new TranslateAnimation(0.0f, 0f, 0f, -height);
                    outAnimation.setDuration(500);
                    outAnimation.setAnimationListener(new Animation.AnimationListener()
                    {
                        
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }
                        
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // Checks isShowing so that a popup already dismissed elsewhere is not
                            // dismissed again.
                            if (popupWindow != null && popupWindow.isShowing())
                            {
                                popupWindow.dismiss();
                            }
                        }
                    });
                    
                    messageTV.startAnimation(outAnimation);
                }
            }, 3000);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a portrait view for the contact, adds it to root at (x, y), then lets showAnim move
     * it toward off and bounce bigView with the new count.
     */
    public static void showSelectedContacterAnim(final ViewGroup root, final View anchor, final TextView bigView,
            final String showCount, Contacter contacter, boolean showPosition, final int x, final int y, int off)
    {
        ViewGroup parent = (ViewGroup)LayoutInflater.from(anchor.getContext()).inflate(R.layout.portrait, null);
        CircleImageView image = (CircleImageView)parent.findViewById(R.id.common_portrait_iv);
        TextView name = (TextView)parent.findViewById(R.id.contact_add_item_name_tv);

        // The position text is filled only when requested, so the layout's default for that view
        // stays otherwise.
        if (showPosition)
        {
            TextView position = (TextView)parent.findViewById(R.id.contact_add_item_post_tv);
            position.setText(contacter.position);
        }
        
        name.setText(contacter.realName);
        // The avatar is loaded from avatarUrl with null as the second argument.
        AvatarUtil.setContacterAvatar(image, null, contacter.avatarUrl);
        // Must be added to root before showAnim starts, because the animation's end removes the
        // view from root.
        root.addView(parent);
        parent.setX(x);
        parent.setY(y);
        showAnim(root, anchor, bigView, parent, showCount, x, y, off);
    }
    
    /**
     * Phone-contact form: instead of a loaded avatar, a colored disc shows the shortened display
     * name.
     */
    public static void showSelectedContacterAnim(final ViewGroup root, final View anchor, final TextView bigView,
            final String showCount, PhoneContacter phoneContacter, final int x, final int y, int off)
    {
        ViewGroup parent = (ViewGroup)LayoutInflater.from(anchor.getContext()).inflate(R.layout.portrait, null);
        CircleImageView image = (CircleImageView)parent.findViewById(R.id.common_portrait_iv);
        TextView name = (TextView)parent.findViewById(R.id.contact_add_item_name_tv);
        
        name.setText(phoneContacter.getDisplayName());
        TextView colorfulText = (TextView)parent.findViewById(R.id.colorful_show_text);
        colorfulText.setVisibility(View.VISIBLE);

        // The shortened name comes from AvatarUtil.truncateHeadName, and the disc color from
        // AvatarUtil.randomPortraitColor applied to the contact's pinyin.
        String headText = AvatarUtil.truncateHeadName(phoneContacter.getDisplayName());
        colorfulText.setText(headText);
        Drawable headDrawable = new ColorDrawable(AvatarUtil.randomPortraitColor(phoneContacter.getPinyin()));

        image.setImageDrawable(headDrawable);
        root.addView(parent);
        parent.setX(x);
        parent.setY(y);
        showAnim(root, anchor, bigView, parent, showCount, x, y, off);
    }
    
    /**
     * Department form: the portrait image is hidden and only the department name is shown while
     * the view flies.
     */
    public static void showSelectedOrgAnim(final ViewGroup root, final View anchor, final TextView bigView, final String showCount, Department de, final int x, final int y, int off)
    {
        ViewGroup parent = (ViewGroup) LayoutInflater.from(anchor.getContext()).inflate(R.layout.portrait, null);
        
        CircleImageView image = (CircleImageView) parent.findViewById(R.id.common_portrait_iv);
        image.setVisibility(View.GONE);
        TextView name = (TextView) parent.findViewById(R.id.contact_add_item_name_tv);
        name.setText(de.deptName);
        
        root.addView(parent);
        parent.setX(x);
        parent.setY(y);
        showAnim(root, anchor, bigView, parent, showCount, x, y, off);
    }
    
    /**
     * Discussion form: the avatar is chosen by discussion type before the view is added and
     * animated.
     */
    public static void showSelectedDiscussionAnim(final ViewGroup root, final View anchor, final TextView bigView, 
            final String showCount, Discussion discussion,  final int x, final int y, int off)
    {
        ViewGroup parent = (ViewGroup) LayoutInflater.from(anchor.getContext()).inflate(R.layout.portrait, null);
        CircleImageView image = (CircleImageView) parent.findViewById(R.id.common_portrait_iv);
        TextView name = (TextView) parent.findViewById(R.id.contact_add_item_name_tv);
        
        // An eventId above zero takes precedence over every other case: the circle image is hidden
        // and the conference logo area is filled instead.
        if (discussion.eventId > 0)
        {
            image.setVisibility(View.GONE);
            ViewGroup confMsgLogoMagerLayout = (ViewGroup)parent.findViewById(R.id.conf_msg_logo_area);
            confMsgLogoMagerLayout.setVisibility(View.VISIBLE);

            ImageView confAvatarIV = (ImageView)parent.findViewById(R.id.conf_avatar_iv);
            ImageView confPhoneIV = (ImageView)parent.findViewById(R.id.conf_avatar_phone_iv);
            TextView confStartDateTV = (TextView)parent.findViewById(R.id.conf_start_date_tv);
            
            AvatarUtil.showConfMsgIcon(discussion.avatarUrl, confAvatarIV, confPhoneIV, confStartDateTV, name);
        }
        else if (discussion.isProjectGroup())
        {
            // Project groups get their own avatar whatever avatarUrl holds.
            AvatarUtil.setProjectAvatar(image, discussion.avatarUrl);
        }
        else if (discussion.avatarUrl != null)
        {
            // A URL with no comma is treated as one group avatar. A comma-separated value switches
            // to the multi-image group avatar. A null URL leaves the layout's default image.
            if (!discussion.avatarUrl.contains(","))
            {
                AvatarUtil.setGroupAvatar(image, discussion.avatarUrl);
            }
            else
            {
                image.setVisibility(View.GONE);
                ViewGroup groupImg = (ViewGroup)parent.findViewById(R.id.common_group_avatar);
                groupImg.setVisibility(View.VISIBLE);
                // The multi-avatar view's first two children must be ImageViews, and the circle
                // image is passed along as well, together with the discussion ID.
                AvatarUtil.setMultiChatAvatar((ImageView)groupImg.getChildAt(0), (ImageView)groupImg.getChildAt(1), image,
                        discussion.avatarUrl, discussion.ID);
            }
        }
        
        name.setText(discussion.name);
        root.addView(parent);
        
        parent.setX(x);
        parent.setY(y);
        
        showAnim(root, anchor, bigView, parent, showCount, x, y, off);
    }
    
    /**
     * Runs the fly-to-counter animation. It is private, and each of the four showSelected methods
     * calls it after adding parent to root.
     */
    private static void showAnim(final ViewGroup root, final View anchor, final TextView bigView, final ViewGroup parent, 
            final String showCount,  final int x, final int y, int off)
    {
        // Step size for the first hop: the view rises by width pixels and moves left by two thirds
        // of it. At 3x density width is 90, so 90 * 2 / 3 = 60 pixels left.
        final int width = DimenUtil.dp2px(30);
        // The animated values start at the x and y the callers passed to setX and setY, and are
        // written straight into translationY and translationX.
        ValueAnimator animator1 = ValueAnimator.ofFloat(y, y - width);
        animator1.setTarget(parent);
        animator1.setDuration(150);
        animator1.setInterpolator(new LinearInterpolator());
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                parent.setTranslationY((Float)animation.getAnimatedValue());
            }
        });
        
        ValueAnimator animator2 = ValueAnimator.ofFloat(x, x - width * 2 / 3);
        animator2.setTarget(parent);
        animator2.setDuration(150);
        animator2.setInterpolator(new LinearInterpolator());
        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                parent.setTranslationX((Float)animation.getAnimatedValue());
            }
        });
        
        // Vertical fall from the top of the hop down to off, with off in the same translation
        // coordinates as y.
        final int startY = y - width;
        // The fall speed is fixed at 3 pixels per ms, using integer division. For example, y 400
        // and width 90 give startY 310, and off 1000 gives (1000 - 310) / 3 = 230 ms. An off below
        // startY gives a negative duration, which ValueAnimator.setDuration rejects with an
        // exception.
        final int duration = (off - startY) / 3;
        ValueAnimator animator31 = ValueAnimator.ofFloat(startY, off);
        animator31.setTarget(parent);
        animator31.setDuration(duration);
        animator31.setInterpolator(new LinearInterpolator());
        animator31.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                parent.setTranslationY((Float)animation.getAnimatedValue());
            }
        });
        
        
        // Only the end matters: when the fall finishes, the portrait view is removed from root, so
        // repeated selections don't pile up views.
        animator31.addListener(new Animator.AnimatorListener()
        {
            
            @Override
            public void onAnimationStart(Animator animation)
            {
               
            }
            
            @Override
            public void onAnimationRepeat(Animator animation)
            {
                
            }
            
            @Override
            public void onAnimationEnd(Animator animation)
            {
                root.removeView(parent);
            }
            
            @Override
            public void onAnimationCancel(Animator animation)
            {
                
            }
        });
        
        // Fades the portrait out in 30 ms. It starts together with the counter bounce.
        ValueAnimator animator41 = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator41.setTarget(parent);
        animator41.setDuration(30);
        animator41.setInterpolator(new LinearInterpolator());
        animator41.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                parent.setAlpha((Float)animation.getAnimatedValue());
            }
        });
        
        // Counter bounce: bigView scales from 1.0 to 1.5 and back to 1.0 over 300 ms.
        ValueAnimator animator51 = ValueAnimator.ofFloat(1.0f, 1.5f, 1.0f);
        animator51.setTarget(bigView);
        animator51.setDuration(300);
        animator51.setInterpolator(new LinearInterpolator());
        animator51.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                bigView.setScaleX((Float)animation.getAnimatedValue());
                bigView.setScaleY((Float)animation.getAnimatedValue());
            }
        });
        
        animator51.addListener(new Animator.AnimatorListener()
        {
            
            @Override
            public void onAnimationStart(Animator animation)
            {
                // The new count is set when the bounce starts, so the number changes as the
                // counter begins to grow.
                bigView.setText(showCount);
            }
            
            @Override
            public void onAnimationRepeat(Animator animation)
            {
                
            }
            
            @Override
            public void onAnimationEnd(Animator animation)
            {
                
            }
            
            @Override
            public void onAnimationCancel(Animator animation)
            {
                
            }
        });
        
        // animator1 and animator2 both run from 0 to 150 ms as the hop.
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(animator1).with(animator2);
        // Each after(long) adds a delay measured from the set's start, and the animation waits for
        // all of its dependencies. animator2 and the 150 ms delay both end at 150 ms, so the fall
        // starts there. With the 230 ms example it ends, and removes the view, at 380 ms.
        animSet.play(animator31).after(animator2).after(150);
        // The fade and the bounce wait for both animator2 and duration + 70 ms, so both start at
        // the later of 150 and duration + 70. With 230 ms that is 300 ms: the fade ends at 330 and
        // the bounce at 600, while the fall is still running.
        animSet.play(animator41).after(animator2).after(duration + 70);
        animSet.play(animator51).after(animator2).after(duration + 70);
        animSet.start();
    }
    
    /**
     * Centered input popup. The listener gets the popup and the trimmed text, and deciding when to
     * dismiss is left to the listener.
     */
    public static PopupWindow showPassWordDialog(Context context, View parent, String title, final OnPopWindowClickListener<String> listener)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.edittext_popwindow, null);
        final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the EditText can take keyboard input inside the popup.
        pop.setFocusable(true);
        // Outside touches don't dismiss it, so the popup closes only through the listener or the
        // caller.
        pop.setOutsideTouchable(false); 
        View cancle = view.findViewById(R.id.cancle);
        View confirm = view.findViewById(R.id.confim);
        final EditText edittext = (EditText)view.findViewById(R.id.edittext);
        TextView titleTV = (TextView)view.findViewById(R.id.title);
        cancle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // With a null listener both buttons do nothing and the popup stays open. The
                // instrumentation enter and exit calls bracket the handling.
                if (listener != null)
                {
                    listener.onCancle(pop);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (listener != null)
                {
                    // Leading and trailing whitespace is removed before the text reaches
                    // onConfirm, so an all-space entry arrives as an empty string.
                    listener.onConfirm(pop, edittext.getText().toString().trim());
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        
        // A null title leaves the text set in the layout.
        if (title != null)
        {
            titleTV.setText(title);
        }
        
        pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
        return pop;
    }

    /**
     * Same input popup as showPassWordDialog but inflated from the conference-password layout,
     * which must have the same view ids.
     */
    public static PopupWindow showConfPassWordDialog(Context context, View parent, String title,
            final OnPopWindowClickListener<String> listener)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.conf_pwd_popwindow, null);
        final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setFocusable(true);
        pop.setOutsideTouchable(false); 
        View cancle = view.findViewById(R.id.cancle);
        View confirm = view.findViewById(R.id.confim);
        final EditText edittext = (EditText)view.findViewById(R.id.edittext);
        TextView titleTV = (TextView)view.findViewById(R.id.title);
        cancle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (listener != null)
                {
                    listener.onCancle(pop);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (listener != null)
                {
                    listener.onConfirm(pop, edittext.getText().toString().trim());
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        if (title != null)
        {
            titleTV.setText(title);
        }

        pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
        return pop;
    }
    
    /**
     * Shows the video-room hint layout inside an AlertDialog, closed by its confirm button.
     */
    public static Dialog showVideoRoomHint(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.uc_video_room_hint, null);
        // Created before the click listener is set, so the listener can capture the final dialog
        // and dismiss it.
        final AlertDialog dialog = builder.create();
        Button button = (Button)view.findViewById(R.id.confirm_btn);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Dismisses the dialog captured when the listener was set.
                dialog.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        
        builder.setCancelable(true);
        // show() comes before setContentView so the hint layout replaces the alert layout
        // installed at first show.
        dialog.show();
        dialog.setContentView(view);
        return dialog;
    }
    
    /**
     * Like showVideoRoomHint with the high-level help layout, plus a window dim and a transparent
     * window background.
     */
    public static Dialog showHighLevelHint(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.uc_high_level_help, null);
        final AlertDialog dialog = builder.create();
        Button button = (Button)view.findViewById(R.id.confirm_btn);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                dialog.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        
        builder.setCancelable(true);
        dialog.show();
        dialog.setContentView(view);
        // The window settings are applied after show, once the window exists: a dim of 0.5 behind
        // it and a transparent color background so only the layout's own shape is seen.
        dialog.getWindow().setDimAmount(0.5f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
        return dialog;
    }
}
