package com.pelvomex.yidengtv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099681;
        public static int color_black = 2131099696;
        public static int color_brand_primary = 2131099697;
        public static int color_detail_accent = 2131099698;
        public static int color_detail_background = 2131099699;
        public static int color_detail_overview_overlay = 2131099700;
        public static int color_detail_player_background = 2131099701;
        public static int color_detail_surface = 2131099702;
        public static int color_detail_surface_focused = 2131099703;
        public static int color_detail_text_heading = 2131099704;
        public static int color_detail_text_on_accent = 2131099705;
        public static int color_detail_text_primary = 2131099706;
        public static int color_detail_text_secondary = 2131099707;
        public static int color_detail_text_subtle = 2131099708;
        public static int color_input_background = 2131099709;
        public static int color_launcher_green = 2131099710;
        public static int color_launcher_grid = 2131099711;
        public static int color_launcher_shadow = 2131099712;
        public static int color_login_background = 2131099713;
        public static int color_more_background = 2131099714;
        public static int color_overview_overlay = 2131099715;
        public static int color_page_gradient_end = 2131099716;
        public static int color_page_gradient_middle = 2131099717;
        public static int color_page_gradient_start = 2131099718;
        public static int color_player_background = 2131099719;
        public static int color_quality_badge = 2131099720;
        public static int color_quality_badge_text = 2131099721;
        public static int color_red = 2131099722;
        public static int color_screen_background = 2131099723;
        public static int color_selected_tag = 2131099724;
        public static int color_surface_primary = 2131099725;
        public static int color_text_dark_gray = 2131099726;
        public static int color_text_disabled = 2131099727;
        public static int color_text_muted = 2131099728;
        public static int color_text_on_focus = 2131099729;
        public static int color_text_on_light = 2131099730;
        public static int color_text_primary = 2131099731;
        public static int color_text_subtle = 2131099732;
        public static int color_transparent = 2131099733;
        public static int color_tv_focus = 2131099734;
        public static int color_tv_focus_text = 2131099735;
        public static int color_tv_surface_border = 2131099736;
        public static int color_tv_surface_glass = 2131099737;
        public static int color_white = 2131099738;
        public static int color_yellow = 2131099739;
        public static int unselected_bg = 2131100646;
        public static int white = 2131100647;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_search = 2131230842;
        public static int bg_selected_tag = 2131230843;
        public static int ic_launcher_background = 2131230948;
        public static int ic_launcher_foreground = 2131230949;
        public static int ic_tv_folder = 2131230959;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_update = 2131361898;
        public static int button_second = 2131361900;
        public static int et_search = 2131361985;
        public static int iv_icon = 2131362091;
        public static int iv_poster = 2131362092;
        public static int rv_files = 2131362241;
        public static int rv_second_category = 2131362242;
        public static int rv_type = 2131362243;
        public static int textview_second = 2131362340;
        public static int tv_name = 2131362361;
        public static int tv_rating = 2131362362;
        public static int tv_title = 2131362363;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int fragment_second = 2131558455;
        public static int item_first_category = 2131558458;
        public static int item_poster = 2131558459;
        public static int item_second_category = 2131558460;
        public static int view_media_detail_player = 2131558533;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
        public static int ic_placeholder = 2131689474;
        public static int icon_logo = 2131689475;
        public static int icon_radio_checked = 2131689476;
        public static int icon_radio_no_checked = 2131689477;
        public static int logo = 2131689478;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_settings = 2131820571;
        public static int app_name = 2131820573;
        public static int first_fragment_label = 2131820651;
        public static int lorem_ipsum = 2131820655;
        public static int next = 2131820769;
        public static int previous = 2131820775;
        public static int second_fragment_label = 2131820780;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_YiDengTV = 2131886199;
        public static int Theme_YiDengTV = 2131886814;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int net_config = 2132017159;

        private xml() {
        }
    }
}
