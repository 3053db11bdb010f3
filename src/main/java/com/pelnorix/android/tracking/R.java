package com.pelnorix.android.tracking;

public final class R {
    private R() {
    }

    public static final class color {
        public static int actionBlue = 0x7f06001b;
        public static int colorTelematicsDialogAlertBackground = 0x7f06003e;
        public static int colorTelematicsDialogAlertButtonActiveBg = 0x7f06003f;
        public static int colorTelematicsDialogAlertButtonActiveText = 0x7f060040;
        public static int colorTelematicsDialogAlertButtonShapeColor = 0x7f060041;
        public static int colorTelematicsDialogAlertInactiveText = 0x7f060042;
        public static int colorTelematicsDialogAlertInactiveTextQ = 0x7f060043;
        public static int colorTelematicsDialogAlertText = 0x7f060044;
        public static int colorTelematicsDialogBackground = 0x7f060045;
        public static int colorTelematicsDialogButtonNorm = 0x7f060046;
        public static int colorTelematicsDialogButtonPressed = 0x7f060047;
        public static int colorTelematicsDialogButtonText = 0x7f060048;
        public static int colorTelematicsDialogPrimaryText = 0x7f060049;
        public static int colorTelematicsDialogSecondaryText = 0x7f06004a;
        public static int colorTelematicsWizardBackground = 0x7f06004b;
        public static int colorTelematicsWizardButtonNorm = 0x7f06004c;
        public static int colorTelematicsWizardButtonPressed = 0x7f06004d;
        public static int colorTelematicsWizardButtonText = 0x7f06004e;
        public static int colorTelematicsWizardPrimaryText = 0x7f06004f;
        public static int colorTelematicsWizardSecondaryText = 0x7f060050;
        public static int colorTelematicsWizardSteps = 0x7f060051;
        public static int color_permissions_check = 0x7f060052;

        private color() {
        }
    }

