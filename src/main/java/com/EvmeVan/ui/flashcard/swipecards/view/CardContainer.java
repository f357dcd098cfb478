/*
 * Shows only one child view at a time. showTop builds the card at index top from the adapter; top
 * moves forward only through dismissTop or is set directly by setSelection. onInterceptTouchEvent
 * watches horizontal motion and takes over the gesture once it passes the touch slop. onTouchEvent
 * then drags and tilts the card and decides on release whether to dismiss it. Any adapter change
 * redraws the current top card through the registered observer.
 */
package com.EvmeVan.ui.flashcard.swipecards.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.EvmeVan.ui.flashcard.swipecards.model.CardModel;

/**
 * A deck of cards shown in the adapter's order, the first on top. Dragging the top card past a
 * third of the width and letting go dismisses it: to the right calls its model's onLike, to
 * the left onDislike. A shorter drag puts it back; a tap goes to the card (it flips).
 */
public class CardContainer extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Adapter position of the card on top. It may equal the count once every card has been
     * dismissed, and then nothing is shown.
     */
    private int top;
    private View topCard;
    /**
     * X of the last ACTION_DOWN, shared by both touch handlers, so the drag distance is measured
     * from where the finger landed.
     */
    private float downX;
    /**
     * Set once the finger moves sideways beyond touchSlop. While set, the gesture is taken from
     * the card, so a drag is not also a tap.
     */
    private boolean dragging;
    private final int touchSlop;

    /**
     * Shows the card at top again after any data change, such as a card appended through
     * SimpleCardStackAdapter.add.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showTop();
        }
    };

    public CardContainer(Context context) {
        this(context, null);
    }

    public CardContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        // A new adapter always starts from its first card. The adapter is used without a null
        // check on the next line, so it has to be non-null.
        top = 0;
        adapter.registerDataSetObserver(observer);
        showTop();
    }

    /** Position of the card on top. */
    public int getTopPosition() {
        return top;
    }

    private void showTop() {
        // The old card view is dropped and a new one is requested with no convertView. With
        // SimpleCardStackAdapter, the redrawn card therefore comes back on its front side.
        removeAllViewsInLayout();
        topCard = null;
        // Past the last card nothing is added and topCard stays null, which makes dismissTop and
        // onTouchEvent do nothing.
        if (adapter != null && top < adapter.getCount()) {
            topCard = adapter.getView(top, null, this);
            addViewInLayout(topCard, 0, generateDefaultLayoutParams(), true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Each child fills the area inside the padding exactly. For example, a 400 px wide
            // container with 16 px padding on each side measures its card at 368 px.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int t, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
    }

    /** Takes the top card off the deck, reporting like (to the right) or dislike. */
    public void dismissTop(boolean like) {
        // There is nothing to dismiss once the deck is past its end.
        if (topCard == null) {
            return;
        }
        // The item is read before top moves, so the listener that runs belongs to the dismissed
        // card, and by then the next card is already showing.
        Object item = adapter.getItem(top);
        top++;
        showTop();
        if (item instanceof CardModel && ((CardModel) item).getOnCardDimissedListener() != null) {
            if (like) {
                ((CardModel) item).getOnCardDimissedListener().onLike();
            } else {
                ((CardModel) item).getOnCardDimissedListener().onDislike();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Each gesture starts with dragging false. The return value becomes true only after a move
        // wider than touchSlop, and the rest of the gesture then goes to onTouchEvent.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a card, returning false lets the touch go elsewhere.
        if (topCard == null) {
            return false;
        }
        // dx is measured from downX, which was set when the gesture began.
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child consumed the down event, so the start point is recorded
                // here as well.
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                topCard.setTranslationX(dx);
                // The tilt grows with the drag: a full-width drag tilts the card 15 degrees, so
                // 100 px on a 300 px wide deck gives 5 degrees. Math.max keeps the divisor at
                // least 1 before layout gives a width.
                topCard.setRotation(dx / Math.max(1, getWidth()) * 15);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The card snaps back before the decision. If it is dismissed, showTop replaces it
                // anyway.
                dragging = false;
                topCard.setTranslationX(0);
                topCard.setRotation(0);
                // The threshold is a third of the width. On a 300 px deck, releasing at dx 120
                // dismisses the card as a like, while releasing at dx -90 keeps it. ACTION_CANCEL
                // shares this branch, so a cancel can dismiss too.
                if (Math.abs(dx) > getWidth() / 3f) {
                    dismissTop(dx > 0);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public View getSelectedView() {
        return topCard;
    }

    @Override
    public void setSelection(int position) {
        // The position is not range-checked. A position at or past the count shows no card.
        top = position;
        showTop();
    }
}
