package com.EvmeVan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list whose rows can be reordered: a long press picks a row up, moving the finger swaps it
 * with the rows it passes (only among the adapter's swappable rows), and lifting drops it.
 */
public class DynamicListView extends ListView {

    private int draggedPosition = INVALID_POSITION;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return startDrag(position);
            }
        });
    }

    private SwapAdapter swapAdapter() {
        return (SwapAdapter) getAdapter();
    }

    /** Picks up the row; rows below the swappable ones can't be dragged. */
    public boolean startDrag(int position) {
        if (position < 0 || position >= swapAdapter().getSwapElemeneCount()) {
            return false;
        }
        draggedPosition = position;
        swapAdapter().onDrag(position);
        return true;
    }

    /** Moves the picked-up row to the position, one swap per row passed. */
    public void dragTo(int position) {
        if (draggedPosition == INVALID_POSITION || position == INVALID_POSITION) {
            return;
        }
        int target = Math.max(0, Math.min(position, swapAdapter().getSwapElemeneCount() - 1));
        while (draggedPosition != target) {
            int next = draggedPosition + (target > draggedPosition ? 1 : -1);
            swapAdapter().swapElements(draggedPosition, next);
            draggedPosition = next;
        }
        swapAdapter().notifyDataSetChanged();
    }

    /** Drops the row where it is. */
    public void drop() {
        if (draggedPosition != INVALID_POSITION) {
            int position = draggedPosition;
            draggedPosition = INVALID_POSITION;
            swapAdapter().onDrop(position);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (draggedPosition != INVALID_POSITION) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    dragTo(pointToPosition((int) event.getX(), (int) event.getY()));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    drop();
                    return true;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
