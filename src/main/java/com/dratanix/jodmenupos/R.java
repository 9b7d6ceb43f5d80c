package com.dratanix.jodmenupos;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand = 0x7f050021;
        public static int brand_dark = 0x7f050022;
        public static int danger = 0x7f050038;
        public static int ink = 0x7f050043;
        public static int ink_soft = 0x7f050044;
        public static int line = 0x7f050045;
        public static int success = 0x7f050062;
        public static int surface = 0x7f050063;
        public static int white = 0x7f05006c;

        private color() {
        }
    }

    public static final class drawable {
        public static int card = 0x7f070057;
        public static int ic_back = 0x7f07006d;
        public static int ic_launcher_background = 0x7f070074;
        public static int ic_launcher_foreground = 0x7f070075;
        public static int ic_launcher_monochrome = 0x7f070076;
        public static int ic_stat_print = 0x7f07007a;

        private drawable() {
        }
    }

    public static final class id {
        public static int back = 0x7f080041;
        public static int bt_action = 0x7f080045;
        public static int bt_status = 0x7f080046;
        public static int device_list = 0x7f080054;
        public static int error_message = 0x7f080059;
        public static int error_settings = 0x7f08005a;
        public static int error_view = 0x7f08005b;
        public static int open_bt_settings = 0x7f08007a;
        public static int paper = 0x7f08007b;
        public static int paper_58 = 0x7f08007c;
        public static int paper_80 = 0x7f08007d;
        public static int printer_cards = 0x7f08007f;
        public static int printer_cuts = 0x7f080080;
        public static int printer_section = 0x7f080081;
        public static int printer_title = 0x7f080082;
        public static int refresh = 0x7f080086;
        public static int retry = 0x7f080087;
        public static int root = 0x7f08008a;
        public static int route_hint = 0x7f08008b;
        public static int route_list = 0x7f08008c;
        public static int route_section = 0x7f08008d;
        public static int selected_printer = 0x7f08009d;
        public static int site = 0x7f0800a2;
        public static int site_local = 0x7f0800a3;
        public static int site_production = 0x7f0800a4;
        public static int test_print = 0x7f0800bc;
        public static int test_result = 0x7f0800bd;
        public static int version = 0x7f0800cc;
        public static int web = 0x7f0800d2;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_settings = 0x7f0b001d;
        public static int item_printer = 0x7f0b001f;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int advanced_body = 0x7f0d001b;
        public static int advanced_title = 0x7f0d001c;
        public static int allow_bluetooth = 0x7f0d001d;
        public static int app_name = 0x7f0d0021;
        public static int back = 0x7f0d0022;
        public static int device_row = 0x7f0d003c;
        public static int device_row_selected = 0x7f0d003d;
        public static int error_message = 0x7f0d003e;
        public static int error_title = 0x7f0d003f;
        public static int no_app_for_link = 0x7f0d0040;
        public static int no_file_picker = 0x7f0d0041;
        public static int no_paired_devices = 0x7f0d0042;
        public static int no_printer_selected = 0x7f0d0043;
        public static int open_app_permission = 0x7f0d0044;
        public static int open_app_settings = 0x7f0d0045;
        public static int open_bluetooth_settings = 0x7f0d0046;
        public static int paper_58 = 0x7f0d0047;
        public static int paper_80 = 0x7f0d0048;
        public static int printer_cuts = 0x7f0d0049;
        public static int printer_limit = 0x7f0d004a;
        public static int refresh_list = 0x7f0d004b;
        public static int retry = 0x7f0d004c;
        public static int route_hint_stations = 0x7f0d004d;
        public static int route_pick_title = 0x7f0d004e;
        public static int route_receipt = 0x7f0d004f;
        public static int route_row = 0x7f0d0050;
        public static int route_station = 0x7f0d0051;
        public static int route_ticket = 0x7f0d0052;
        public static int selected_printer = 0x7f0d0054;
        public static int settings_title = 0x7f0d0055;
        public static int site_changed = 0x7f0d0056;
        public static int site_local = 0x7f0d0057;
        public static int site_production = 0x7f0d0058;
        public static int status_bluetooth_off = 0x7f0d005a;
        public static int status_need_permission = 0x7f0d005b;
        public static int status_no_bluetooth = 0x7f0d005c;
        public static int step_pair_body = 0x7f0d005d;
        public static int step_pair_title = 0x7f0d005e;
        public static int step_paper_body = 0x7f0d005f;
        public static int step_paper_title = 0x7f0d0060;
        public static int step_route_body = 0x7f0d0061;
        public static int step_route_title = 0x7f0d0062;
        public static int step_select_body = 0x7f0d0063;
        public static int step_select_title = 0x7f0d0064;
        public static int test_ok = 0x7f0d0065;
        public static int test_print = 0x7f0d0066;
        public static int test_printing = 0x7f0d0067;
        public static int ticket_service_channel = 0x7f0d0068;
        public static int ticket_service_logged_out = 0x7f0d0069;
        public static int ticket_service_print_failed = 0x7f0d006a;
        public static int ticket_service_printed = 0x7f0d006b;
        public static int ticket_service_reconnecting = 0x7f0d006c;
        public static int ticket_service_title = 0x7f0d006d;
        public static int ticket_service_waiting = 0x7f0d006e;
        public static int ticket_service_waiting_sound = 0x7f0d006f;
        public static int turn_on_bluetooth = 0x7f0d0070;
        public static int version_line = 0x7f0d0071;

        private string() {
        }
    }

    public static final class style {
        public static int Text_JodMenu_Body = 0x7f0e00bc;
        public static int Text_JodMenu_Section = 0x7f0e00bd;
        public static int Theme_JodMenuPOS = 0x7f0e010d;
        public static int Widget_JodMenu_OutlineButton = 0x7f0e0162;
        public static int Widget_JodMenu_PrimaryButton = 0x7f0e0163;
        public static int Widget_JodMenu_TextButton = 0x7f0e0164;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f100000;

        private xml() {
        }
    }
}
