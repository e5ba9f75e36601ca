package androidx.recyclerview;

public final class R {

    private R() {
    }

   public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131362543;

       private id() {
       }
    }


    public static final class attr {
        /**
         * Whether fast scrolling is enabled.
         */
        public static final int fastScrollEnabled = 2130969146;
        /**
         * Drawable to use for the horizontal thumb.
         */
        public static final int fastScrollHorizontalThumbDrawable = 2130969147;
        /**
         * Drawable to use for the horizontal track.
         */
        public static final int fastScrollHorizontalTrackDrawable = 2130969148;
        /**
         * Drawable to use for the vertical thumb.
         */
        public static final int fastScrollVerticalThumbDrawable = 2130969149;
        /**
         * Drawable to use for the vertical track.
         */
        public static final int fastScrollVerticalTrackDrawable = 2130969150;
        /**
         * LayoutManager to use for the RecyclerView.
         */
        public static final int layoutManager = 2130969327;

        public static final int recyclerViewStyle = 2130969672;
        /**
         * when LayoutManager supports it, whether it should
         * render its items in reverse order
         */
        public static final int reverseLayout = 2130969683;
        /**
         * number of columns in the RecyclerView.
         */
        public static final int spanCount = 2130969765;
        /**
         * when LayoutManager supports it, whether it should
         * start laying out from the end of the UI
         */
        public static final int stackFromEnd = 2130969776;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int fastscroll_default_thickness = 2131165414;
        public static final int fastscroll_margin = 2131165415;
        public static final int fastscroll_minimum_range = 2131165416;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165424;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165425;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165426;


        private dimen() {
        }
    }

    
    /**
     * <p>Attribute references of the RecyclerView; the RecyclerView_* values
     * are indices into the {@link #RecyclerView} array.</p>
     */
    public static final class styleable {
        public static final int[] RecyclerView = {
            16842948, 16842987, 16842993, 2130969146,
            2130969147, 2130969148, 2130969149, 2130969150,
            2130969327, 2130969683, 2130969765, 2130969776 };

        /**
         * <p>This symbol is the offset where the
         * {@link android.R.attr#clipToPadding}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_android_clipToPadding = 1;
        /**
         * <p>This symbol is the offset where the
         * {@link android.R.attr#descendantFocusability}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_android_descendantFocusability = 2;
        /**
         * <p>This symbol is the offset where the
         * {@link android.R.attr#orientation}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_android_orientation = 0;
        /**
         * <p>This symbol is the offset where the
         * {@link androidx.recyclerview.R.attr#fastScrollEnabled}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_fastScrollEnabled = 3;
        /**
         * <p>This symbol is the offset where the
         * {@link androidx.recyclerview.R.attr#fastScrollHorizontalThumbDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        /**
         * <p>This symbol is the offset where the
         * {@link androidx.recyclerview.R.attr#fastScrollHorizontalTrackDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        /**
         * <p>This symbol is the offset where the
         * {@link androidx.recyclerview.R.attr#fastScrollVerticalThumbDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        /**
         * <p>This symbol is the offset where the
         * {@link androidx.recyclerview.R.attr#fastScrollVerticalTrackDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        /**
         * <p>This symbol is the offset where the
         * {@link androidx.recyclerview.R.attr#layoutManager}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_layoutManager = 8;
        /**
         * <p>This symbol is the offset where the
         * {@link androidx.recyclerview.R.attr#reverseLayout}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_reverseLayout = 9;
        /**
         * <p>This symbol is the offset where the
         * {@link androidx.recyclerview.R.attr#spanCount}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_spanCount = 10;
        /**
         * <p>This symbol is the offset where the
         * {@link androidx.recyclerview.R.attr#stackFromEnd}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_stackFromEnd = 11; 

        private styleable() {
        }
    };
}
