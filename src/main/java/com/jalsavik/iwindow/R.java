package com.jalsavik.iwindow;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int half_transparent=0x7f040000;
        public static final int splash_background=0x7f040001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050002;
        public static final int activity_vertical_margin=0x7f050003;
        public static final int barcode_cameraview_bottom=0x7f050000;
        public static final int barcode_result_bottom=0x7f050001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int splash=0x7f020001;
        public static final int splash_landscape=0x7f020002;
    }
    public static final class id {
        public static final int barcode_btn_cancel=0x7f090007;
        public static final int barcode_btn_ok=0x7f090006;
        public static final int barcode_btn_scan=0x7f090005;
        public static final int barcode_container=0x7f090000;
        public static final int barcode_inner_view=0x7f090001;
        public static final int barcode_menu=0x7f090004;
        public static final int barcode_result=0x7f090003;
        public static final int cameraPreview=0x7f090002;
        public static final int exit_program=0x7f09000b;
        public static final int main_view=0x7f090008;
        public static final int splash_view=0x7f09000a;
        public static final int web_view=0x7f090009;
    }
    public static final class layout {
        public static final int activity_barcode_scanner=0x7f030000;
        public static final int activity_main=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int activity_barcode_scanner_finish=0x7f060003;
        public static final int activity_barcode_scanner_result=0x7f060002;
        public static final int activity_barcode_scanner_scan=0x7f060004;
        public static final int app_name=0x7f060000;
        public static final int barcode_btn_cancel=0x7f060007;
        public static final int barcode_btn_ok=0x7f060006;
        public static final int barcode_btn_scan=0x7f060005;
        public static final int exit=0x7f060008;
        public static final int no=0x7f06000d;
        public static final int program_exit_dialog_text=0x7f06000b;
        public static final int program_exit_dialog_title=0x7f06000a;
        public static final int splash_view_desc=0x7f060009;
        public static final int title_activity_barcode_scanner=0x7f060001;
        public static final int yes=0x7f06000c;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int TransparentActivity=0x7f070002;
    }
}
