/*
 * Shows a full-screen popup panel over an Activity that hosts a web page, with a grid of menu
 * entries that each act on one string, shareContent: it is sent as a chat message, opened as a
 * URL, reloaded or loaded in the page, or handed to the system share chooser. A constructor stores
 * its inputs and builds the PopupWindow once, and showPopupWindow then toggles the panel over the
 * stub view. A grid tap goes through MenuAdapter, which reads the items list, to onClickMenuItem,
 * which dispatches on the tapped item's type, while onClick serves the close area. The refresh
 * path casts the Activity to WebViewUi, so that host type is required for refresh.
 */
package com.sellelor.uc.base.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.common.WebViewUi;
import com.sellelor.uc.biz.msgmgr.ForwardMsgHelper;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.TextContentType;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class ShareWindow implements View.OnClickListener {

    private static final String TAG = ShareWindow.class.getSimpleName();
    private GridView grid;
    private PopupWindow popupPanel;

    private boolean[] itemShow;
    private View stub;

    private LayoutInflater inflater;
    private Activity instance;
    private int statusBarHeight;
    private String shareContent;
    private List<WebViewUi.MenuItem> items;
    private MenuAdapter adapter;

    /**
     * Leaves items null, so the grid shows zero entries; itemShow is only stored.
     */
    public ShareWindow(Activity instance, View stub,
            int statusBarHeight, String shareContent, boolean[] itemShow) {
        this.instance = instance;
        inflater = LayoutInflater.from(instance);
        this.stub = stub;
        this.statusBarHeight = statusBarHeight;
        this.shareContent = shareContent;
        this.itemShow = itemShow;
        init();
    }
    
    /**
     * Copies only entries whose enable flag is set, keeping their order, so disabled entries never
     * reach the adapter and later changes to the caller's list are not seen. A null list throws
     * NullPointerException in the loop. For example, three items with enable set to true, false
     * and true give a two-cell grid.
     */
    public ShareWindow(Activity instance, View stub,
            int statusBarHeight, String shareContent, List<WebViewUi.MenuItem> items) {
        this.instance = instance;
        inflater = LayoutInflater.from(instance);
        this.stub = stub;
        this.statusBarHeight = statusBarHeight;
        this.shareContent = shareContent;
        this.items = new ArrayList<WebViewUi.MenuItem>();
        for(WebViewUi.MenuItem item : items){
        	if(item.enable){
        		this.items.add(item);
        	}
        }
        init();
    }

    private void init() {
        initPopupWindow();
    }

    private void initPopupWindow() {
        View panelView = inflater.inflate(R.layout.share_layout, null);
        panelView.setDrawingCacheEnabled(false);

        // The panel fills the screen. Because it is focusable, touchable outside and has a
        // background drawable, PopupWindow dismisses it on the back key or on an outside tap.
        popupPanel = new PopupWindow(panelView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupPanel.setFocusable(true);
        popupPanel.setOutsideTouchable(true);
        popupPanel.setBackgroundDrawable(new BitmapDrawable());
        popupPanel.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });
        // Only the close area is wired to onClick here; grid cells go through the item listener
        // set below.
        View closeBtn = panelView.findViewById(R.id.close_btn_area);
        closeBtn.setOnClickListener(this);

        RelativeLayout statusBarArea = (RelativeLayout) panelView.findViewById(R.id.status_bar_area);
        // Sizes the top strip to the passed status bar height so the panel content starts below
        // it. LinearLayout params assume the strip's parent is a LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
        statusBarArea.setLayoutParams(params);
        
        grid = (GridView) panelView.findViewById(R.id.gridview);
        adapter = new MenuAdapter();
        grid.setAdapter(adapter);
        // position indexes the filtered items list, and getItem returns the matching MenuItem,
        // whose type picks the action.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The enter and exit calls bracket the handler for the instrumentation library, so
            	// new handler code belongs between them.
            	NBSActionInstrumentation.onItemClickEnter(view, position, this);
            	WebViewUi.MenuItem item = (WebViewUi.MenuItem) adapter.getItem(position);
            	onClickMenuItem(item.type);
            	NBSActionInstrumentation.onItemClickExit();
            }
        });
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.close_btn_area) {
            popupPanel.dismiss();
        } else if (id == R.id.share_contacter) {
            TextContent msgContent = new TextContent((byte) TextContentType.PlainText.getValue(), shareContent);
            ForwardMsgHelper.sendForwardMsg(instance, msgContent);
            popupPanel.dismiss();
        } else if (id == R.id.open_browser) {
            Uri uri = Uri.parse(shareContent);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            instance.startActivity(it);
            popupPanel.dismiss();
        } else if (id == R.id.refresh) {
            popupPanel.dismiss();
            // Reloads when the WebView already shows shareContent and otherwise navigates to it.
            // instance must be a WebViewUi, or the cast throws ClassCastException.
            if(shareContent.equals(((WebViewUi) instance).getBridgeWebView().getUrl())){
            	((WebViewUi) instance).getBridgeWebView().reload();
            }else{
            	((WebViewUi) instance).getBridgeWebView().loadUrl(shareContent);
            }
        } else if (id == R.id.share) {
        	// Sends shareContent as plain text through the system chooser, using the same string
        	// resource for the subject and the chooser title. The panel stays open on this path.
        	Intent intent = new Intent(Intent.ACTION_SEND);  
        	intent.setType("text/plain");  
        	intent.putExtra(Intent.EXTRA_SUBJECT, instance.getText(R.string.more_shre_msg));  
        	intent.putExtra(Intent.EXTRA_TEXT, shareContent);  

        	instance.startActivity(Intent.createChooser(intent, instance.getText(R.string.more_shre_msg)));
        }
        NBSActionInstrumentation.onClickEventExit();
    }
    
    class MenuHolder {
        public TextView txt;
        public ImageView icon;
    }
    
    class MenuAdapter extends BaseAdapter{
    	
    	@Override
        public int getCount() {
            // Zero when built through the boolean-array constructor, since items is never set
            // there.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null past the end of the list; the grid only asks for positions below
            // getCount.
            return (items != null && items.size() > position) ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	MenuHolder holder = null;
        	// Holder pattern: a fresh row inflates menu_item once and caches its two views in the
        	// tag, and a recycled row reuses them, so only the text and the icon are bound again.
        	if (convertView == null) {
                holder = new MenuHolder();
                convertView = inflater.inflate(R.layout.menu_item, null);
                holder.txt = (TextView) convertView.findViewById(R.id.txt);
                holder.icon = (ImageView) convertView.findViewById(R.id.img);
                convertView.setTag(holder);
            } else {
                holder = (MenuHolder) convertView.getTag();
            }

            WebViewUi.MenuItem item = (WebViewUi.MenuItem) getItem(position);
            holder.txt.setText(instance.getText(item.txtResId));
            holder.icon.setImageResource(item.iconResId);
            return convertView;
        }
    }
    
    /**
     * Action codes 0 to 4. onClickMenuItem has a branch for each one except SHAREMOMENT, which
     * reaches the default case and does nothing.
     */
    public enum MenuItemType {
    	SHARECONTACTER(0), // 分享给我的朋友
        SHAREMOMENT(1), //分享到朋友圈
    	OPENBROWSER(2), // 用浏览器打开
    	REFRESH(3), //  刷新
    	MORESHARE(4); // 更多分享

        private final int intVal;

        private MenuItemType(int value) {
            intVal = value;
        }

        public int getValue() {
            return intVal;
        }

        /**
         * Maps an int back to its constant, so 3 gives REFRESH; any value outside 0 to 4 gives
         * null.
         */
        public static MenuItemType buildType(int value) {
            MenuItemType type = null;
            switch (value) {
            	case 0:
            		type = SHARECONTACTER;
            		break;
            	case 1:
            		type = SHAREMOMENT;
            		break;
            	case 2:
            		type = OPENBROWSER;
					break;
				case 3:
					type = REFRESH;
					break;
                case 4:
                    type = MORESHARE;
					break;
                default:
					break;
            }
            return type;
        }
    };
    
    /**
     * Dispatches by type, following the same branches as onClick. A null type makes the switch
     * throw NullPointerException.
     */
    private void onClickMenuItem(MenuItemType type){
    	switch(type){
			case SHARECONTACTER: {
				TextContent msgContent = new TextContent((byte) TextContentType.PlainText.getValue(), shareContent);
				ForwardMsgHelper.sendForwardMsg(instance, msgContent);
				popupPanel.dismiss();
			} break;
			case OPENBROWSER: {
				Uri uri = Uri.parse(shareContent);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				instance.startActivity(it);
				popupPanel.dismiss();
			} break;
			case REFRESH: {
				// Reload or loadUrl is chosen by comparing shareContent with the WebView's current
				// URL: equal strings reload the page, and any other string, such as a different
				// page address, is loaded.
				popupPanel.dismiss();
				if (shareContent.equals(((WebViewUi) instance).getBridgeWebView().getUrl())) {
					((WebViewUi) instance).getBridgeWebView().reload();
				} else {
					((WebViewUi) instance).getBridgeWebView().loadUrl(shareContent);
				}
			} break;
			case MORESHARE: {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, instance.getText(R.string.more_shre_msg));
				intent.putExtra(Intent.EXTRA_TEXT, shareContent);
				instance.startActivity(Intent.createChooser(intent, instance.getText(R.string.more_shre_msg)));
			} break;
			default:
				break;
    	}
    }

    /**
     * Toggles the panel. If isHidden is true or the panel is already showing, it is dismissed;
     * otherwise it is shown in the stub's window with no gravity and zero offsets, which puts it
     * at the top-left, and with MATCH_PARENT size it covers the window.
     */
    public void showPopupWindow(boolean isHidden) {
        if (isHidden || popupPanel != null && popupPanel.isShowing()) {
            popupPanel.dismiss();
        } else {
            popupPanel.showAtLocation(stub, Gravity.NO_GRAVITY, 0, 0);
        }
    }
}
