/*
 * Shows a full-screen image whose drawable id comes from the "res_id" intent extra, and closes
 * itself with a fade-out as soon as the screen is touched.
 */
package com.EvmeVan.ui.flashcard;

import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;

public class FlashcradOverlayActivity extends LtgActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flashcards_overlay);

        int res_id = getIntent().getIntExtra("res_id", 0);
        ImageView imv = (ImageView) findViewById(R.id.imageViewOverlay);
        imv.setImageResource(res_id);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch event, even the first down, closes the overlay; the event is still
        // dispatched to the views afterwards.
        finish();
        overridePendingTransition(0, R.anim.overlay_abc_fade_out);
        return super.dispatchTouchEvent(ev);
    }
}
