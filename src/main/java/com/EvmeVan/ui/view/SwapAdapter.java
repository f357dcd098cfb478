package com.EvmeVan.ui.view;

import android.widget.BaseAdapter;

/** The adapter of a DynamicListView: rows with stable ids that can trade places by drag. */
public abstract class SwapAdapter extends BaseAdapter {

    /** Trades the rows at the two positions. */
    public abstract void swapElements(int indexOne, int indexTwo);

    /** How many rows, from the top, can be dragged and swapped. */
    public abstract int getSwapElemeneCount();

    /** A drag started at the position. */
    public abstract void onDrag(int position);

    /** The dragged row was dropped at the position. */
    public abstract void onDrop(int newPosition);

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
