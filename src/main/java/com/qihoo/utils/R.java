package com.qihoo.utils;

public final class R {

    public static final class string {
        public static final int global_date_day = 2131099864;

        public static final int global_date_sky = 2131099866;

        public static final int text_not_same_signature = 2131099954;

        public static final int send_share_intent_error = 2131099926;

        public static final int ten_thousand = 2131099953;

        public static final int update_text_hot = 2131099967;
        public static final int update_text_install_in_oneday = 2131099968;
        public static final int update_text_often_update = 2131099969;
        public static final int update_text_reason_big = 2131099970;
        public static final int update_text_reason_downloaded = 2131099971;
        public static final int update_text_reason_oftenuse = 2131099972;
        public static final int few_minute_ago = 2131099853;

        public static final int few_hours_ago = 2131099852;

        public static final int few_days_ago = 2131099851;

        public static final int few_month_ago = 2131099854;
        public static final int few_years_ago = 2131099855;
        public static final int global_date_today = 2131099867;
        public static final int global_date_yesterday = 2131099868;
        public static final int global_date_one_years_ago = 2131099865;
    }

}
