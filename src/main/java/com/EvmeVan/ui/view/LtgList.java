/*
 * A ScrollView holding one vertical layout of header and content pairs, with at most one content
 * shown at a time. addItem adds the pair at the end with the content hidden and makes its header
 * call select with the pair's index. select closes the open item and then opens the chosen one,
 * telling every listener before and after each change. Removing items is not supported, so the
 * stored indices stay valid.
 */
package com.EvmeVan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling list of headers, each with content below it; tapping a header opens its content
 * and closes the open one. Contents stay in the layout while closed (GONE).
 */
public class LtgList extends ScrollView {

    public interface OnItemSelected {
        void startExpanded(int index);
        void endExpanded(int index);
        void startCollapse(int index);
        void endCollapse(int index);
    }

    /**
     * ScrollView allows a single child, so all headers and contents go into this one layout.
     */
    private final LinearLayout items;
    private final List<View> headers = new ArrayList<>();
    private final List<View> contents = new ArrayList<>();
    private final List<OnItemSelected> listeners = new ArrayList<>();
    /**
     * Index of the open item, or -1 when none is open.
     */
    private int expanded = -1;

    public LtgList(Context context, AttributeSet attrs) {
        super(context, attrs);
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        addView(items, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addItem(View header, View content) {
        // The index is fixed when added: the first pair is 0, the next 1, and so on.
        final int index = headers.size();
        headers.add(header);
        contents.add(content);
        content.setVisibility(View.GONE);
        items.addView(header);
        items.addView(content);
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(index);
            }
        });
    }

    public View getItemHeader(int index) {
        return headers.get(index);
    }

    public void addOnItemSelectedListener(OnItemSelected listener) {
        listeners.add(listener);
    }

    public void setPaddingBottom(int px) {
        // Padding goes on the inner layout, so the space appears below the last item inside the
        // scroll.
        items.setPadding(items.getPaddingLeft(), items.getPaddingTop(), items.getPaddingRight(), px);
    }

    /** Opens the item (closing the open one); tapping the open item closes it. */
    public void select(int index) {
        // With item 1 open, select(3) sends startCollapse(1), endCollapse(1), startExpanded(3),
        // endExpanded(3); select(1) instead only closes item 1 and leaves none open.
        int previous = expanded;
        if (previous >= 0) {
            for (OnItemSelected listener : listeners) listener.startCollapse(previous);
            contents.get(previous).setVisibility(View.GONE);
            expanded = -1;
            for (OnItemSelected listener : listeners) listener.endCollapse(previous);
        }
        if (previous != index) {
            for (OnItemSelected listener : listeners) listener.startExpanded(index);
            contents.get(index).setVisibility(View.VISIBLE);
            expanded = index;
            for (OnItemSelected listener : listeners) listener.endExpanded(index);
        }
    }
}
