package br.ixtevan.sectionedRecyclerView;

public final class R {
    private R() {
    }

    public static final class id {
        public static int ROW_POSITION = 2131427337;
        public static int ROW_SECTION = 2131427338;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 2132017198;

        private string() {
        }
    }
}
