package com.daltedex.cootekcrane;

public final class R {
    public static final class string {
        public static final int app_name = 2131623967;
        public static final int bibi_app_name = 2131623969;
        public static final int ga_trackingId = 2131623977;
        public static final int gcm_defaultSenderId = 2131623978;
        public static final int google_app_id = 2131623979;
    }
    public static final class id {
        public static final int auto = 2131230753;
        public static final int none = 2131230962;
    }
    public static final class xml {
        public static final int global_tracker = 2131820544;
    }
}
