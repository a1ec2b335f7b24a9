package cz.quadenex.broadcast;

public final class R {
    private R() {}

    public static final class string {

        private string() {}

        public static int broadcast_channel_description = 0x7f0e001d;
        public static int broadcast_channel_name = 0x7f0e001e;
        public static int broadcast_notification_connecting = 0x7f0e001f;
        public static int broadcast_notification_live = 0x7f0e0020;
        public static int broadcast_notification_preparing = 0x7f0e0021;
        public static int broadcast_notification_reconnecting = 0x7f0e0022;
        public static int broadcast_notification_stop = 0x7f0e0023;
        public static int broadcast_notification_title = 0x7f0e0024;
    }
}
