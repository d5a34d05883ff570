// Stands in for DragListView of the SlideAndDragListView library (com.yydcdut.sdlv): a ListView
// whose rows can be long-pressed and dragged to a new place in its data list.
package com.yydcdut.sdlv;

import android.content.ClipData;
import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

public class DragListView<T> extends ListView implements View.OnDragListener {

    public interface OnDragListener {
        void onDragViewStart(int position);

        void onDragViewStart();

        void onDragViewMoving(int position, int y);

        void onDragViewDown(int position, int y);

        void onDragViewEnd(int position, int y);

        /**
         * @return whether the row at this list position can be dragged
         */
        boolean isSupportDrag(int position);

        /**
         * @return whether the dragged row at fromPos may move to toPos (list positions)
         */
        boolean canDragTo(int fromPos, int toPos, int y);
    }

    private OnDragListener onDragListener;
    private List<T> dataList;
    private int dragPosition = INVALID_POSITION;

    public DragListView(Context context) {
        this(context, null);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnDragListener(this);
    }

    /**
     * Enables dragging rows; the rows of dataList (the adapter's data) are reordered as a row is
     * dragged over others.
     */
    public void setOnDragListener(OnDragListener listener, List<T> dataList) {
        this.onDragListener = listener;
        this.dataList = dataList;
    }

    /**
     * Starts dragging the row at this list position.
     */
    protected boolean startDrag(int position) {
        if (onDragListener == null || dataList == null) {
            return false;
        }
        if (!onDragListener.isSupportDrag(position)) {
            return false;
        }
        int dataPosition = position - getHeaderViewsCount();
        if (dataPosition < 0 || dataPosition >= dataList.size()) {
            return false;
        }
        View itemView = getChildAt(position - getFirstVisiblePosition());
        if (itemView == null) {
            return false;
        }
        dragPosition = position;
        ClipData clipData = ClipData.newPlainText("position", String.valueOf(position));
        itemView.startDrag(clipData, new View.DragShadowBuilder(itemView), null, 0);
        onDragListener.onDragViewStart(position);
        onDragListener.onDragViewStart();
        return true;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        if (dragPosition == INVALID_POSITION) {
            return false;
        }
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                return true;
            case DragEvent.ACTION_DRAG_LOCATION: {
                int y = (int) event.getY();
                int position = pointToPosition((int) event.getX(), y);
                if (position != AdapterView.INVALID_POSITION && position != dragPosition
                        && onDragListener.canDragTo(dragPosition, position, y)) {
                    moveTo(position);
                }
                if (y < getHeight() / 8) {
                    smoothScrollBy(-20, 5);
                } else if (y > getHeight() * 7 / 8) {
                    smoothScrollBy(20, 5);
                }
                onDragListener.onDragViewMoving(dragPosition, y);
                return true;
            }
            case DragEvent.ACTION_DROP:
                onDragListener.onDragViewDown(dragPosition, (int) event.getY());
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                onDragListener.onDragViewEnd(dragPosition, (int) event.getY());
                dragPosition = INVALID_POSITION;
                notifyAdapter();
                return true;
            default:
                return true;
        }
    }

    private void moveTo(int position) {
        int from = dragPosition - getHeaderViewsCount();
        int to = position - getHeaderViewsCount();
        if (from < 0 || to < 0 || from >= dataList.size() || to >= dataList.size()) {
            return;
        }
        T item = dataList.remove(from);
        dataList.add(to, item);
        dragPosition = position;
        notifyAdapter();
    }

    private void notifyAdapter() {
        ListAdapter adapter = getAdapter();
        while (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }
}
