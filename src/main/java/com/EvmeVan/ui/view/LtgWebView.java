package com.EvmeVan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The question page's WebView. */
public class LtgWebView extends WebView {

    public LtgWebView(Context context) {
        super(context);
    }

    public LtgWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Redraws the page after the pager moved it, which can leave it blank. */
    public void applyAfterMoveFix() {
        invalidate();
    }
}
