package com.mivorio.dev245803.app307264;

/**
 * Styleable attribute arrays read by the custom views.
 */
final class StyleableResources {

    static final class Styleable {
        /** Index 0: animationDuration (integer, ms). */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
