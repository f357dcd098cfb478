/*
 * Keeps the deck's CardModel list in insertion order and builds each card's view in code: a
 * FrameLayout stacking a front column (image, title, optional core badge) over a WebView holding
 * the body. Adding a card notifies observers, so a CardContainer using this adapter redraws its
 * top card. A new view is built on every getView call and convertView is never reused, so flip
 * state lives only in the current view.
 */
package com.EvmeVan.ui.flashcard.swipecards.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.ui.flashcard.swipecards.model.CardModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards of the deck in order. A card shows its title (and a "core" badge) on the front; a
 * tap turns it to the body and back, and each turn is reported to the OnFlipCard listener.
 */
public class SimpleCardStackAdapter extends BaseAdapter {

    public interface OnFlipCard {
        void onFlip();
    }

    private final Context context;
    private final List<CardModel> cards = new ArrayList<>();
    private OnFlipCard onFlipCard;

    public SimpleCardStackAdapter(Context context) {
        this.context = context;
    }

    public void add(CardModel card) {
        cards.add(card);
        // Notifies registered observers, such as CardContainer's, which then redraws its current
        // top card.
        notifyDataSetChanged();
    }

    public void setOnFlipCard(OnFlipCard onFlipCard) {
        this.onFlipCard = onFlipCard;
    }

    public CardModel getCardModel(int position) {
        return cards.get(position);
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids stay stable only while cards are appended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardModel card = cards.get(position);
        // 16 dp converted to pixels by dp(), which gives 32 px on a screen of density 2.
        int padding = dp(16);

        final LinearLayout front = new LinearLayout(context);
        front.setOrientation(LinearLayout.VERTICAL);
        front.setGravity(Gravity.CENTER);
        front.setPadding(padding, padding, padding, padding);
        ImageView image = new ImageView(context);
        image.setImageDrawable(card.getCardImage());
        // The image area is fixed at 120 by 80 dp, whatever the drawable's size.
        front.addView(image, new LinearLayout.LayoutParams(dp(120), dp(80)));
        TextView title = new TextView(context);
        title.setText(card.getTitle());
        title.setTextSize(24);
        title.setTextColor(context.getResources().getColor(R.color.dark));
        title.setGravity(Gravity.CENTER);
        front.addView(title);
        if (card.isCore()) {
            TextView core = new TextView(context);
            core.setText(R.string.core_concept);
            core.setTextColor(Color.WHITE);
            core.setBackgroundColor(context.getResources().getColor(R.color.highlight2));
            // The badge padding is half the card padding sideways and a quarter vertically: 8 dp
            // and 4 dp.
            core.setPadding(padding / 2, padding / 4, padding / 2, padding / 4);
            front.addView(core);
        }

        final WebView back = new WebView(context);
        back.loadDataWithBaseURL("file:///android_asset/", "<html><body>" + card.getBody() + "</body></html>",
                "text/html", "utf-8", null);
        // The back starts hidden, so every new card view shows its front.
        back.setVisibility(View.GONE);

        final FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(Color.WHITE);
        view.addView(front, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.addView(back, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The minimum height, in pixels, comes from the card's alloted height.
        view.setMinimumHeight(card.getAllotedHeight());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back's current visibility sets the direction, so taps alternate between the
                // two sides. The listener hears about every flip in either direction.
                boolean showBack = back.getVisibility() != View.VISIBLE;
                back.setVisibility(showBack ? View.VISIBLE : View.GONE);
                front.setVisibility(showBack ? View.GONE : View.VISIBLE);
                if (onFlipCard != null) {
                    onFlipCard.onFlip();
                }
            }
        });
        return view;
    }

    private int dp(int value) {
        // Multiplies by the screen density and rounds to the nearest pixel.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
