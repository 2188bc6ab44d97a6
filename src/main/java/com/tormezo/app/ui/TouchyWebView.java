/*
 * WebView that, on each touch event it receives, asks its parents not to intercept, so enclosing
 * scrolling containers leave the gesture to it.
 */
package com.tormezo.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchyWebView extends WebView {

    public TouchyWebView(Context context) {
        super(context);
    }

    public TouchyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Repeated for each event because parent groups reset this request when a new gesture
        // starts.
        requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }

}
