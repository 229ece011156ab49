package mingli.library;

public final class R {
    public static final class raw {
        public static final int mingli_ru_icon = 0x7f050000;
        public static final int moveo_sans_cond_italic = 0x7f050001;
        public static final int moveo_sans_cond_medium = 0x7f050002;
        public static final int moveo_sans_cond_semibold = 0x7f050003;
        public static final int records = 0x7f050004;
        public static final int seasons = 0x7f050005;
    }
    public static final class menu {
        public static final int records_list_popup_menu = 0x7f0c0000;
    }
    public static final class string {
        public static final int activate_content = 0x7f070000;
        public static final int activate_in_progress = 0x7f070001;
        public static final int activate_payment_required = 0x7f070002;
        public static final int activate_request_failure = 0x7f070003;
        public static final int activate_success = 0x7f070004;
        public static final int activate_title = 0x7f070005;
        public static final int activate_unauthorized = 0x7f070006;
        public static final int activate_undefined_error = 0x7f070007;
        public static final int activation_error = 0x7f070008;
        public static final int activation_error_no_connection_detected = 0x7f070009;
        public static final int activation_status_code = 0x7f07000a;
        public static final int apply = 0x7f070010;
        public static final int authentication_error = 0x7f070011;
        public static final int autocomplete_no_data = 0x7f070012;
        public static final int button_activate = 0x7f070013;
        public static final int button_buy = 0x7f070016;
        public static final int button_continue = 0x7f070018;
        public static final int button_no = 0x7f07001a;
        public static final int button_yes = 0x7f07001e;
        public static final int cards_synced = 0x7f07001f;
        public static final int close = 0x7f070020;
        public static final int day = 0x7f070021;
        public static final int do_sync = 0x7f070022;
        public static final int do_sync_notes = 0x7f070023;
        public static final int early_rat = 0x7f070024;
        public static final int edit_note = 0x7f070025;
        public static final int hour = 0x7f070026;
        public static final int img_description = 0x7f070027;
        public static final int label_auto = 0x7f07002a;
        public static final int label_imei = 0x7f070037;
        public static final int label_password = 0x7f070046;
        public static final int label_username = 0x7f070058;
        public static final int late_rat = 0x7f070065;
        public static final int month = 0x7f070066;
        public static final int new_note = 0x7f070067;
        public static final int no_name = 0x7f070068;
        public static final int note = 0x7f070069;
        public static final int note_add_event = 0x7f07006a;
        public static final int note_day_before = 0x7f07006b;
        public static final int note_hour_before = 0x7f07006c;
        public static final int note_hours_before = 0x7f07006d;
        public static final int note_minutes_before = 0x7f07006e;
        public static final int note_notify = 0x7f07006f;
        public static final int note_on_event_time = 0x7f070070;
        public static final int note_remove_confirmation = 0x7f070071;
        public static final int note_remove_event = 0x7f070072;
        public static final int note_schedule = 0x7f070073;
        public static final int note_text = 0x7f070074;
        public static final int note_title = 0x7f070075;
        public static final int note_update_event = 0x7f070076;
        public static final int note_with_correction = 0x7f070077;
        public static final int permissions_attention = 0x7f070078;
        public static final int permissions_exit = 0x7f070079;
        public static final int permissions_not_granted = 0x7f07007a;
        public static final int permissions_repeat = 0x7f07007b;
        public static final int permissions_request = 0x7f07007c;
        public static final int popup_menu_delete = 0x7f07007d;
        public static final int popup_menu_delete_all = 0x7f07007e;
        public static final int popup_menu_open = 0x7f07007f;
        public static final int popup_menu_view = 0x7f070080;
        public static final int processing = 0x7f070081;
        public static final int qi_men_abbr = 0x7f070082;
        public static final int records_list_empty = 0x7f070083;
        public static final int records_list_header_title = 0x7f070084;
        public static final int records_list_title = 0x7f070085;
        public static final int records_not_synced = 0x7f070086;
        public static final int search = 0x7f070087;
        public static final int sync_error = 0x7f070088;
        public static final int sync_running = 0x7f070089;
        public static final int synced_day1_ago = 0x7f07008a;
        public static final int synced_day2_ago = 0x7f07008b;
        public static final int synced_days_ago = 0x7f07008c;
        public static final int synced_today = 0x7f07008d;
        public static final int synced_yesterday = 0x7f07008e;
        public static final int tong_shu_abbr = 0x7f070090;
        public static final int wrong_http_response = 0x7f070092;
        public static final int wrong_sign_in_data_received = 0x7f070093;
        public static final int year = 0x7f070094;
    }
    public static final class array {
        public static final int bazi_hours = 0x7f060002;
        public static final int months = 0x7f060004;
        public static final int timezone_labels = 0x7f060007;
        public static final int timezone_values = 0x7f06000d;
    }
    public static final class dimen {
        public static final int text_size = 0x7f080018;
        public static final int text_size_large = 0x7f080019;
        public static final int text_size_medium = 0x7f08001a;
        public static final int text_size_small = 0x7f08001b;
        public static final int text_size_x_large = 0x7f08001c;
        public static final int text_size_x_small = 0x7f08001d;
    }
    public static final class color {
        public static final int black = 0x7f0a0001;
        public static final int event_color = 0x7f0a000b;
        public static final int energy_earth = 0x7f0a0005;
        public static final int energy_fire = 0x7f0a0006;
        public static final int energy_metal = 0x7f0a0007;
        public static final int energy_water = 0x7f0a0008;
        public static final int energy_water_light = 0x7f0a0009;
        public static final int energy_wood = 0x7f0a000a;
        public static final int gray = 0x7f0a000c;
        public static final int record_background = 0x7f0a000d;
        public static final int records_list_devider = 0x7f0a000e;
        public static final int records_list_header_text = 0x7f0a000f;
        public static final int records_list_search_selection = 0x7f0a0010;
        public static final int red = 0x7f0a0011;
        public static final int table_text = 0x7f0a001a;
        public static final int white = 0x7f0a001c;
    }
    public static final class drawable {
        public static final int bg_paper = 0x7f020000;
        public static final int bg_paper_crop = 0x7f020001;
        public static final int bg_stone_crop = 0x7f020004;
        public static final int bitmap_paper_repeat = 0x7f020005;
        public static final int bitmap_stone_repeat = 0x7f020006;
        public static final int blue_gradient = 0x7f020007;
        public static final int download_button = 0x7f020008;
        public static final int ic_bg_menu_button_focused = 0x7f020018;
        public static final int ic_bg_menu_button_normal = 0x7f020019;
        public static final int ic_bg_menu_button_pressed = 0x7f02001a;
        public static final int ic_bg_menu_button_selected = 0x7f02001b;
        public static final int menu_bg = 0x7f020021;
        public static final int mingli_logo_white = 0x7f020022;
        public static final int record_button = 0x7f020023;
    }
    public static final class layout {
        public static final int activity_record = 0x7f030004;
        public static final int activity_records_list = 0x7f030005;
        public static final int dialog_activation = 0x7f030007;
        public static final int layout_autocomplete_listitem = 0x7f030009;
        public static final int layout_timezones_list = 0x7f030014;
        public static final int selector_button = 0x7f03001f;
        public static final int view_main_menu = 0x7f030025;
        public static final int view_main_menu_header_not_synced = 0x7f030026;
        public static final int view_main_menu_header_synced = 0x7f030027;
        public static final int view_main_menu_item = 0x7f030028;
        public static final int view_records_list_header = 0x7f030029;
        public static final int view_records_list_item = 0x7f03002a;
    }
    public static final class id {
        public static final int activity_record_delete_text_view = 0x7f0b0034;
        public static final int activity_record_scroll_view = 0x7f0b0035;
        public static final int activity_record_title_layout = 0x7f0b0032;
        public static final int activity_record_wrapper = 0x7f0b0031;
        public static final int activity_records_list_empty_text_view = 0x7f0b0040;
        public static final int activity_records_list_list_view = 0x7f0b003f;
        public static final int activity_records_list_title_text_view = 0x7f0b0033;
        public static final int activity_records_search_edit_text = 0x7f0b003d;
        public static final int activity_records_search_image_view = 0x7f0b003c;
        public static final int activity_records_swiperefresh = 0x7f0b003e;
        public static final int auto_listitem = 0x7f0b0043;
        public static final int container_layout = 0x7f0b0059;
        public static final int group1 = 0x7f0b0072;
        public static final int group2 = 0x7f0b0075;
        public static final int header_bg_image_view = 0x7f0b005b;
        public static final int header_layout = 0x7f0b005e;
        public static final int icon_text_view = 0x7f0b0067;
        public static final int ImageView03 = 0x7f0b0061;
        public static final int imeisv = 0x7f0b0014;
        public static final int menu_list_view = 0x7f0b005a;
        public static final int not_synced_button = 0x7f0b005d;
        public static final int popup_menu_delete_all_item = 0x7f0b0077;
        public static final int popup_menu_delete_item = 0x7f0b0076;
        public static final int popup_menu_open_item = 0x7f0b0073;
        public static final int popup_menu_view_item = 0x7f0b0074;
        public static final int record_comment_edit_text = 0x7f0b0038;
        public static final int record_done_button = 0x7f0b0036;
        public static final int record_name_edit_text = 0x7f0b0037;
        public static final int record_notify_before_spinner = 0x7f0b003b;
        public static final int record_notify_before_text_view = 0x7f0b003a;
        public static final int record_schedule_in_calendar_check_box = 0x7f0b0039;
        public static final int records_count_text_view = 0x7f0b0069;
        public static final int records_list_item_icon_text_view = 0x7f0b006a;
        public static final int records_list_item_info_layout = 0x7f0b006c;
        public static final int records_list_item_info_text_view = 0x7f0b006d;
        public static final int records_list_item_name_text_view = 0x7f0b006b;
        public static final int sync_button_icon = 0x7f0b0065;
        public static final int sync_button_layout = 0x7f0b0064;
        public static final int sync_button_title = 0x7f0b0066;
        public static final int sync_period_text_view = 0x7f0b0063;
        public static final int sync_period_title_text_view = 0x7f0b0062;
        public static final int text1 = 0x7f0b0047;
        public static final int textView1 = 0x7f0b005c;
        public static final int title_text_view = 0x7f0b0068;
        public static final int txt_auto_city = 0x7f0b0044;
        public static final int txt_auto_coordinates = 0x7f0b0045;
        public static final int txt_auto_country_region = 0x7f0b0046;
        public static final int txt_password = 0x7f0b001c;
        public static final int txt_username = 0x7f0b001e;
        public static final int user_email_text_view = 0x7f0b0060;
        public static final int user_name_text_view = 0x7f0b005f;
    }
}
