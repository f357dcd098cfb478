/*
 * Carries the data for one card in the swipe deck: a title, a body, an optional core flag, an
 * image and a height, plus a listener for when the card is dismissed. Every field except the
 * listener is fixed at construction. CardContainer calls the listener's onLike or onDislike when
 * the card is swiped away. SimpleCardStackAdapter builds the card's view from the getters.
 */
package com.EvmeVan.ui.flashcard.swipecards.model;

import android.graphics.drawable.Drawable;

/** One flashcard of the deck: the concept's title on the front, the HTML body on the back. */
public class CardModel {

    public interface OnCardDimissedListener {
        void onLike();
        void onDislike();
    }

    private final String title;
    private final String body;
    /**
     * Kept as a Boolean so a caller may pass null.
     */
    private final Boolean isCore;
    private final Drawable cardImage;
    /**
     * Used by the adapter as the card view's minimum height, in pixels.
     */
    private final int allotedHeight;
    private OnCardDimissedListener onCardDimissedListener;

    public CardModel(String title, String body, Boolean isCore, Drawable cardImage, int allotedHeight) {
        this.title = title;
        this.body = body;
        this.isCore = isCore;
        this.cardImage = cardImage;
        this.allotedHeight = allotedHeight;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public boolean isCore() {
        // A null isCore counts as false.
        return Boolean.TRUE.equals(isCore);
    }

    public Drawable getCardImage() {
        return cardImage;
    }

    public int getAllotedHeight() {
        return allotedHeight;
    }

    public void setOnCardDimissedListener(OnCardDimissedListener listener) {
        onCardDimissedListener = listener;
    }

    public OnCardDimissedListener getOnCardDimissedListener() {
        return onCardDimissedListener;
    }
}
