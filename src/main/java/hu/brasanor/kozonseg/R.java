package hu.brasanor.kozonseg;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_notification_fish = 0x7f040015;
        public static int brasanor_logo = 0x7f040022;

        private drawable() {}
    }
}
