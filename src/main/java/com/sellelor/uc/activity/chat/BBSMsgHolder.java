/*
 * Renders a chat item whose body is HTML shown in a WebView and whose tap opens a detail page.
 * createItemView inflates the layout, keeps its child views on the holder and installs a web
 * client. setItemValue then parses the message's JSON text to set the time, load the HTML and bind
 * the click. The WebView's tag holds the last bound Message, so binding the same instance again
 * skips the reload. A click either opens an outside browser with a URL built from the logged-in
 * user's account and session, or hands the URL to the in-app detail screen.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.thrift.APITextDetailType;
import com.sellelor.uc.thrift.TextContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument;
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

@NBSInstrumented
public class BBSMsgHolder extends MsgHolder.ChatViewHolder {

    private static final String TAG = "BBSMsgHolder";

    View convertView;

    TextView time;

    WebView webView;

    View line;

    TextView button;

    /**
     * Formats msg.seq as 24-hour time such as 14:05 in the device's time zone.
     */
    private SimpleDateFormat format = new SimpleDateFormat("HH:mm");

    @Override
    public View createItemView(LayoutInflater inflater, final Message msg, boolean fromMe) {
        convertView = inflater.inflate(R.layout.app_bbs_feed_item, null);
        findCommonViews(convertView);
        time = (TextView) convertView.findViewById(R.id.time);
        webView = (WebView)convertView.findViewById(R.id.webview);
        line = (View)convertView.findViewById(R.id.line);
        button = (TextView) convertView.findViewById(R.id.button);
        // Cached resources are used even when stale, and the network is used only when nothing is
        // cached; DOM storage lets the HTML use web storage.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setDomStorageEnabled(true);
        // Forwards page start and finish to the base client only when the view's tag is the very
        // object passed as the url.
        NBSWebViewClient items =  new NBSWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (view.getTag() == url) {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (view.getTag() == url) {
                    super.onPageFinished(view, url);
                }
            }
        };
        if (!(webView instanceof WebView)) {
            webView.setWebViewClient(items);
        } else {
            NBSWebLoadInstrument.setWebViewClient((WebView) webView, (NBSWebViewClient) items);
        }
        // Lets the list adapter get this holder back from a recycled view.
        convertView.setTag(this);
        return convertView;
    }
    
    @Override
    public void setItemValue(final Context context, final Message msg, boolean fromMe, Object... param) {
        // msg.seq is read as epoch milliseconds.
        time.setText(format.format(new Date(msg.seq)));
        
		try
		{
			TextContent content = (TextContent) msg.content;
			// The text must be a JSON object with content, detailURL, customizedData (itself a
			// JSON string) and detailAuth; a missing key or a non-TextContent body throws into the
			// catch below.
			JSONObject obj = NBSJSONObjectInstrumentation.init(content.getText());

			String con = obj.getString("content");

			// Identity check: a rebind with the same Message instance keeps the loaded page, while
			// a different instance always reloads.
			if(webView.getTag() != msg) {
				webView .setTag(msg);
				webView.loadDataWithBaseURL("", con, "text/html", "utf-8", "");
			}

			String detailURL = obj.getString("detailURL");
			final JSONObject customizedData = NBSJSONObjectInstrumentation.init(obj.getString("customizedData"));
			// Example: detailURL "page?id=5" with comment_enabled 1 gives
			// "page?id=5&comment_enable=1"; the '&' assumes detailURL already has a query string.
			final String url = detailURL+"&comment_enable="+customizedData.getInt("comment_enabled");
			final int detailAuth = obj.getInt("detailAuth");
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSActionInstrumentation.onClickEventEnter(v, this);
					// An absent is_browser means 0, so the in-app screen is used; an absent
					// is_auth means 1.
					boolean isBrowser = customizedData.optInt("is_browser",0)==1;
					boolean isAuth = customizedData.optInt("is_auth", 1)==1;
					if (isBrowser)
					{
						UserInfo user = MyApplication.getInstance().getUserInfo();
						// Without a logged-in user nothing opens; the exit call before return
						// keeps the instrumentation enter and exit paired.
						if (user == null)
						{
							LogUtil.w(TAG, "onItemClick->load by outside browser error, user is null!");
							NBSActionInstrumentation.onClickEventExit();
							return;
						} 
						
						// detailAuth is cut to a byte before the zero test, so 256 counts as 0
						// while 1 does not.
						String requestUrl = Constants.getAppPageUrl(url, user.userAccount, user.loginSessionID, (byte)detailAuth == 0,
								msg.to.userID, isAuth);
						LogUtil.i(TAG, "onItemClick->load by outside browser, app url:%s", requestUrl);
						
						Uri uri = Uri.parse(requestUrl);
						context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
					else 
					{
						IntentUtil.showAppMsgDetailUI(context, null, (byte)APITextDetailType.URLType.getValue(), url, (byte)detailAuth, 0, "", "", msg.to.userID, isAuth);
					}
					NBSActionInstrumentation.onClickEventExit();
				}
			});
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Clears the listener so a recycled view keeps no click from a previous message.
			convertView.setOnClickListener(null);
		}
    }
    

    @Override
    public void setItemListener(Message msg, MsgEventListener listener) {
    }
}
