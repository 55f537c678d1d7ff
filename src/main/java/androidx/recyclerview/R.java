package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 2130969268;
        public static int fastScrollHorizontalThumbDrawable = 2130969269;
        public static int fastScrollHorizontalTrackDrawable = 2130969270;
        public static int fastScrollVerticalThumbDrawable = 2130969271;
        public static int fastScrollVerticalTrackDrawable = 2130969272;
        public static int layoutManager = 2130969431;
        public static int recyclerViewStyle = 2130969777;
        public static int reverseLayout = 2130969783;
        public static int spanCount = 2130969858;
        public static int stackFromEnd = 2130969869;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131165462;
        public static int fastscroll_margin = 2131165463;
        public static int fastscroll_minimum_range = 2131165464;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165505;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131165506;
        public static int item_touch_helper_swipe_escape_velocity = 2131165507;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131427948;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] RecyclerView = new int[]{16842948, 16842964, 16842987, 16842993, 16843049, 16843050, 2130968742, 2130968752, 2130968753, 2130968775, 2130968776, 2130968777, 2130968778, 2130968779, 2130968780, 2130968781, 2130968782, 2130968783, 2130968784, 2130968793, 2130968794, 2130968795, 2130968796, 2130968820, 2130968850, 2130968851, 2130968864, 2130968865, 2130968894, 2130968895, 2130968921, 2130968922, R.attr.fastScrollEnabled, R.attr.fastScrollHorizontalThumbDrawable, R.attr.fastScrollHorizontalTrackDrawable, R.attr.fastScrollVerticalThumbDrawable, R.attr.fastScrollVerticalTrackDrawable, R.attr.layoutManager, R.attr.reverseLayout, R.attr.spanCount, R.attr.stackFromEnd};
        public static int RecyclerView_android_background = 1;
        public static int RecyclerView_android_clipToPadding = 2;
        public static int RecyclerView_android_descendantFocusability = 3;
        public static int RecyclerView_android_divider = 4;
        public static int RecyclerView_android_dividerHeight = 5;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_carbon_animateColorChanges = 6;
        public static int RecyclerView_carbon_backgroundTint = 7;
        public static int RecyclerView_carbon_backgroundTintMode = 8;
        public static int RecyclerView_carbon_cornerCut = 9;
        public static int RecyclerView_carbon_cornerCutBottomEnd = 10;
        public static int RecyclerView_carbon_cornerCutBottomStart = 11;
        public static int RecyclerView_carbon_cornerCutTopEnd = 12;
        public static int RecyclerView_carbon_cornerCutTopStart = 13;
        public static int RecyclerView_carbon_cornerRadius = 14;
        public static int RecyclerView_carbon_cornerRadiusBottomEnd = 15;
        public static int RecyclerView_carbon_cornerRadiusBottomStart = 16;
        public static int RecyclerView_carbon_cornerRadiusTopEnd = 17;
        public static int RecyclerView_carbon_cornerRadiusTopStart = 18;
        public static int RecyclerView_carbon_elevation = 19;
        public static int RecyclerView_carbon_elevationAmbientShadowColor = 20;
        public static int RecyclerView_carbon_elevationShadowColor = 21;
        public static int RecyclerView_carbon_elevationSpotShadowColor = 22;
        public static int RecyclerView_carbon_inAnimation = 23;
        public static int RecyclerView_carbon_maxHeight = 24;
        public static int RecyclerView_carbon_maxWidth = 25;
        public static int RecyclerView_carbon_outAnimation = 26;
        public static int RecyclerView_carbon_overScroll = 27;
        public static int RecyclerView_carbon_stroke = 28;
        public static int RecyclerView_carbon_strokeWidth = 29;
        public static int RecyclerView_carbon_tint = 30;
        public static int RecyclerView_carbon_tintMode = 31;
        public static int RecyclerView_fastScrollEnabled = 32;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 33;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 34;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 35;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 36;
        public static int RecyclerView_layoutManager = 37;
        public static int RecyclerView_reverseLayout = 38;
        public static int RecyclerView_spanCount = 39;
        public static int RecyclerView_stackFromEnd = 40;

        private styleable() {
        }
    }
}