    public static final class dimen {
        public static int dialog_telematics_btn_height = 0x7f070092;
        public static int dialog_telematics_btn_margin_bottom = 0x7f070093;
        public static int dialog_telematics_btn_margin_side = 0x7f070094;
        public static int dialog_telematics_btn_width = 0x7f070095;
        public static int dialog_telematics_button_corners = 0x7f070096;
        public static int dialog_telematics_button_text_size = 0x7f070097;
        public static int dialog_telematics_title_margin_bottom = 0x7f070098;
        public static int dialog_telematics_title_margin_top = 0x7f070099;
        public static int dialog_telematics_title_text_size = 0x7f07009a;
        public static int dialog_telematics_view_bubble_corners = 0x7f07009b;
        public static int permissions_settings_text_size = 0x7f070266;
        public static int wizard_dialog_telematics_view_bubble_corners = 0x7f070280;
        public static int wizard_telematics_button_corners = 0x7f070281;
        public static int wizard_telematics_button_height = 0x7f070282;
        public static int wizard_telematics_button_text_size = 0x7f070283;
        public static int wizard_telematics_desc_margin_side = 0x7f070284;
        public static int wizard_telematics_desc_text_size = 0x7f070285;
        public static int wizard_telematics_dialog_buttons_margin_bottom = 0x7f070286;
        public static int wizard_telematics_dialog_buttons_margin_end = 0x7f070287;
        public static int wizard_telematics_dialog_buttons_size = 0x7f070288;
        public static int wizard_telematics_dialog_text_margin_side = 0x7f070289;
        public static int wizard_telematics_dialog_text_margin_start = 0x7f07028a;
        public static int wizard_telematics_dialog_text_margin_top = 0x7f07028b;
        public static int wizard_telematics_dialog_text_size = 0x7f07028c;
        public static int wizard_telematics_margin_16 = 0x7f07028d;
        public static int wizard_telematics_margin_8 = 0x7f07028e;
        public static int wizard_telematics_selected_button_stroke_width = 0x7f07028f;
        public static int wizard_telematics_title_margin_bottom = 0x7f070290;
        public static int wizard_telematics_title_margin_top = 0x7f070291;
        public static int wizard_telematics_title_text_size = 0x7f070292;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int dialog_selected_background = 0x7f08007c;
        public static int ib_approximate_location_31 = 0x7f080081;
        public static int ib_precis_location_31 = 0x7f080082;
        public static int ic_approximate_location_31 = 0x7f080083;
        public static int ic_launcher = 0x7f080086;
        public static int ic_precis_location_31 = 0x7f08008f;
        public static int ic_telematics_background_tracking = 0x7f080091;
        public static int ic_telematics_dialog_activity_10 = 0x7f080092;
        public static int ic_telematics_dialog_btn_disable = 0x7f080093;
        public static int ic_telematics_dialog_btn_norm = 0x7f080094;
        public static int ic_telematics_dialog_btn_press = 0x7f080095;
        public static int ic_telematics_dialog_bubble = 0x7f080096;
        public static int ic_telematics_dialog_location_10 = 0x7f080097;
        public static int ic_telematics_dialog_location_9 = 0x7f080098;
        public static int ic_telematics_dialog_neably_10 = 0x7f080099;
        public static int ic_telematics_dialog_notifications_10 = 0x7f08009a;
        public static int ic_telematics_dialog_storage_10 = 0x7f08009b;
        public static int ic_telematics_dialog_storage_9 = 0x7f08009c;
        public static int ic_telematics_map_geo = 0x7f08009d;
        public static int ic_telematics_mobile_data = 0x7f08009e;
        public static int ic_telematics_motion = 0x7f08009f;
        public static int ic_telematics_notifications = 0x7f0800a0;
        public static int ic_telematics_ok = 0x7f0800a1;
        public static int ic_telematics_storage = 0x7f0800a2;
        public static int ic_telematics_wifi = 0x7f0800a3;
        public static int ic_telematics_wiz_btn_disable = 0x7f0800a4;
        public static int ic_telematics_wiz_btn_norm = 0x7f0800a5;
        public static int ic_telematics_wiz_btn_press = 0x7f0800a6;
        public static int ic_telematics_wiz_dialog_bubble = 0x7f0800a7;
        public static int ic_telematics_wiz_dialog_bubble_rect = 0x7f0800a8;
        public static int ic_tracking_sdk_notification = 0x7f0800a9;
        public static int ic_tracking_sdk_status_bar = 0x7f0800aa;
        public static int ic_wizard_autostart_default = 0x7f0800ab;
        public static int ic_wizard_autostart_huawei = 0x7f0800ac;
        public static int ic_wizard_autostart_huawei_en = 0x7f0800ad;
        public static int ic_wizard_autostart_huawei_ru = 0x7f0800ae;
        public static int ic_wizard_autostart_xiaomi = 0x7f0800af;
        public static int ic_wizard_notifications_default = 0x7f0800b0;
        public static int ic_wizard_page_bg_bottom = 0x7f0800b1;
        public static int ic_wizard_page_bg_center = 0x7f0800b2;
        public static int ic_wizard_page_bg_top = 0x7f0800b3;
        public static int ic_wizard_page_disable_rect = 0x7f0800b4;
        public static int ic_wizard_power_management_default = 0x7f0800b5;
        public static int ic_wizard_power_management_xiaomi = 0x7f0800b6;
        public static int selector_telematics_dialog_btn = 0x7f0801c8;
        public static int selector_telematics_wiz_btn = 0x7f0801c9;

        private drawable() {
        }
    }

