/*
 * A LinearLayout panel whose animation duration comes from the SlidingPanel_animationDuration XML
 * attribute, and which loads the fade animation once at construction. Its listener hides the panel
 * when an animation ends, and SavedState carries one int through a Parcel for view state saving.
 */
package com.mivorio.dev245803.app307264;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    private boolean isOpen = false;
    private Animation slideAnimation = null;

    public SlidingPanel( Context context, AttributeSet attributeSet ) {
        super( context, attributeSet );

        TypedArray a = context.obtainStyledAttributes( attributeSet, R.styleable.SlidingPanel, 0, 0 );
        // 300 applies when the attribute is unset.
        animationDuration = a.getInt( R.styleable.SlidingPanel_animationDuration, 300 );
        // The TypedArray is recycled right after reading so the system can reuse it; it must not
        // be read after this.
        a.recycle();

        slideAnimation = AnimationUtils.loadAnimation( context, R.anim.fade );
    }

    /**
     * Hides the panel once the animation ends.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {

        }

        @Override public final void onAnimationEnd(Animation animation) {
            // GONE also removes the panel from layout, so the space it held is given back.
            setVisibility( View.GONE );
        }

        @Override public final void onAnimationRepeat(Animation animation) {

        }
    };

    static class SavedState extends BaseSavedState {
        int state;

        /**
         * Fields are read in the order writeToParcel writes them: the superclass state first, then
         * the int.
         */
        SavedState( Parcel source ) {
            super( source );
            state = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel( out, flags );
            out.writeInt( state );
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel( Parcel parcel ) {
                return new SavedState( parcel );
            }

            @Override
            public SavedState[] newArray( int i ) {
                return new SavedState[ i ];
            }
        };
    }
}
