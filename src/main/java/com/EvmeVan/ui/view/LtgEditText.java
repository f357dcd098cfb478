/*
 * An EditText that tells a listener when Back is released while the soft keyboard is up, giving it
 * the current text. onKeyPreIme sees the key before the keyboard closes, and the event still goes
 * on to the default handling.
 */
package com.EvmeVan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/** An EditText that reports Back pressed while the keyboard is up. */
public class LtgEditText extends EditText {

    public interface EditTextImeBackListener {
        void onImeBack(LtgEditText ctrl, String text);
    }

    private EditTextImeBackListener imeBackListener;

    public LtgEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        imeBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key's release counts, so each press calls the listener once, and only when a
        // listener is set.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
            imeBackListener.onImeBack(this, getText().toString());
        }
        // The default handling still runs, so the keyboard closes as usual.
        return super.onKeyPreIme(keyCode, event);
    }
}
