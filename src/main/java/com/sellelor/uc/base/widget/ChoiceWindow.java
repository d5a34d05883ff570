/*
 * Builds a full-screen popup that lists string choices, marks one as selected and flags entries
 * whose count is positive. The constructor stores the caller's data and immediately inflates the
 * panel, so that data must be ready before construction. Rows come from the inner adapter, which
 * reads the shared items, counts and selected index fields. Row taps go straight to the caller's
 * item listener, while a tap anywhere else on the panel closes it. showPopupWindow toggles
 * visibility against the given anchor view.
 */
package com.sellelor.uc.base.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.DimenUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class ChoiceWindow implements View.OnClickListener {
    private static final String TAG = ChoiceWindow.class.getSimpleName();

    private Activity instance;

    private Context context;
    /** 界面布局 */
    private PopupWindow popupPanel;
    private LayoutInflater inflater;

    private View stub;
    private AdapterView.OnItemClickListener listener;
    private String[] items;
    /**
     * -1 matches no row position, so no check mark appears unless the caller passes a valid index.
     */
    private int seletedIndex = -1;
    /**
     * Matched to items by position; it may be null or shorter than items, and rows without an
     * entry show no notice mark.
     */
    private int[] counts;

    /** 状态栏高度 */
    private int statusBarHeight;

    public ChoiceWindow(Activity context, View stub, int statusBarHeight, int selectedIndex, String[] items, int[] counts,
            AdapterView.OnItemClickListener listener) {
        this.instance = context;
        this.inflater = LayoutInflater.from(instance);
        this.stub = stub;
        this.statusBarHeight = statusBarHeight;
        this.listener = listener;
        this.seletedIndex = selectedIndex;
        this.counts = counts;
        this.items = items;
        init();
    }

    private void init() {
        initPopupWindow();
    }

    private void initPopupWindow() {
        View panelView = inflater.inflate(R.layout.choice_layout, null);

        panelView.setDrawingCacheEnabled(false);

        // Match-parent in both directions makes the panel cover the screen, which is why a click
        // on the panel itself acts as an outside tap.
        this.popupPanel = new PopupWindow(panelView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.popupPanel.setFocusable(true);
        // just except for click screen,then to dismiss the popupwindow
        this.popupPanel.setOutsideTouchable(true);
        // PopupWindow needs a non-null background to react to outside touches and the back key on
        // older platform versions; an empty bitmap drawable meets this without drawing anything.
        this.popupPanel.setBackgroundDrawable(new BitmapDrawable());
        this.popupPanel.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

            }
        });

        // Clicks that reach the panel root, meaning those the list does not consume, route to
        // onClick and close the window.
        panelView.setOnClickListener(this);

        ListView list = (ListView) panelView.findViewById(R.id.choice_list);
        ChoiceAdapter adapter = new ChoiceAdapter();
        list.setAdapter(adapter);
        // Item taps are handed straight to the caller; nothing here dismisses the window or
        // updates seletedIndex, so the caller decides both.
        list.setOnItemClickListener(listener);

        /** 状态栏区域 */
        RelativeLayout statusBarArea = (RelativeLayout) panelView.findViewById(R.id.status_bar_area);
        // The cast to LinearLayout params requires the spacer's parent to be a LinearLayout; the
        // spacer gets exactly statusBarHeight pixels of height.
        LinearLayout.LayoutParams statusBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
        statusBarArea.setLayoutParams(statusBarParams);

        // The list's parent must also be a LinearLayout. Height is 70 per item before conversion,
        // so 4 items pass 280 to dp2px. items is dereferenced here, so it must be non-null at
        // construction even though the adapter tolerates null.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();
        int height = DimenUtil.dp2px(items.length * 70);
        params.height = height;
        list.setLayoutParams(params);
    }

    public void showPopupWindow(boolean isShow) {
        // showing again while already visible dismisses the window
        if (isShow && ((popupPanel == null) || !popupPanel.isShowing())) {
            // NO_GRAVITY with offset 0,0 places the full-screen panel at the window's top-left;
            // stub only supplies the window to attach to.
            popupPanel.showAtLocation(stub, Gravity.NO_GRAVITY, 0, 0);
        } else {
            popupPanel.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        popupPanel.dismiss();
        NBSActionInstrumentation.onClickEventExit();
    }

    class ChoiceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items != null ? items.length : 0;
        }

        @Override
        public Object getItem(int position) {
            // A position past the end returns null instead of throwing.
            return (items != null && items.length > position) ? items[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChoiceHolder holder = null;

            // Row recycling: a new row stores its child views in a holder tag, and a recycled row
            // reuses that tag instead of looking the views up again.
            if (convertView == null) {
                holder = new ChoiceHolder();

                convertView = inflater.inflate(R.layout.choice_item, null);
                holder.txt = (TextView) convertView.findViewById(R.id.name_tv);
                holder.selectedTag = (ImageView) convertView.findViewById(R.id.selected_img);
                holder.noticeImg = (ImageView) convertView.findViewById(R.id.notice_img);
                convertView.setTag(holder);
            } else {
                holder = (ChoiceHolder) convertView.getTag();
            }

            holder.txt.setText((String) getItem(position));
            // Each branch sets visibility explicitly because a recycled row may still carry the
            // state of an earlier position; INVISIBLE keeps the icon's space so the text stays
            // aligned.
            if (position == seletedIndex) {// 是否被选中
                holder.selectedTag.setVisibility(View.VISIBLE);
            } else {
                holder.selectedTag.setVisibility(View.INVISIBLE);
            }
            // Example: counts {0, 3} shows the mark only on row 1; with null counts, or a row
            // beyond counts.length, the mark stays hidden.
            if (counts != null && counts.length > position && counts[position] > 0) {// 是否显示未读消息标识
                holder.noticeImg.setVisibility(View.VISIBLE);
            } else {
                holder.noticeImg.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

    }

    class ChoiceHolder {
        public TextView txt;
        public ImageView selectedTag;
        public ImageView noticeImg;
    }

}
