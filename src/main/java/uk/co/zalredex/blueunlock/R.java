package uk.co.zalredex.blueunlock;

public final class R {
    public static final class attr {
        public static final int defaultValue = 0x7f010002;
        public static final int dialogMessage = 0x7f010000;
        public static final int max = 0x7f010003;
        public static final int suffix = 0x7f010001;
    }

    public static final class drawable {
        public static final int icon = 0x7f020000;
    }

    public static final class id {
        public static final int contactButton = 0x7f060005;
        public static final int custom_list_view_row_table_layout = 0x7f060000;
        public static final int custom_list_view_row_table_row = 0x7f060001;
        public static final int icon = 0x7f060002;
        public static final int label = 0x7f060003;
        public static final int radioButton = 0x7f060004;
        public static final int rateButton = 0x7f060006;
    }

    public static final class layout {
        public static final int list_view_item = 0x7f030000;
        public static final int main = 0x7f030001;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int blueunlock_preferences = 0x7f050001;
        public static final int cancel = 0x7f050003;
        public static final int loading = 0x7f050004;
        public static final int enable_bluetooth_dialog_message = 0x7f050006;
        public static final int enable_bluetooth_dialog_title = 0x7f050005;
        public static final int no_bluetooth_dialog_message = 0x7f050008;
        public static final int no_bluetooth_dialog_title = 0x7f050007;
        public static final int notification_text = 0x7f050026;
        public static final int notification_ticker = 0x7f050027;
        public static final int notification_title = 0x7f050025;
        public static final int ok = 0x7f050002;
        public static final int pref_admin_summary = 0x7f050022;
        public static final int pref_admin_title = 0x7f050021;
        public static final int pref_allowed_list_summary = 0x7f05000e;
        public static final int pref_allowed_list_title = 0x7f05000d;
        public static final int pref_appToLaunch_summary = 0x7f050015;
        public static final int pref_appToLaunch_title = 0x7f050014;
        public static final int pref_contact_summary = 0x7f05001e;
        public static final int pref_contact_title = 0x7f05001d;
        public static final int pref_debug_summary = 0x7f05001a;
        public static final int pref_debug_title = 0x7f050019;
        public static final int pref_enabled_summary = 0x7f05000a;
        public static final int pref_enabled_title = 0x7f050009;
        public static final int pref_launchApp_summary = 0x7f050013;
        public static final int pref_launchApp_title = 0x7f050012;
        public static final int pref_lock_manually_summary = 0x7f050024;
        public static final int pref_lock_manually_title = 0x7f050023;
        public static final int pref_override_message = 0x7f050018;
        public static final int pref_override_summary = 0x7f050017;
        public static final int pref_override_title = 0x7f050016;
        public static final int pref_rate_summary = 0x7f05001c;
        public static final int pref_rate_title = 0x7f05001b;
        public static final int pref_screenOn_summary = 0x7f05000c;
        public static final int pref_screenOn_title = 0x7f05000b;
        public static final int pref_sendDebug_summary = 0x7f050020;
        public static final int pref_sendDebug_title = 0x7f05001f;
        public static final int pref_timeout_message = 0x7f050011;
        public static final int pref_timeout_summary = 0x7f050010;
        public static final int pref_timeout_title = 0x7f05000f;
    }

    public static final class styleable {
        public static final int[] SeekBarPreference = {0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003};
        public static final int SeekBarPreference_defaultValue = 2;
        public static final int SeekBarPreference_dialogMessage = 0;
        public static final int SeekBarPreference_max = 3;
        public static final int SeekBarPreference_suffix = 1;
    }

    public static final class xml {
        public static final int preference = 0x7f040000;
    }
}