    public static final class id {
        public static int accountWizardView = 0x7f0a003a;
        public static int background_location_permissions_group = 0x7f0a006a;
        public static int background_location_settings_layout = 0x7f0a006b;
        public static int first_line = 0x7f0a00ed;
        public static int first_line_2 = 0x7f0a00ee;
        public static int layout_telematics_location_settings_b1 = 0x7f0a012b;
        public static int layout_telematics_location_settings_b2 = 0x7f0a012c;
        public static int layout_telematics_location_settings_b3 = 0x7f0a012d;
        public static int layout_telematics_location_settings_b4 = 0x7f0a012e;
        public static int permissionsDialogAdditional11 = 0x7f0a01a8;
        public static int permissionsDialogAdditional12 = 0x7f0a01a9;
        public static int permissionsDialogAdditional12Approximate = 0x7f0a01aa;
        public static int permissionsDialogAdditional12Precise = 0x7f0a01ab;
        public static int permissionsDialogAllowBtn = 0x7f0a01ac;
        public static int permissionsDialogAllowText10 = 0x7f0a01ad;
        public static int permissionsDialogAndroid10 = 0x7f0a01ae;
        public static int permissionsDialogAndroid9 = 0x7f0a01af;
        public static int permissionsDialogDenyBtn = 0x7f0a01b0;
        public static int permissionsDialogDenyText10 = 0x7f0a01b1;
        public static int permissionsDialogDesc = 0x7f0a01b2;
        public static int permissionsDialogImage = 0x7f0a01b3;
        public static int permissionsDialogImage10 = 0x7f0a01b4;
        public static int permissionsDialogText = 0x7f0a01b5;
        public static int permissionsDialogText10 = 0x7f0a01b6;
        public static int permissionsDialogWhileText10 = 0x7f0a01b7;
        public static int permissionsSettingsImage = 0x7f0a01b8;
        public static int permissionsSettingsImageHolder = 0x7f0a01b9;
        public static int permissionsWizardBottomBar = 0x7f0a01ba;
        public static int permissionsWizardPager = 0x7f0a01bb;
        public static int permissionsWizardPagerStep = 0x7f0a01bc;
        public static int permissionsWizardShowBtn = 0x7f0a01bd;
        public static int second_line = 0x7f0a01fb;
        public static int telematicsDialogBg = 0x7f0a023f;
        public static int telematicsDialogButtonActivityRecognition = 0x7f0a0240;
        public static int telematicsDialogButtonBackgroundLocation = 0x7f0a0241;
        public static int telematicsDialogButtonBattery = 0x7f0a0242;
        public static int telematicsDialogButtonBluetooth = 0x7f0a0243;
        public static int telematicsDialogButtonGPS = 0x7f0a0244;
        public static int telematicsDialogButtonLocation = 0x7f0a0245;
        public static int telematicsDialogButtonNotificationChannel = 0x7f0a0246;
        public static int telematicsDialogButtonNotifications = 0x7f0a0247;
        public static int telematicsDialogDescription = 0x7f0a0248;
        public static int telematicsDialogItem = 0x7f0a0249;
        public static int telematicsDialogTitle = 0x7f0a024a;
        public static int third_line = 0x7f0a0260;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_gps_permission = 0x7f0d001d;
        public static int activity_permissions_wizard = 0x7f0d001e;
        public static int layout_telematics_background_location_settings = 0x7f0d0034;
        public static int layout_telematics_dialog = 0x7f0d0035;
        public static int layout_telematics_wizard_page = 0x7f0d0036;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f11001e;
        public static int battery_optimization_alert_message = 0x7f110020;
        public static int battery_optimization_alert_title = 0x7f110021;
        public static int change_to_precise_location = 0x7f11003e;
        public static int dialog_telematics_activity_recognition = 0x7f11005b;
        public static int dialog_telematics_attention_dialog_battery_no = 0x7f11005c;
        public static int dialog_telematics_attention_dialog_battery_ok = 0x7f11005d;
        public static int dialog_telematics_attention_dialog_gps_google_no = 0x7f11005e;
        public static int dialog_telematics_attention_dialog_gps_google_ok = 0x7f11005f;
        public static int dialog_telematics_battery = 0x7f110060;
        public static int dialog_telematics_bluetooth = 0x7f110061;
        public static int dialog_telematics_data_desc = 0x7f110062;
        public static int dialog_telematics_data_turn_on = 0x7f110063;
        public static int dialog_telematics_gps = 0x7f110064;
        public static int dialog_telematics_instructions_notification_channel = 0x7f110065;
        public static int dialog_telematics_instructions_permission = 0x7f110066;
        public static int dialog_telematics_location = 0x7f110067;
        public static int dialog_telematics_location_background = 0x7f110068;
        public static int dialog_telematics_mobile_data = 0x7f110069;
        public static int dialog_telematics_not_now = 0x7f11006a;
        public static int dialog_telematics_notification_channel = 0x7f11006b;
        public static int dialog_telematics_notification_channel_disabled = 0x7f11006c;
        public static int dialog_telematics_notifications = 0x7f11006d;
        public static int dialog_telematics_permission_denied = 0x7f11006e;
        public static int dialog_telematics_settings = 0x7f11006f;
        public static int dialog_telematics_wifi = 0x7f110070;
        public static int gps_permissions_notification_title = 0x7f110085;
        public static int sync_notification_body = 0x7f110110;
        public static int tracking_notification_activity_recognition_disabled = 0x7f110114;
        public static int tracking_notification_background_location_disabled = 0x7f110115;
        public static int tracking_notification_bluetooth_disabled = 0x7f110116;
        public static int tracking_notification_channel_id = 0x7f110117;
        public static int tracking_notification_channel_name = 0x7f110118;
        public static int tracking_notification_gps_disabled = 0x7f110119;
        public static int tracking_notification_is_not_work = 0x7f11011a;
        public static int tracking_notification_is_work = 0x7f11011b;
        public static int tracking_notification_location_disabled = 0x7f11011c;
        public static int tracking_notification_looking_for_tracks_upload = 0x7f11011d;
        public static int tracking_notification_power_saving_enabled = 0x7f11011e;
        public static int tracking_notification_title = 0x7f11011f;
        public static int tracking_notification_tracking_disabled = 0x7f110120;
        public static int tracking_notification_wifi_disabled = 0x7f110121;
        public static int tracking_notification_wifi_gps_disabled = 0x7f110122;
        public static int wizard_telematics_activity_recognition_desc = 0x7f110123;
        public static int wizard_telematics_allow = 0x7f110124;
        public static int wizard_telematics_allow_all_time = 0x7f110125;
        public static int wizard_telematics_allow_while_using = 0x7f110126;
        public static int wizard_telematics_ask_every_time = 0x7f110127;
        public static int wizard_telematics_attention = 0x7f110128;
        public static int wizard_telematics_attention_dialog_activity_recognition_after = 0x7f110129;
        public static int wizard_telematics_attention_dialog_activity_recognition_before = 0x7f11012a;
        public static int wizard_telematics_attention_dialog_background_location_after = 0x7f11012b;
        public static int wizard_telematics_attention_dialog_background_location_before = 0x7f11012c;
        public static int wizard_telematics_attention_dialog_battery = 0x7f11012d;
        public static int wizard_telematics_attention_dialog_bluetooth_after = 0x7f11012e;
        public static int wizard_telematics_attention_dialog_bluetooth_before = 0x7f11012f;
        public static int wizard_telematics_attention_dialog_gps_google = 0x7f110130;
        public static int wizard_telematics_attention_dialog_location_after = 0x7f110131;
        public static int wizard_telematics_attention_dialog_location_before = 0x7f110132;
        public static int wizard_telematics_attention_dialog_storage_after = 0x7f110133;
        public static int wizard_telematics_attention_dialog_storage_before = 0x7f110134;
        public static int wizard_telematics_background_location_desc = 0x7f110135;
        public static int wizard_telematics_bluetooth_desc = 0x7f110136;
        public static int wizard_telematics_deny = 0x7f110137;
        public static int wizard_telematics_do_not_allow = 0x7f110138;
        public static int wizard_telematics_extra_autostart_desc = 0x7f110139;
        public static int wizard_telematics_extra_notifications_desc = 0x7f11013a;
        public static int wizard_telematics_extra_power_management_desc = 0x7f11013b;
        public static int wizard_telematics_gps_google_desc = 0x7f11013c;
        public static int wizard_telematics_ignore_system_battery_optimization_desc = 0x7f11013d;
        public static int wizard_telematics_location_additional_description = 0x7f11013e;
        public static int wizard_telematics_location_additional_keep = 0x7f11013f;
        public static int wizard_telematics_location_desc = 0x7f110140;
        public static int wizard_telematics_location_desc_precise = 0x7f110141;
        public static int wizard_telematics_only_this_time = 0x7f110142;
        public static int wizard_telematics_please_grant = 0x7f110143;
        public static int wizard_telematics_show_request = 0x7f110144;
        public static int wizard_telematics_step = 0x7f110145;
        public static int wizard_telematics_storage_desc = 0x7f110146;
        public static int wizard_telematics_while_using_11 = 0x7f110147;

        private string() {
        }
    }

    public static final class style {
        public static int TelematicsDialogButton = 0x7f1201b1;
        public static int TelematicsDialogTheme = 0x7f1201b2;
        public static int TelematicsWizardButton = 0x7f1201b3;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths_tracking = 0x7f140000;

        private xml() {
        }
    }
}
