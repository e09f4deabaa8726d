package niki.maps.tamperebusradar;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int androidmarker = 0x7f07004f;
        public static int androidmarker1 = 0x7f070050;
        public static int androidmarker_tram = 0x7f070051;
        public static int arrow = 0x7f070052;

        private drawable() {
        }
    }

    public static final class id {
        public static int busListLayout = 0x7f080044;
        public static int busmap = 0x7f080045;
        public static int buttonLayout = 0x7f080046;
        public static int deselectall = 0x7f080054;
        public static int line_settings = 0x7f08006e;
        public static int menu_add = 0x7f080071;
        public static int menu_defaults = 0x7f080072;
        public static int menu_delete = 0x7f080073;
        public static int menu_update_lines = 0x7f080074;
        public static int savebuslines = 0x7f080088;
        public static int selectBuses = 0x7f080097;
        public static int selectall = 0x7f080099;
        public static int textView1 = 0x7f0800ba;

        private id() {
        }
    }

    public static final class layout {
        public static int buslinelist = 0x7f0b001c;
        public static int main = 0x7f0b0020;

        private layout() {
        }
    }

    public static final class menu {
        public static int buslinelist_menu = 0x7f0c0000;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int add = 0x7f0e001b;
        public static int added = 0x7f0e001c;
        public static int app_name = 0x7f0e001e;
        public static int are_you_sure_reset_defaults = 0x7f0e001f;
        public static int cancel = 0x7f0e0027;
        public static int close = 0x7f0e0028;
        public static int could_not_connect = 0x7f0e003b;
        public static int delete_selected_lines = 0x7f0e003c;
        public static int deleted = 0x7f0e003d;
        public static int deselect_all = 0x7f0e003e;
        public static int do_you_want_to_add_new_lines = 0x7f0e003f;
        public static int do_you_want_to_fetch_new_lines = 0x7f0e0040;
        public static int fetching_data = 0x7f0e0041;
        public static int first_time_bus_line_helper_popup = 0x7f0e0042;
        public static int google_maps_key = 0x7f0e0043;
        public static int line_number = 0x7f0e0044;
        public static int line_number_update = 0x7f0e0045;
        public static int loading_locations = 0x7f0e0046;
        public static int menu_add_new_line = 0x7f0e0047;
        public static int menu_delete_lines = 0x7f0e0048;
        public static int menu_reset_ad_consent = 0x7f0e0049;
        public static int menu_reset_lines = 0x7f0e004a;
        public static int menu_update_lines = 0x7f0e004b;
        public static int new_lines_found = 0x7f0e004c;
        public static int new_version_help_text = 0x7f0e004d;
        public static int new_version_number_text = 0x7f0e004e;
        public static int no_new_lines_found = 0x7f0e004f;
        public static int number_already_on_the_list = 0x7f0e0050;
        public static int ok = 0x7f0e0051;
        public static int restored_defaults = 0x7f0e0052;
        public static int result = 0x7f0e0053;
        public static int save = 0x7f0e0054;
        public static int select_all = 0x7f0e0056;
        public static int select_lines = 0x7f0e0057;
        public static int select_the_lines_which_you_wish_to_observe = 0x7f0e0058;
        public static int selected_lines = 0x7f0e0059;
        public static int settings = 0x7f0e005a;
        public static int thats_you = 0x7f0e005c;
        public static int timetables = 0x7f0e005d;

        private string() {
        }
    }

    public static final class xml {
        public static int provider_paths = 0x7f110000;

        private xml() {
        }
    }
}
