package com.android.vending.billing;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int alignment_marker_color = 0x7f040000;
    }
    public static final class dimen {
        public static final int alignment_marker_margin = 0x7f050000;
        public static final int alignment_marker_thickness = 0x7f050001;
        public static final int transition_bottom_bar_height = 0x7f050002;
    }
    public static final class drawable {
        public static final int app_icon = 0x7f020000;
        public static final int ic_settings_48dp = 0x7f020001;
        public static final int notify_panel_notification_icon_bg = 0x7f020002;
        public static final int quantum_ic_arrow_back_white_24 = 0x7f020003;
        public static final int quantum_ic_arrow_downward_white_24 = 0x7f020004;
        public static final int quantum_ic_arrow_upward_white_24 = 0x7f020005;
        public static final int quantum_ic_settings_white_24 = 0x7f020006;
        public static final int transition = 0x7f020007;
    }
    public static final class id {
        public static final int appIcon = 0x7f080011;
        public static final int approveCellular = 0x7f08000a;
        public static final int back_button = 0x7f080019;
        public static final int buttonRow = 0x7f08000d;
        public static final int cancelButton = 0x7f080009;
        public static final int description = 0x7f080017;
        public static final int divider = 0x7f08001f;
        public static final int downloaderDashboard = 0x7f080002;
        public static final int notificationLayout = 0x7f080010;
        public static final int pauseButton = 0x7f080008;
        public static final int progressAsFraction = 0x7f080003;
        public static final int progressAsPercentage = 0x7f080004;
        public static final int progressAverageSpeed = 0x7f080006;
        public static final int progressBar = 0x7f080005;
        public static final int progressTimeRemaining = 0x7f080007;
        public static final int progress_bar = 0x7f080016;
        public static final int progress_bar_frame = 0x7f080015;
        public static final int progress_text = 0x7f080012;
        public static final int resumeOverCellular = 0x7f08000e;
        public static final int splashImage = 0x7f080000;
        public static final int statusText = 0x7f080001;
        public static final int textPausedParagraph1 = 0x7f08000b;
        public static final int textPausedParagraph2 = 0x7f08000c;
        public static final int time_remaining = 0x7f080014;
        public static final int title = 0x7f080013;
        public static final int transition_bottom_frame = 0x7f08001d;
        public static final int transition_frame = 0x7f080018;
        public static final int transition_icon = 0x7f08001b;
        public static final int transition_question_text = 0x7f08001e;
        public static final int transition_switch_action = 0x7f080020;
        public static final int transition_text = 0x7f08001c;
        public static final int transition_top_frame = 0x7f08001a;
        public static final int ui_alignment_marker = 0x7f080022;
        public static final int ui_back_button = 0x7f080021;
        public static final int ui_settings_icon = 0x7f080023;
        public static final int wifiSettingsButton = 0x7f08000f;
    }
    public static final class layout {
        public static final int back_button = 0x7f030000;
        public static final int main = 0x7f030001;
        public static final int status_bar_ongoing_event_progress_bar = 0x7f030002;
        public static final int transition_view = 0x7f030003;
        public static final int ui_layer = 0x7f030004;
        public static final int ui_layer_with_portrait_support = 0x7f030005;
    }
    public static final class string {
        public static final int app_name = 0x7f060029;
        public static final int got_it = 0x7f060000;
        public static final int kilobytes_per_second = 0x7f060026;
        public static final int notification_download_complete = 0x7f060012;
        public static final int notification_download_failed = 0x7f060013;
        public static final int place_your_phone_into_cardboard = 0x7f060001;
        public static final int place_your_viewer_into_viewer_format = 0x7f060002;
        public static final int state_completed = 0x7f060019;
        public static final int state_connecting = 0x7f060017;
        public static final int state_downloading = 0x7f060018;
        public static final int state_failed = 0x7f060025;
        public static final int state_failed_cancelled = 0x7f060024;
        public static final int state_failed_fetching_url = 0x7f060022;
        public static final int state_failed_sdcard_full = 0x7f060023;
        public static final int state_failed_unlicensed = 0x7f060021;
        public static final int state_fetching_url = 0x7f060016;
        public static final int state_idle = 0x7f060015;
        public static final int state_paused_by_request = 0x7f06001c;
        public static final int state_paused_network_setup_failure = 0x7f06001b;
        public static final int state_paused_network_unavailable = 0x7f06001a;
        public static final int state_paused_roaming = 0x7f06001f;
        public static final int state_paused_sdcard_unavailable = 0x7f060020;
        public static final int state_paused_wifi_disabled = 0x7f06001e;
        public static final int state_paused_wifi_unavailable = 0x7f06001d;
        public static final int state_unknown = 0x7f060014;
        public static final int switch_viewer_action = 0x7f060003;
        public static final int switch_viewer_prompt = 0x7f060004;
        public static final int text_button_cancel = 0x7f060010;
        public static final int text_button_cancel_verify = 0x7f060011;
        public static final int text_button_pause = 0x7f06000e;
        public static final int text_button_resume = 0x7f06000f;
        public static final int text_button_resume_cellular = 0x7f060009;
        public static final int text_button_wifi_settings = 0x7f06000a;
        public static final int text_paused_cellular = 0x7f060007;
        public static final int text_paused_cellular_2 = 0x7f060008;
        public static final int text_validation_complete = 0x7f06000c;
        public static final int text_validation_failed = 0x7f06000d;
        public static final int text_verifying_download = 0x7f06000b;
        public static final int time_remaining = 0x7f060027;
        public static final int time_remaining_notification = 0x7f060028;
        public static final int viewer_configured_dialog_title = 0x7f060005;
        public static final int viewer_configured_message_format = 0x7f060006;
    }
    public static final class style {
        public static final int ButtonBackground = 0x7f070005;
        public static final int CardboardDialogTheme = 0x7f070000;
        public static final int NotificationText = 0x7f070002;
        public static final int NotificationTextSecondary = 0x7f070006;
        public static final int NotificationTextShadow = 0x7f070003;
        public static final int NotificationTitle = 0x7f070004;
        public static final int UiButton = 0x7f070001;
        public static final int UnityThemeSelector = 0x7f070007;
    }
}
