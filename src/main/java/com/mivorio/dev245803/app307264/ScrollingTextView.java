/*
 * A TextView that always reports itself as focused, so behavior keyed to isFocused(), such as
 * marquee scrolling, keeps running while another view holds focus.
 */
package com.mivorio.dev245803.app307264;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressWarnings("unused")
public class ScrollingTextView extends TextView {

    public ScrollingTextView( Context context, AttributeSet attributeSet, int defStyle ) {
        super( context, attributeSet, defStyle );
    }

    public ScrollingTextView( Context context, AttributeSet attributeSet ) {
        super( context, attributeSet );
    }

    public ScrollingTextView( Context context ) {
        super( context );
    }

    @Override
    protected void onFocusChanged( boolean focused, int direction, Rect previouslyFocusedRect ) {
        // A focus loss is not passed to TextView, so it never reacts to losing focus; gaining
        // focus still goes through.
        if ( focused ) {
            super.onFocusChanged( focused, direction, previouslyFocusedRect );
        }
    }

    @Override
    public void onWindowFocusChanged( boolean focused ) {
        if ( focused ) {
            super.onWindowFocusChanged( focused );
        }
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
