package com.EvmeVan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A large number that sits on its baseline, without the font's top and bottom padding. */
public class BaselineTextView extends TextView {

    public BaselineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIncludeFontPadding(false);
    }
}
