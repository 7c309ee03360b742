package com.valbetor.ht_ydt;

public final class R {

    public static final class color {
        public static final int background = 2131099677;
        public static final int bg_alert = 2131099682;
        public static final int bg_row = 2131099683;
        public static final int black = 2131099684;
        public static final int colorPrimaryBlue = 2131099739;
        public static final int color_button = 2131099740;
        public static final int color_green = 2131099741;
        public static final int color_header = 2131099742;
        public static final int color_orange = 2131099743;
        public static final int color_orange2 = 2131099744;
        public static final int color_red = 2131099745;
        public static final int color_row = 2131099746;
        public static final int color_text_menu = 2131099747;
        public static final int color_themes = 2131099748;
        public static final int color_white = 2131099749;
        public static final int color_yel = 2131099750;
        public static final int color_yel2 = 2131099751;
        public static final int gray = 2131099801;
        public static final int green = 2131099804;
        public static final int red = 2131100491;
        public static final int status_completed = 2131100500;
        public static final int status_imported = 2131100501;
        public static final int status_working = 2131100502;
        public static final int txt_color = 2131100518;
        public static final int white = 2131100520;

        private color() {
        }
    }

    public static final class drawable {
        public static final int back = 2131230842;
        public static final int background_header = 2131230843;
        public static final int background_row = 2131230844;
        public static final int button_background_blue = 2131230854;
        public static final int button_background_gray = 2131230855;
        public static final int button_background_green = 2131230856;
        public static final int button_background_menu_ = 2131230857;
        public static final int button_background_ok = 2131230858;
        public static final int button_background_orange = 2131230859;
        public static final int button_background_yellow = 2131230860;
        public static final int ic_launcher_background = 2131230937;
        public static final int ic_launcher_foreground = 2131230938;
        public static final int img_background = 2131230947;
        public static final int img_background_gray = 2131230948;
        public static final int scanner = 2131231024;
        public static final int textview_background_gray = 2131231028;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btn_cancel = 2131296367;
        public static final int btn_change_location = 2131296368;
        public static final int btn_clear = 2131296369;
        public static final int btn_close = 2131296370;
        public static final int btn_confirm = 2131296371;
        public static final int btn_delivery_outbound = 2131296372;
        public static final int btn_inbound = 2131296373;
        public static final int btn_inbound_manual = 2131296374;
        public static final int btn_inbound_rework = 2131296375;
        public static final int btn_inbound_rework_ng = 2131296376;
        public static final int btn_inbound_sch = 2131296377;
        public static final int btn_login = 2131296378;
        public static final int btn_ng_in_process = 2131296379;
        public static final int btn_ok = 2131296380;
        public static final int btn_outbound = 2131296381;
        public static final int btn_outbound_manual = 2131296382;
        public static final int btn_outbound_work = 2131296383;
        public static final int btn_print = 2131296384;
        public static final int btn_printer_setting = 2131296385;
        public static final int btn_qc_sch = 2131296386;
        public static final int btn_restore_default_factory = 2131296387;
        public static final int btn_settings_cancel = 2131296388;
        public static final int btn_settings_submit = 2131296389;
        public static final int btn_stock_check = 2131296390;
        public static final int btn_stock_management = 2131296391;
        public static final int btn_stocktaking = 2131296392;
        public static final int checkBox = 2131296502;
        public static final int constraintLayout = 2131296516;
        public static final int edt_actual_qty = 2131296572;
        public static final int edt_date_from = 2131296573;
        public static final int edt_date_to = 2131296574;
        public static final int edt_lot_date = 2131296575;
        public static final int edt_order_no = 2131296576;
        public static final int edt_password = 2131296577;
        public static final int edt_qty_ng = 2131296578;
        public static final int edt_qty_ok = 2131296579;
        public static final int edt_userid = 2131296580;
        public static final int edtc_lot_no = 2131296581;
        public static final int edtc_qty = 2131296582;
        public static final int imb_back = 2131296636;
        public static final int item_row = 2131296644;
        public static final int layout11 = 2131296651;
        public static final int layout_alert = 2131296652;
        public static final int layout_button = 2131296653;
        public static final int layout_category = 2131296654;
        public static final int layout_crusher = 2131296655;
        public static final int layout_crusher_data = 2131296656;
        public static final int layout_date = 2131296657;
        public static final int layout_edit = 2131296658;
        public static final int layout_fg = 2131296659;
        public static final int layout_header = 2131296660;
        public static final int layout_location = 2131296661;
        public static final int layout_lot_no = 2131296662;
        public static final int layout_normal_data = 2131296663;
        public static final int layout_order_no = 2131296664;
        public static final int layout_part = 2131296665;
        public static final int layout_part_name = 2131296666;
        public static final int layout_part_nane = 2131296667;
        public static final int layout_part_no = 2131296668;
        public static final int layout_print_label = 2131296669;
        public static final int layout_product_name = 2131296670;
        public static final int layout_qty = 2131296671;
        public static final int layout_qty0 = 2131296672;
        public static final int layout_qty_ng = 2131296673;
        public static final int layout_qty_ok = 2131296674;
        public static final int layout_supplier = 2131296675;
        public static final int layout_total = 2131296676;
        public static final int layout_total_crusher = 2131296677;
        public static final int layout_virgin = 2131296678;
        public static final int layout_virgin_qty = 2131296679;
        public static final int lbl_main_title = 2131296680;
        public static final int lbl_settings = 2131296681;
        public static final int linearLayout = 2131296688;
        public static final int linearLayout2 = 2131296689;
        public static final int linearLayout3 = 2131296690;
        public static final int linearLayout4 = 2131296691;
        public static final int listView = 2131296694;
        public static final int ll_server_mode = 2131296696;
        public static final int main = 2131296699;
        public static final int movie_title = 2131296738;
        public static final int rd_ftp = 2131296827;
        public static final int rd_http = 2131296828;
        public static final int row_item = 2131296839;
        public static final int scr_contents = 2131296845;
        public static final int scr_contents_crusher = 2131296846;
        public static final int scrollView2 = 2131296852;
        public static final int scrollView3 = 2131296853;
        public static final int scroll_view_data = 2131296854;
        public static final int search = 2131296856;
        public static final int spinner_cate = 2131296896;
        public static final int spinner_lo_ng = 2131296897;
        public static final int spinner_lo_ok = 2131296898;
        public static final int spinner_location = 2131296899;
        public static final int spinner_new_location = 2131296900;
        public static final int spinner_percent_rate = 2131296901;
        public static final int swipeContainer = 2131296925;
        public static final int switch_crusher = 2131296927;
        public static final int tbl_header_row = 2131296942;
        public static final int tbl_header_row_crusher = 2131296943;
        public static final int tbl_stock_fifo = 2131296944;
        public static final int tbl_stock_fifo_crusher = 2131296945;
        public static final int textView = 2131296953;
        public static final int textView001 = 2131296954;
        public static final int textView09 = 2131296955;
        public static final int textView1 = 2131296956;
        public static final int textView10 = 2131296957;
        public static final int textView11 = 2131296958;
        public static final int textView12 = 2131296959;
        public static final int textView14 = 2131296960;
        public static final int textView15 = 2131296961;
        public static final int textView16 = 2131296962;
        public static final int textView17 = 2131296963;
        public static final int textView2 = 2131296964;
        public static final int textView21 = 2131296965;
        public static final int textView2111 = 2131296966;
        public static final int textView21110 = 2131296967;
        public static final int textView22 = 2131296968;
        public static final int textView220 = 2131296969;
        public static final int textView3 = 2131296970;
        public static final int textView4 = 2131296971;
        public static final int textView41 = 2131296972;
        public static final int textView5 = 2131296973;
        public static final int textView52 = 2131296974;
        public static final int textView6 = 2131296975;
        public static final int textView69 = 2131296976;
        public static final int textView7 = 2131296977;
        public static final int textView71 = 2131296978;
        public static final int textView715 = 2131296979;
        public static final int textView78 = 2131296980;
        public static final int textView8 = 2131296981;
        public static final int textView9 = 2131296982;
        public static final int txt_act_crusher = 2131297019;
        public static final int txt_act_qty = 2131297020;
        public static final int txt_box = 2131297021;
        public static final int txt_box_no = 2131297022;
        public static final int txt_control_unit = 2131297023;
        public static final int txt_control_unit2 = 2131297024;
        public static final int txt_crusher = 2131297025;
        public static final int txt_crusher_code = 2131297026;
        public static final int txt_crusher_qty = 2131297027;
        public static final int txt_crusher_unit = 2131297028;
        public static final int txt_date = 2131297029;
        public static final int txt_device = 2131297030;
        public static final int txt_fg_code = 2131297031;
        public static final int txt_header = 2131297032;
        public static final int txt_index = 2131297033;
        public static final int txt_label_issue_tmp = 2131297034;
        public static final int txt_label_qty = 2131297035;
        public static final int txt_location = 2131297036;
        public static final int txt_location0 = 2131297037;
        public static final int txt_lot_no = 2131297038;
        public static final int txt_message = 2131297039;
        public static final int txt_no = 2131297040;
        public static final int txt_old_location = 2131297041;
        public static final int txt_order_no = 2131297042;
        public static final int txt_part = 2131297043;
        public static final int txt_part_name = 2131297044;
        public static final int txt_part_no = 2131297045;
        public static final int txt_parts_name = 2131297046;
        public static final int txt_parts_no = 2131297047;
        public static final int txt_password = 2131297048;
        public static final int txt_path = 2131297049;
        public static final int txt_plan_qty = 2131297050;
        public static final int txt_product_name = 2131297051;
        public static final int txt_qty = 2131297052;
        public static final int txt_qty_ng = 2131297053;
        public static final int txt_server = 2131297054;
        public static final int txt_server_mode = 2131297055;
        public static final int txt_settings_device_no = 2131297056;
        public static final int txt_status = 2131297057;
        public static final int txt_stock_qty = 2131297058;
        public static final int txt_supplier = 2131297059;
        public static final int txt_total = 2131297060;
        public static final int txt_total_crusher = 2131297061;
        public static final int txt_unit = 2131297062;
        public static final int txt_unit_control = 2131297063;
        public static final int txt_unit_ng = 2131297064;
        public static final int txt_unit_ok = 2131297065;
        public static final int txt_user = 2131297066;
        public static final int txt_version = 2131297067;
        public static final int txt_virgin_code = 2131297068;
        public static final int txt_virgin_qty = 2131297069;
        public static final int txt_virgin_unit = 2131297070;
        public static final int txtc_part_no = 2131297071;
        public static final int txtc_unit = 2131297072;
        public static final int view_data = 2131297079;
        public static final int view_schedule = 2131297081;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_change_location = 2131492892;
        public static final int activity_inbound_detail = 2131492893;
        public static final int activity_inbound_manual = 2131492894;
        public static final int activity_inbound_menu = 2131492895;
        public static final int activity_inbound_rework = 2131492896;
        public static final int activity_inbound_schedule_detail = 2131492897;
        public static final int activity_login = 2131492898;
        public static final int activity_main = 2131492899;
        public static final int activity_ng_in_process = 2131492900;
        public static final int activity_outbound_crusher = 2131492901;
        public static final int activity_outbound_detail = 2131492902;
        public static final int activity_outbound_injection = 2131492903;
        public static final int activity_outbound_manual = 2131492904;
        public static final int activity_outbound_menu = 2131492905;
        public static final int activity_printer_setting = 2131492906;
        public static final int activity_qcdetail = 2131492907;
        public static final int activity_schedule = 2131492908;
        public static final int activity_setting = 2131492909;
        public static final int activity_stock_check = 2131492910;
        public static final int activity_stock_menu = 2131492911;
        public static final int activity_stocktaking = 2131492912;
        public static final int content_label = 2131492979;
        public static final int content_rework = 2131492980;
        public static final int content_schedule = 2131492981;
        public static final int content_stock = 2131492982;
        public static final int content_stocktaking_label = 2131492983;
        public static final int dialog_search = 2131493000;
        public static final int layout_dialog_error = 2131493005;
        public static final int layout_dialog_progress = 2131493006;
        public static final int model = 2131493026;
        public static final int spinner_list = 2131493084;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int DELIMITER_SCAN_TOKEN = 2131820544;
        public static final int DELIMITER_SCAN_TOKEN_PART = 2131820545;
        public static final int app_name = 2131820575;
        public static final int insert = 2131820626;
        public static final int tag = 2131820743;
        public static final int user_agent = 2131820744;
        public static final int version = 2131820747;
        public static final int x_requested_with = 2131820748;

        private string() {
        }
    }

    public static final class style {
        public static final int Base_Theme_HT_YDT = 2131886169;
        public static final int Theme_HT_YDT = 2131886710;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132017152;
        public static final int data_extraction_rules = 2132017153;

        private xml() {
        }
    }

    private R() {
    }
}
