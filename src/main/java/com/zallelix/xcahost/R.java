package com.zallelix.xcahost;

public final class R {
    public static final class color {
        public static final int half_transparent=0x7f040000;
    }
    public static final class dimen {
        public static final int barcode_cameraview_bottom=0x7f050000;
        public static final int barcode_result_bottom=0x7f050001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int barcode_btn_cancel;
        public static final int barcode_btn_ok;
        public static final int barcode_btn_scan;
        public static final int barcode_container;
        public static final int barcode_inner_view;
        public static final int barcode_menu;
        public static final int barcode_result;
        public static final int cameraPreview;
        public static final int web_view;
        static {
        	barcode_container=0x7f090000;
        	barcode_inner_view = 0x7f090001;
        	cameraPreview = 0x7f090002;
            barcode_result=0x7f090003;
            barcode_menu=0x7f090004;
            barcode_btn_scan=0x7f090005;
            barcode_btn_ok=0x7f090006;
            barcode_btn_cancel=0x7f090007;
            web_view=0x7f090009;
        }        
    }
    public static final class layout {
        public static final int activity_barcode_scanner;
        public static final int activity_main=0x7f030001;
        static {
        	activity_barcode_scanner = 0x7f030000;
        }
    }
    public static final class string {
        public static final int activity_barcode_scanner_finish=0x7f060003;
        public static final int activity_barcode_scanner_result=0x7f060002;
        public static final int activity_barcode_scanner_scan=0x7f060004;
        public static final int app_name=0x7f060000;
        public static final int barcode_btn_cancel=0x7f060007;
        public static final int barcode_btn_ok=0x7f060006;
        public static final int barcode_btn_scan=0x7f060005;
        public static final int title_activity_barcode_scanner=0x7f060001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int TransparentActivity=0x7f070002;
    }
}
