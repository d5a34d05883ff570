/*
 * Renders an app message card into a reusable list item view. buildView resets the item and fills
 * in the date line, the title strip and the detail click handling. It then parses the message's
 * JSON "elements" array and adds one child view per element whose optional "status" matches the
 * message status. Text elements become styled spannable TextViews with tappable links, image
 * elements load through FinalBitmap, and action elements show up to two buttons plus a "more"
 * button that run actions through OaActionHelper. An optional "oa_external_data" element supplies
 * values that other elements look up by their "name" key.
 */
package com.sellelor.uc.biz.msgmgr;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.appcenter.ImageClickListener;
import com.sellelor.uc.activity.chat.MsgEventListener;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.JSONUtil;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.base.widget.EditTextWindow;
import com.sellelor.uc.biz.settings.AppInfo;
import com.sellelor.uc.biz.settings.AppInfoMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.thrift.APIOAContent;
import com.sellelor.uc.thrift.APITextDetailType;
import com.sellelor.uc.thrift.PriType;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapScaleConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class ComplexViewEngine {

    /**
     * Log tag for LogUtil and Log calls in this class and its anonymous listeners.
     */
    public static final String TAG = ComplexViewEngine.class.getSimpleName();
    /**
     * Maps a JSON "size" of 1, 2 or 3 to index size-1, so size 2 selects OaMiddleTextSize; callers
     * ignore any size outside 1..3, so the index never goes out of range.
     */
    private static int          textSizeDimenArray[] = {R.dimen.OaSmallTextSize, R.dimen.OaMiddleTextSize, R.dimen.OaLargeTextSize};

    /**
     * JSON keys shared by content elements, title elements and button objects; "status" filters
     * elements, while "color" and "title" style the title strip and the buttons.
     */
    public static String        CONSTANT_STATUS = "status";
    public static String        CONSTANT_COLOR = "color";
    public static String        CONSTANT_TITLE = "title";

    /**
     * Binds one message into a recycled item view and returns that same view. Because the view may
     * have shown another message before, it re-sets every listener, title height, title text color
     * and container child, so no state is carried over. msg.content must be an APIOAContent, and
     * the layout must contain the title, subtitle, time, detail and content ids, because these are
     * dereferenced without null checks (except the date line).
     */
    public static View buildView(final View viewItem,
                                 final Context context,
                                 LayoutInflater inflater,
                                 final Message msg,
                                 Message preMsg,
                                 final ImageClickListener imageClickListener,
                                 final OaActionHelper.IOaActionListener listener,
                                 final MsgEventListener eventListener,
                                 boolean isWindowMode) {
        // 长按点击事件
        viewItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press even when no listener is set, so a long
                // press never also fires the item's click listener.
                if (eventListener != null){
                    eventListener.onMsgLongClick(msg);
                }
                return true;
            }
        });
        // Resolved once and captured for the detail click handler and the link spans; which side
        // of the message it comes from depends on the direct flag (see getAppIdByMsg).
        final int appId = getAppIdByMsg(msg);

        final APIOAContent content = (APIOAContent)msg.content;
        TextView title;
        TextView subTitle;
        View detailView;
        CommonDateLineText msgTimeTV;
        msgTimeTV = (CommonDateLineText)viewItem.findViewById(R.id.common_time_line_view);
        TextView timeTv = (TextView)viewItem.findViewById(R.id.common_msg_time_txt);
        title = (TextView)viewItem.findViewById(R.id.appmsg_title_tv);
        subTitle = (TextView)viewItem.findViewById(R.id.sub_title_tv);
        detailView = viewItem.findViewById(R.id.appmsg_detail_area);

        // The date line is optional in the layout. In window mode it is hidden outright. Otherwise
        // it is made visible and filled in, then setItemTimeVisible may hide it again when the
        // previous message falls on the same day.
        if (msgTimeTV != null){
            if (isWindowMode){
                msgTimeTV.setVisibility(View.GONE);
            } else {
                msgTimeTV.setVisibility(View.VISIBLE);
                msgTimeTV.setText(DateUtil.formatChatMsgTime(context, msg.timestamp));
                setItemTimeVisible(msgTimeTV, msg, preMsg);
            }
        }

        // The per-message time is always shown, and it is always italic because the current
        // typeface is reused with the ITALIC style.
        timeTv.setText(DateUtil.getTimeString(msg.timestamp, true, context));
        timeTv.setTypeface(timeTv.getTypeface(), Typeface.ITALIC);

        boolean bSimpleStyle = false;
        // The "simple" title style (any case) shrinks the title to a 3dp colored strip and shows
        // the text in a 34dp subtitle. Any other style gives the title 34dp and hides the
        // subtitle. Both branches set the heights, so a recycled view switches cleanly between the
        // two. The casts require a LinearLayout parent.
        if (content.titleStyle != null && content.titleStyle.equalsIgnoreCase("simple")){
            bSimpleStyle = true;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)title.getLayoutParams();
            lp.height = DimenUtil.dp2px(3);
            title.setLayoutParams(lp);
            lp = (LinearLayout.LayoutParams)subTitle.getLayoutParams();
            lp.height = DimenUtil.dp2px(34);
            subTitle.setLayoutParams(lp);
            subTitle.setVisibility(View.VISIBLE);
        } else {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)title.getLayoutParams();
            lp.height = DimenUtil.dp2px(34);
            title.setLayoutParams(lp);
            subTitle.setVisibility(View.GONE);
        }

        // The layout's original title colors are saved in the title's own tag on the first bind
        // and restored on every later bind. The "white" color branch and buildTitle change the
        // text color, and without this a recycled row would keep the dark text.
        Object defaultTitleColors = title.getTag(R.id.appmsg_title_tv);
        if (defaultTitleColors instanceof ColorStateList){
            title.setTextColor((ColorStateList)defaultTitleColors);
        } else {
            title.setTag(R.id.appmsg_title_tv, title.getTextColors());
        }

        TextView commTitle;
        if (bSimpleStyle){
            commTitle = subTitle;
        } else {
            commTitle = title;
        }
        // Title text, padding and background are applied only for a non-empty title; in simple
        // style the text goes to the subtitle, while the colored background always goes to the
        // title strip.
        if (content.title != null && content.title.length() > 0){

            // A 10dp left padding converted by hand with rounding: at density 3.0 this is 30 +
            // 0.5, which truncates to 30px.
            commTitle.setPadding((int)(context.getResources().getDisplayMetrics().density*10+0.5), 0, 0, 0);

            commTitle.setText(content.title);

            // The color is lowercased, so "Red" matches "red". Unknown names and a null color both
            // fall back to blue. Only "white" also changes the text color, which is why the
            // default colors are restored above.
            if (content.color != null){
                String strColor = content.color.toLowerCase();
                if (strColor.equals("red")){
                    title.setBackgroundResource(R.drawable.oa_title_bg_red);
                }else if (strColor.equals("yellow")){
                    title.setBackgroundResource(R.drawable.oa_title_bg_yellow);
                }else if (strColor.equals("green")){
                    title.setBackgroundResource(R.drawable.oa_title_bg_green);
                }else if (strColor.equals("gray")){
                    title.setBackgroundResource(R.drawable.oa_title_bg_gray);
                }else if (strColor.equals("lightblue")){
                    title.setBackgroundResource(R.drawable.oa_title_bg_lightblue);
                }else if (strColor.equals("white")){
                    title.setBackgroundResource(R.drawable.oa_title_bg_white);
                    title.setTextColor(context.getResources().getColor(R.color.title_white_font_color));
                }else {
                    title.setBackgroundResource(R.drawable.oa_title_bg_blue);
                }
            } else {
                title.setBackgroundResource(R.drawable.oa_title_bg_blue);
            }
        }

        // Per-status title elements run after the default styling, so a matching entry overrides
        // the title text and background; they always write into the title view, even in simple
        // style.
        checkTitleElments(content.titleElements, content.status, title);

        View.OnClickListener detailListener = null;

        if (content.detailURL != null){
            detailListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Debounces double taps per view: the last tap time is stored in the tapped
                    // view's tag, and a tap within 1000 ms of it is ignored. For taps at 5000 ms
                    // and 5600 ms, the second is dropped. The tag is updated even for dropped
                    // taps, so taps every 600 ms keep being dropped. The detail area and the whole
                    // item each keep their own tag.
                    Object lastTimeObj = view.getTag(R.id.common_view_click_timestamp);
                    long nowClickTime = System.currentTimeMillis();
                    view.setTag(R.id.common_view_click_timestamp, nowClickTime);
                    if (lastTimeObj instanceof Long && (nowClickTime - (long) lastTimeObj < 1000L)) {
                        LogUtil.i(TAG, "onClick->detail click too often");
                        return;
                    }

                    // If the app is unknown to AppInfoMgr, the detail screen gets an empty app
                    // name rather than failing.
                    AppInfo appInfo = AppInfoMgr.getInstance().getAppInfo(appId);
                    String appName = "";
                    if (appInfo != null){
                        appName = appInfo.name;
                    }

                    IntentUtil.showAppMsgDetailUI(context, content.title,
                                                  (byte)APITextDetailType.URLType.getValue(),
                                                  content.detailURL, content.detailAuth,
                                                  appId, appName);
                }
            };
            // 有详情地址时，详情区域和整条消息都可点击打开详情
            detailView.setVisibility(View.VISIBLE);
            detailView.setOnClickListener(detailListener);
            viewItem.setOnClickListener(detailListener);

        } else {

            // With no detail URL, the item's click listener is cleared so a recycled row does not
            // keep opening the previous message's details.
            detailView.setVisibility(View.GONE);
            viewItem.setOnClickListener(null);
        }

        LinearLayout container = (LinearLayout)viewItem.findViewById(R.id.appmsg_content);
        // Children are rebuilt from scratch on every bind, because the element list differs
        // between messages.
        container.removeAllViews();
        View lastView = null;
        // Spacing in dp, converted per child; each child gets this top margin, and only the last
        // child gets it as a bottom margin.
        Integer topMargin = 10;
        Integer lastMargin = 10;

        try {
            // Parsing the elements string is the only call here that throws; a malformed array
            // skips the loops and leaves the container empty, while bad individual entries are
            // handled per element.
            JSONArray jsonArray = new JSONArray(content.elements);
            int i = 0;
            // 获取外部元素数据
            JSONObject externalData = null;
            // A first pass finds the first "oa_external_data" element before anything is built, so
            // elements that come before it in the array can still resolve their "name" values. The
            // data element itself matches no builder type and produces no view.
            for (i=0;i<jsonArray.length();i++){

                JSONObject obj = jsonArray.optJSONObject(i);
                if (obj == null){
                    continue;
                }
                String type = obj.optString("type");
                if ("oa_external_data".equals(type)){
                    externalData = obj.optJSONObject("oa_external_data");
                    break;
                }
            }
            for (i=0;i<jsonArray.length();i++){

                JSONObject obj = jsonArray.optJSONObject(i);

                // The element's position i in the full array, together with the message's local
                // key, identifies an action in OaActionHelper, so positions must stay stable
                // across binds.
                View v = bulidViewByData(viewItem, inflater, obj, content.status, context, imageClickListener, msg, i, listener, detailListener, appId, externalData, topMargin);

                if (v != null){
                    // Every child fills the width with 10dp side margins and a 10dp top margin;
                    // the bottom margin is left at 0 here and given only to the last child below.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = DimenUtil.dp2px(10);
                    lp.rightMargin = DimenUtil.dp2px(10);
                    if (lastMargin > topMargin){
                        lp.topMargin = DimenUtil.dp2px(lastMargin);
                    } else {
                        lp.topMargin = DimenUtil.dp2px(topMargin);
                    }
                    lp.bottomMargin = 0;
                    lastView = v;
                    lastMargin = topMargin;

                    container.addView(v, lp);
                }
            }

            if (lastView != null){

                // These are the LinearLayout params assigned when the child was added, so the cast
                // holds; the 10dp bottom margin gives the card space after its last element.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)lastView.getLayoutParams();
                lp.bottomMargin = DimenUtil.dp2px(topMargin);
                lastView.setLayoutParams(lp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return viewItem;
    }

    /**
     * Returns null when the element is null, when its "status" is present and differs from the
     * message status, or when its type is not text, image or action. Elements without a status are
     * always shown; for example, a status-2 element on a message with status 1 is skipped.
     */
    private static View bulidViewByData(View viewItem, LayoutInflater inflater,
                                        JSONObject obj, int sta,
                                        Context context, final ImageClickListener imageClickListener,
                                        final Message msg,
                                        final int index, final OaActionHelper.IOaActionListener listener,
                                        View.OnClickListener detailListener,
                                        final int appId, JSONObject externalData, Integer topMargin) {

        View viewGroup = null;
        if (obj == null) {
            return null;
        }

        Integer integer = JSONUtil.getInteger(obj, CONSTANT_STATUS);
        if ((integer != null) && (integer != sta)) {
            return viewGroup;
        }

        String type = obj.optString("type");

        if ("text".equals(type)) {

            viewGroup = bulidTextViewByData(obj, context, detailListener, appId, externalData);

        } else if ("image".equals(type)) {

            viewGroup = bulidImageViewByData(obj, context, imageClickListener, externalData);

        } else if ("action".equals(type)) {

            Integer iSequence = 16;

            // Inflated without a parent; buildView replaces the layout params when it adds the
            // view.
            viewGroup = inflater.inflate(R.layout.oa_action_lay, null);
            if (viewGroup != null) {
                buildActionLayout(viewGroup, obj, sta, context, msg, index, listener);
            }
        }
        return viewGroup;
    }

    /**
     * Fills an action row. Both buttons start INVISIBLE and only the ones with button data are
     * shown again by buildButton. The action state kept by OaActionHelper for this message key and
     * index sets the indicator and the enabled state: NONE hides the indicator, DOING shows the
     * loading image, hands it to the helper and disables both buttons, SUCCESS re-enables them,
     * and FAIL shows the failure icon.
     */
    private static void buildActionLayout(final View viewGroup, JSONObject obj, int sta, final Context context,
                                          final Message msg,
                                          final int index, final OaActionHelper.IOaActionListener listener)
    {
        View lay = viewGroup.findViewById(R.id.appmsg_btn);
        lay.setVisibility(View.VISIBLE);
        ImageView loading = (ImageView)viewGroup.findViewById(R.id.btn_loading);
        final ImageView moreBtn = (ImageView)viewGroup.findViewById(R.id.btn_more);
        loading.setVisibility(View.VISIBLE);
        final TextView btn1 = (TextView)viewGroup.findViewById(R.id.appmsg_btn1);
        TextView btn2 = (TextView)viewGroup.findViewById(R.id.appmsg_btn2);
        btn1.setVisibility(View.INVISIBLE);
        btn2.setVisibility(View.INVISIBLE);

        switch (OaActionHelper.getInstance().getActionState(msg.getLocalKey(), index)) {
        case NONE: {
            loading.setVisibility(View.GONE);
            break;
        }
        case DOING: {
            LogUtil.e(TAG, "index " + index + " action= doing");
            loading.setImageResource(R.drawable.action_loading);
            OaActionHelper.getInstance().setActionLoading(msg.getLocalKey(), index, loading);
            btn1.setEnabled(false);
            btn2.setEnabled(false);
            break;
        }
        case SUCCESS: {
            btn1.setEnabled(true);
            btn2.setEnabled(true);
            LogUtil.e(TAG, "index " + index + " action= success");
            break;
        }
        case FAIL: {
            lay.setEnabled(true);
            loading.setImageResource(R.drawable.app_oa_fail);
            LogUtil.e(TAG, "index " + index + " action= fail");
        }
        default:
            break;
        }

        final JSONArray array = obj.optJSONArray("buttons");

        // With three or more buttons the "more" button appears and passes the whole array to
        // listener.onMoreAction, while the first two are still shown inline; listener must be
        // non-null by the time it is tapped.
        if ((array != null) && (array.length() >= 3)) {
            moreBtn.setVisibility(View.VISIBLE);
            moreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMoreAction(array, msg.getLocalKey(), index, listener);
                }
            });
        } else {
            moreBtn.setVisibility(View.INVISIBLE);
        }

        // Only the first two buttons are built inline: with four buttons, btn1 gets buttons[0] and
        // btn2 gets buttons[1]; with one button, btn2 stays INVISIBLE.
        if ((array != null) && (array.length() > 0))
        {
            JSONObject data = array.optJSONObject(0);
            buildButton(data, btn1, context, msg, index, listener);
            if (array.length() > 1){
                data = array.optJSONObject(1);
                buildButton(data, btn2, context, msg, index, listener);
            }
        }
    }

    /**
     * "content" may be a string, an object or an array. A missing key makes get throw, and the
     * element is then dropped by returning null. Any other value type, such as a number, yields an
     * empty TextView that is still added to the card.
     */
    private static View bulidTextViewByData(JSONObject obj, Context context, View.OnClickListener listener, int appId, JSONObject externalData) {
        TextView tv = null;
        try {
            Object object = obj.get("content");

            if (object == null) {
                return null;
            }
            tv = new TextView(context);

            /* content 可以是字符串、JSON对象或JSON数组 */
            if (object instanceof String) {
                bulidTextViewByRawData(tv, (String) object, context);

            } else if (object instanceof JSONObject) {
                bulidTextViewByJsonData(tv, (JSONObject) object, context, listener, appId, externalData);
            } else if (object instanceof JSONArray) {
                bulidTextViewByJsonArrayData(tv, (JSONArray) object, context, listener, appId, externalData);
            }

            return tv;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Plain strings get no spans and no touch handling, so taps pass through to the card.
     */
    private static void bulidTextViewByRawData(TextView tv, String text, Context context) {
        tv.setText(text);
    }

    /**
     * Styles one text element over its whole length. A non-empty "name" replaces "text" with the
     * value from the external data and turns off linking. With no external data, or with an empty
     * result, it returns early and leaves the TextView empty.
     */
    private static void bulidTextViewByJsonData(TextView tv, JSONObject obj, Context context,
                                                View.OnClickListener listener, int appId,
                                                JSONObject externalData) {
        boolean isExternal = false;

        String text = obj.optString("text");
        String name = obj.optString("name");
        if ((name != null) && (name.length() > 0)) {
            text = getValueByName(name, externalData);
            isExternal = true;
        }
        if ((text == null) || (text.length() == 0)) {
            return;
        }

        int to = text.length();

        SpannableStringBuilder ss = new SpannableStringBuilder(text);

        ss.clearSpans();

        String color = obj.optString(CONSTANT_COLOR);
        String url = obj.optString("url");

        int size = obj.optInt("size");
        // The flag 18 is Spannable.SPAN_INCLUSIVE_INCLUSIVE, used for every span here. Only sizes
        // 1 to 3 apply: size 3 becomes the pixel size of OaLargeTextSize, while 0 or 4 leave the
        // default size.
        if ((size > 0) && (size < 4)) {
            ss.setSpan(new AbsoluteSizeSpan(getTextSize(context, textSizeDimenArray[(size - 1)])), 0, to,
                       18);
        }
        int bold = obj.optInt("bold");
        if (bold > 0) {
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, to, 18);
        }
        int italic = obj.optInt("italic");
        if (italic > 0) {
            ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, to, 18);
        }

        int urlauth = obj.optInt("urlauth");

        // A link takes precedence over "color": linked text is always blue. The URL gets the
        // user's account and session through addAuth before the span is built.
        if ((url != null) && (url.length() > 0) && !isExternal) {
            url = addAuth((byte)urlauth, url);
            ss.setSpan(new MyURLSpan(url, context, "", appId), 0, to, 18);
            ss.setSpan(new ForegroundColorSpan(Color.BLUE), 0, to, 18);
        } else if (color.length() > 0) {
            ss.setSpan(new ForegroundColorSpan(getColor(color.replace("#", ""))), 0, to, 18);
        }

        tv.setText(ss);
        // Links are resolved by hand instead of by a movement method. The touch point is mapped to
        // a character offset, and a MyURLSpan there fires on ACTION_UP. The method returns true on
        // DOWN and UP only over a link, so touches elsewhere fall through to the card's click and
        // long-press handlers.
        tv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean ret = false;

                CharSequence text = ((TextView)v).getText();
                // Wrapping the text makes getSpans usable whatever CharSequence type the TextView
                // currently holds.
                Spannable stext = Spannable.Factory.getInstance().newSpannable(text);
                TextView widget = (TextView)v;
                int action = event.getAction();
                if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_DOWN)) {
                    int x = (int)event.getX();
                    int y = (int)event.getY();

                    // Subtracting the padding and adding the scroll offset turns view coordinates
                    // into layout coordinates before the line and offset lookup.
                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    Layout layout = widget.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);

                    MyURLSpan[] link = stext.getSpans(off, off, MyURLSpan.class);
                    if (link.length != 0) {
                        if (action == MotionEvent.ACTION_UP) {
                            link[0].onClick(widget);
                        }
                        ret = true;
                    }
                }

                return ret;
            }
        });
    }


    /**
     * Style and range of one fragment in the concatenated text; the range runs from "from" up to,
     * but not including, "to", in characters.
     */
    public static class Section{
        public String color;
        public String url;
        public int size;
        public int bold;
        public int italic;
        public int urlauth;
        public int from;
        public int to;
    }

    /**
     * Concatenates the array's fragments into one string, then styles each one over its own range.
     * For example, "Hi " and "Bob" give ranges [0,3) and [3,6). Sections are indexed by array
     * position, so skipped entries stay null and are ignored in the second pass.
     */
    private static void bulidTextViewByJsonArrayData(TextView tv, JSONArray array, Context context,
                                                     View.OnClickListener listener, int appId,
                                                     JSONObject externalData) {

        int len = array.length();
        int textLen = 0;

        String text = "";
        Section[] sections = new Section[len];

        for( int i=0;i<len;i++){
            JSONObject obj = array.optJSONObject(i);

        	// Non-object entries are skipped without adding text.
        	if (obj == null)
        	{
        		continue;
        	}
            String txt = obj.optString("text");
            int length = 0;
            boolean isExternal = false;

            String name = obj.optString("name");
            // A named fragment takes its text from the external data. If there is no external
            // data, or the name is not found (an empty value), the fragment is empty and is
            // skipped by the check below.
            if ((name != null) && (name.length() > 0)) {
                String tmpTxt = getValueByName(name, externalData);
                isExternal = true;
                if (tmpTxt != null){
                    txt = tmpTxt;
                    length = txt.length();
                } else {
                    txt = "";
                }
            } else {
                length = txt.length();
            }
            if ((txt == null) || (txt.length() == 0)) {
                continue;
            }
            text += txt;
            sections[i] = new Section();
            sections[i].color = obj.optString(CONSTANT_COLOR);
            // Fragments taken from external data never get a link, even if the element has a
            // "url".
            if (!isExternal){
                sections[i].url = obj.optString("url");
            }
            sections[i].size = obj.optInt("size");
            sections[i].bold = obj.optInt("bold");
            sections[i].italic = obj.optInt("italic");
            sections[i].urlauth = obj.optInt("urlauth");
            // The range is computed from the running length before this fragment is appended; for
            // "Hi " and then "Bob", Bob's section gets from 3 and to 6.
            sections[i].from = textLen;
            sections[i].to = textLen + length;

            textLen += length;
        }

        SpannableStringBuilder ss = new SpannableStringBuilder(text);
        ss.clearSpans();

        for( int j=0;j<len;j++)
        {
            if (sections[j] == null){
                continue;
            }

            if ((sections[j].size > 0) && (sections[j].size < 4)) {
                ss.setSpan(new AbsoluteSizeSpan(getTextSize(context,
                                                            textSizeDimenArray[(sections[j].size - 1)])),
                           sections[j].from, sections[j].to, 18);
            }
            if (sections[j].bold > 0) {
                ss.setSpan(new StyleSpan(Typeface.BOLD), sections[j].from, sections[j].to, 18);
            }
            if (sections[j].italic > 0) {
                ss.setSpan(new StyleSpan(Typeface.ITALIC), sections[j].from, sections[j].to, 18);
            }
            // As with a single object, a link wins over "color" and forces blue text. optString
            // returns "" for a missing key, so the color length check never sees null.
            if ((sections[j].url != null) && (sections[j].url.length() > 0)) {
                sections[j].url = addAuth((byte)sections[j].urlauth, sections[j].url);
                ss.setSpan(new MyURLSpan(sections[j].url, context, "", appId), sections[j].from, sections[j].to, 18);
                ss.setSpan(new ForegroundColorSpan(Color.BLUE), sections[j].from, sections[j].to, 18);
            } else if (sections[j].color.length() > 0) {
                ss.setSpan(new ForegroundColorSpan(getColor(sections[j].color.replace("#", ""))), sections[j].from, sections[j].to, 18);
            }
        }

        tv.setText(ss);
        tv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean ret = false;

                CharSequence text = ((TextView)v).getText();
                Spannable stext = Spannable.Factory.getInstance().newSpannable(text);
                TextView widget = (TextView)v;
                int action = event.getAction();
                if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_DOWN)) {
                    int x = (int)event.getX();
                    int y = (int)event.getY();

                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    Layout layout = widget.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);

                    MyURLSpan[] link = stext.getSpans(off, off, MyURLSpan.class);
                    if (link.length != 0) {
                        if (action == MotionEvent.ACTION_UP) {
                            link[0].onClick(widget);
                        }
                        ret = true;
                    }
                }

                return ret;
            }
        });
    }

    /**
     * A tappable span that opens the app message detail screen for its URL. The title is empty and
     * the detail auth byte is 0, because the URL has already been passed through addAuth when the
     * span was created.
     */
    @NBSInstrumented
    private static class MyURLSpan extends ClickableSpan {

        private String mUrl;
        private Context context;
        private String  title;
        private int     appId;

        MyURLSpan(String url, Context context, String title, int appId) {
            mUrl = url;
            this.context = context;
            this.title = title;
            this.appId = appId;
        }

        @Override
        public void onClick(View view) {
            // The app name is looked up at tap time and left empty when the app is unknown.
            AppInfo appInfo = AppInfoMgr.getInstance().getAppInfo(appId);
            String appName = "";
            if (appInfo != null){
                appName = appInfo.name;
            }
            IntentUtil.showAppMsgDetailUI(context, title, (byte) APITextDetailType.URLType.getValue(), mUrl, (byte)0, appId, appName);
            Log.w("MyURLSpan", "ClickableSpan clicked");
        }
    }

    /**
     * Builds an image element inside a RelativeLayout wrapper. A non-empty "name" replaces imageId
     * with the external value and forces the "fileid" type. An empty or "url" type uses imageId
     * directly as the URL, "fileid" resolves it through FileTransportManager, and any other type
     * leaves the URL null. The context must be an Activity because of the screen-width cast.
     */
    private static View bulidImageViewByData(JSONObject obj, Context context, final ImageClickListener imageClickListener, JSONObject externalData) {

        ImageView img = new ImageView(context);
        RelativeLayout lay = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lay.addView(img, lp);
        final String url;

        // The shared FinalBitmap from AppFactory is configured again on every call with the
        // default album icon for loading and failure.
        FinalBitmap finalBitmap = AppFactory.getFinalBitmap();
        finalBitmap.configLoadingImage(R.drawable.albums_default_icon);
        finalBitmap.configLoadfailImage(R.drawable.albums_default_icon);
        finalBitmap.init();

        String imgType = obj.optString("imageType");
        String imgId = obj.optString("imageId");
        String align = obj.optString("align");
        String mode = obj.optString("mode");
        String name = obj.optString("name");

        if ((name != null) && (name.length() > 0)) {
            String tmpTxt = getValueByName(name, externalData);
            if (tmpTxt != null){
                imgId = tmpTxt;
            } else {
                imgId = "";
            }
            imgType = "fileid";
        }

        String tmpUrl = null;
        if ((imgType == null) || (imgType.length() == 0) || (imgType.equals("url"))) {
            tmpUrl = imgId;
        } else if (imgType.equals("fileid")) {
            // The file id is resolved synchronously on the calling thread; if the call is not
            // successful, the URL stays null.
            ReturnMessage rm = FileTransportManager.instance().fsGetUrlByFid(imgId);
            if (rm.isSuccessFul()){
                tmpUrl = (String)rm.body;
            }
        }
        url = tmpUrl;

        BitmapScaleConfig scaleConfig = new BitmapScaleConfig();

        // The width limit is the screen width minus 66dp, and the height limit is 16/9 of that
        // width. For a 1080px screen at density 3.0: 1080 − 198 = 882px wide and 882 × 16 / 9 =
        // 1568px high.
        scaleConfig.maxWidth = DeviceUtil.getScreenWidth((Activity)context) - DimenUtil.dp2px(66);
        scaleConfig.maxHeight = (int)(1.0*scaleConfig.maxWidth*16/9);
        scaleConfig.alignType = BitmapScaleConfig.AlignType.build(align);
        scaleConfig.scaleType = BitmapScaleConfig.ScaleType.build(mode);

        // Decoded on every call and passed as both the loading and the failure bitmap for this
        // image.
        Bitmap loadFailBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.albums_default_icon);

        AppFactory.getFinalBitmap().display(img, url, loadFailBitmap, loadFailBitmap, scaleConfig);

        // The click hands over the resolved URL captured above, which may be null when resolution
        // failed.
        if (imageClickListener != null){
            img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (imageClickListener != null) {
                        imageClickListener.onImageClick(url);
                    }

                }
            });
        }
        return lay;
    }

    /**
     * Parses "RRGGBB" or "AARRGGBB" hex without the '#'; argb takes alpha first, so "80FF0000"
     * gives half-transparent red and "FF0000" gives opaque red. Any other length, or invalid hex,
     * returns 0, which is fully transparent.
     */
    private static int getColor(String strColor) {
        int i = 0;
        int length = strColor.length();

        try {
            if (length == 6) {
                i = Color.rgb(Integer.valueOf(strColor.substring(0, 2), 16).intValue(), Integer.valueOf(strColor.substring(2, 4), 16).intValue(), Integer.valueOf(strColor.substring(4, 6), 16).intValue());
            } else if (length == 8) {
                i = Color.argb(Integer.valueOf(strColor.substring(0, 2), 16).intValue(), Integer.valueOf(strColor.substring(2, 4), 16).intValue(), Integer.valueOf(strColor.substring(4, 6), 16).intValue(),
                               Integer.valueOf(strColor.substring(6, 8), 16).intValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return i;
    }

    /**
     * Converts a dimension resource to whole pixels for AbsoluteSizeSpan.
     */
    private static int getTextSize(Context context, int i) {
        return context.getResources().getDimensionPixelSize(i);
    }


    /**
     * Adds the current user's account and login session to the URL through
     * Constants.getAppPageUrl; urlauth 1 passes false as the last flag and any other value passes
     * true. It requires the application's user info to be set.
     */
    public static String addAuth(byte urlauth, String url) {
        UserInfo info = MyApplication.getInstance().getUserInfo();

        return Constants.getAppPageUrl(url, info.userAccount, info.loginSessionID, (urlauth != 1));
    }

    /**
     * Same as the byte overload with urlauth 1, always passing false as the last flag.
     */
    public static String addAuth(String url){
        UserInfo info = MyApplication.getInstance().getUserInfo();

        return Constants.getAppPageUrl(url, info.userAccount, info.loginSessionID, false);
    }

    /**
     * When the message carries the direct flag, it shows the sender's contact avatar. Otherwise it
     * shows the sending app's logo, and an unknown app leaves the ImageView unchanged.
     */
    public static void setAppMsgAvatar(Message msg, ImageView msgAvatarImg)
    {
        // A bitmask test: the direct flag counts only when all its bits are set in msg.pri.
        if ((msg.pri & PriType.direct_type.getValue()) == PriType.direct_type.getValue())
        {
            AvatarUtil.setContacterAvatar(msgAvatarImg, msg.from.userID);
        }
        else
        {
            AppInfo info = AppInfoMgr.getInstance().getAppInfo(msg.from.userID);
            if (info != null)
            {
                AvatarUtil.setAppAvatar(msgAvatarImg, info.logoUrl);
            }
        }
    }

    /**
     * With the direct flag set, it returns the recipient's id; otherwise it returns the sender's
     * id, using the same mask test as setAppMsgAvatar.
     */
    public static int getAppIdByMsg(Message msg)
    {
        int appId = ((msg.pri & PriType.direct_type.getValue()) == PriType.direct_type.getValue()) ? msg.to.userID : msg.from.userID;

        return appId;
    }

    /**
     * The date line shows for the first message in the list (no previous message) or when the
     * previous message falls on a different day; otherwise it is hidden.
     */
    public static void setItemTimeVisible(CommonDateLineText msgTimeTV, Message msg, Message preMsg)
    {
        if (preMsg == null || !DateUtil.isSameDayOfMillis(preMsg.timestamp, msg.timestamp))
        {
            msgTimeTV.setVisibility(View.VISIBLE);
        }
        else
        {
            msgTimeTV.setVisibility(View.GONE);
        }

    }

    /**
     * Applies the first title element whose "status" equals the message status; entries without a
     * status are skipped. A non-object entry makes getJSONObject throw, which ends the scan and
     * leaves the title as buildView set it.
     */
    private static void checkTitleElments(String titleElements, int sta, TextView titleText)
    {
        if ((titleElements == null) || (titleElements.length() == 0))
        {
            return;
        }
        JSONArray array;
        try
        {
            array = new JSONArray(titleElements);
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject obj = array.getJSONObject(i);
                {
                    Integer integer = JSONUtil.getInteger(obj, CONSTANT_STATUS);
                    if (integer != null)
                    {
                        if (integer == sta)
                        {
                            ComplexViewEngine.buildTitle(titleText, obj.optString(CONSTANT_COLOR), obj.optString(CONSTANT_TITLE));
                            break;
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets blue first so that any unlisted color keeps the default. Unlike buildView, the color
     * names are compared case-sensitively here. "white" also switches the text to black.
     */
    private static void buildTitle(TextView title, String strColor, String content)
    {
        title.setBackgroundResource(R.drawable.oa_title_bg_blue);
        if (strColor.equals("red"))
        {
            title.setBackgroundResource(R.drawable.oa_title_bg_red);
        }
        else if (strColor.equals("yellow"))
        {
            title.setBackgroundResource(R.drawable.oa_title_bg_yellow);
        }
        else if (strColor.equals("green"))
        {
            title.setBackgroundResource(R.drawable.oa_title_bg_green);
        }
        else if (strColor.equals("gray"))
        {
            title.setBackgroundResource(R.drawable.oa_title_bg_gray);
        }
        else if (strColor.equals("lightblue"))
        {
            title.setBackgroundResource(R.drawable.oa_title_bg_lightblue);
        }
        else if (strColor.equals("white"))
        {
            title.setBackgroundResource(R.drawable.oa_title_bg_white);
            title.setTextColor(Color.parseColor("#000000"));
        }
        if (title != null)
        {
            title.setText(content);
        }
    }

    /**
     * Returns null only when there is no external data; otherwise it returns "" for an unknown
     * name. The "image" map is read after "text", so a name present in both resolves to the image
     * value.
     */
    private static String getValueByName(String name, JSONObject externalData){
        String res = null;

        if (externalData == null){
            return null;
        }

        res = "";
        JSONObject txts = externalData.optJSONObject("text");
        String value;
        if (txts != null){
            value = txts.optString(name);
            if ((value != null) && (value.length() > 0)){
                res = value;
            }
        }

        JSONObject images = externalData.optJSONObject("image");
        if (images != null){
            value = images.optString(name);
            if ((value != null) && (value.length() > 0)){
                res = value;
            }
        }

        return res;
    }

    /**
     * Shows and binds one action button; null data leaves it INVISIBLE. The flags are read when
     * the view is bound. A missing numeric flag is null and counts as off, and only the value 1
     * turns a flag on.
     */
    public static void buildButton(final JSONObject data, final TextView btn,
                                   final Context context, final Message msg, final int index,
                                   final OaActionHelper.IOaActionListener listener)
    {
        if (data == null){
            return;
        }
        btn.setVisibility(View.VISIBLE);
        btn.setText(data.optString(CONSTANT_TITLE));

        final String url = data.optString("url");
        final byte urlauth = (byte)data.optInt("urlauth");
        final Integer needSuggestion = JSONUtil.getInteger(data, "needSuggestion");
        final Integer noEmptySuggestion = JSONUtil.getInteger(data, "noEmptySuggestion");
        final String suggestionName = data.optString("suggestionName");

        final String signatureName = data.optString("signatureName");
        final Integer needSignature = JSONUtil.getInteger(data, "needSignature");

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Authentication is added at tap time, so the session in effect when the user taps
                // is the one sent.
                final String surl = ComplexViewEngine.addAuth(urlauth, url);

                if (((needSuggestion != null) && (needSuggestion == 1))
                    || ((needSignature != null) && (needSignature == 1)))
                {

                    // The window asks for a suggestion and/or a signature; noEmptySuggestion set
                    // to 1 makes the suggestion required.
                    boolean isRequired = false;
                    boolean isNeedSignature = false;
                    boolean isNeedSuggestion = false;
                    if ((needSuggestion != null) && (needSuggestion == 1)){
                        isNeedSuggestion = true;
                    }
                    if ((noEmptySuggestion != null) && (noEmptySuggestion == 1)){
                        isRequired = true;
                    }
                    if ((needSignature != null) && (needSignature == 1)){
                        isNeedSignature = true;
                    }

                    // The popup is anchored to the tapped button and needs the status bar height,
                    // which requires the context to be an Activity.
                    EditTextWindow window = new EditTextWindow(context, btn, DeviceUtil.getStatusBarHeight((Activity)context), isNeedSuggestion, isRequired,
                                                               isNeedSignature,
                                                               new EditTextWindow.EditTextListener() {

                                                                   @Override
                                                                   public void onCancel() {

                                                                   }

                                                                   @Override
                                                                   public void onResult(String result) {

                                                                       // The one-argument result carries only the
                                                                       // suggestion text, sent under suggestionName.
                                                                       OaActionHelper.getInstance().doAction(context, msg.getLocalKey(), index, surl,
                                                                                                             listener, suggestionName,
                                                                                                             result);

                                                                   }

                                                                   @Override
                                                                   public void onResult(String result, String fid) {

                                                                       // The two-argument result also carries a signature
                                                                       // file id, sent under signatureName.
                                                                       OaActionHelper.getInstance().doAction(context, msg.getLocalKey(), index, surl,
                                                                                                             listener, suggestionName,
                                                                                                             result, signatureName, fid);
                                                                       Log.e(ComplexViewEngine.TAG, "OaActionHelper.getInstance().doAction fid="+ fid);

                                                                   }

                                                                   @Override
                                                                   public void onFail() {

                                                                   }

                                                               });
                    window.showPopupWindow(true);
                } else {

                    // Without suggestion or signature the action runs immediately, still passing
                    // suggestionName but with a null value.
                    OaActionHelper.getInstance().doAction(context, msg.getLocalKey(), index, surl, listener, suggestionName, null);

                }
            }
        });
    }

}
