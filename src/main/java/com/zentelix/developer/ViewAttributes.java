package com.zentelix.developer;

/**
 * The attribute arrays that the custom views read with obtainStyledAttributes; each view reads
 * its one attribute at index 0.
 */
public final class ViewAttributes {
    private ViewAttributes() {
    }

    public static final class Styleable {
        /**
         * Each array holds one attribute, so a view reads it at index 0.
         */
        public static final int[] SlidingPanel = {R.attr.panelDuration};
        public static final int[] TintableImageView = {R.attr.imageTint};

        private Styleable() {
        }
    }
}
