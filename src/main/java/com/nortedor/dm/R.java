package com.nortedor.dm;

public final class R {
    private R() {}

    public static final class color {
        public static final int background_gradient_end = 2131099678;
        public static final int background_gradient_start = 2131099679;
        public static final int default_background = 2131099694;
        public static final int fastlane_background = 2131099722;
        public static final int search_opaque = 2131099831;
        public static final int selected_background = 2131099836;
        private color() {}
    }

    public static final class drawable {
        public static final int app_icon = 2131230810;
        public static final int app_icon_new = 2131230811;
        public static final int bottom_left_rounded_corner_10dp = 2131230814;
        public static final int bottom_left_rounded_corner_stroke_10dp = 2131230815;
        public static final int bottom_right_rounded_corner_10dp = 2131230816;
        public static final int bottom_right_rounded_corner_stroke_10dp = 2131230817;
        public static final int btn_cancel_selection = 2131230818;
        public static final int btn_close = 2131230819;
        public static final int btn_close_selection = 2131230820;
        public static final int btn_login_selection = 2131230821;
        public static final int btn_ok_selection = 2131230822;
        public static final int place_holder = 2131230976;
        public static final int rounded_corner_ok_bg = 2131230977;
        public static final int rounded_corner_orange_dark_bg = 2131230978;
        public static final int rounded_corner_orange_dark_with_stroke_bg = 2131230979;
        public static final int rounded_corner_orange_light_bg = 2131230980;
        public static final int rounded_corner_red_bg = 2131230981;
        public static final int rounded_corner_red_stroke_bg = 2131230982;
        public static final int rounded_corner_white_bg = 2131230983;
        public static final int rounded_corner_white_device_name_bg = 2131230984;
        public static final int splash_logo = 2131230985;
        private drawable() {}
    }

    public static final class id {
        public static final int btnCancel = 2131427423;
        public static final int btnCheck = 2131427424;
        public static final int btnCheckStatic = 2131427425;
        public static final int btnLogin = 2131427426;
        public static final int btnOK = 2131427427;
        public static final int etDeviceName = 2131427487;
        public static final int etPassword = 2131427488;
        public static final int etUsername = 2131427489;
        public static final int imageView = 2131427596;
        public static final int info = 2131427597;
        public static final int ivClose = 2131427605;
        public static final int ivPicture = 2131427606;
        public static final int main_browse_fragment = 2131427650;
        public static final int playerView = 2131427696;
        public static final int progressBar = 2131427698;
        public static final int surface_view = 2131427755;
        public static final int text = 2131427770;
        public static final int tvDescription = 2131427799;
        public static final int tvReqRes = 2131427800;
        public static final int tvTitle = 2131427801;
        private id() {}
    }

    public static final class layout {
        public static final int activity_demo = 2131623964;
        public static final int activity_login = 2131623965;
        public static final int activity_main = 2131623966;
        public static final int activity_splash_screen = 2131623967;
        public static final int dialog_device_name = 2131623983;
        public static final int dialog_notification = 2131623984;
        public static final int presentation_with_media_router_activity = 2131624073;
        public static final int presentation_with_media_router_content = 2131624074;
        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;
        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131886119;
        public static final int cancel = 2131886122;
        public static final int description = 2131886125;
        public static final int device_name = 2131886126;
        public static final int downloading = 2131886127;
        public static final int enter_device_name = 2131886128;
        public static final int enter_here = 2131886129;
        public static final int enter_password = 2131886130;
        public static final int enter_username = 2131886131;
        public static final int logged_in_successfully = 2131886226;
        public static final int login = 2131886227;
        public static final int ok = 2131886229;
        public static final int password = 2131886231;
        public static final int permissions_not_accepted = 2131886237;
        public static final int presentation_with_media_router_now_playing_locally = 2131886238;
        public static final int presentation_with_media_router_now_playing_remotely = 2131886239;
        public static final int storage_access_required = 2131886242;
        public static final int storage_permission_denied = 2131886243;
        public static final int success = 2131886244;
        public static final int title = 2131886245;
        public static final int title_file_download = 2131886246;
        public static final int token_not_available = 2131886247;
        public static final int token_posted_successfully = 2131886248;
        public static final int username = 2131886249;
        private string() {}
    }

    public static final class style {
        public static final int Theme_AutoPlayVideo = 2131952006;
        private style() {}
    }

    public static final class xml {
        public static final int network_security_config = 2132148224;
        public static final int provider_paths = 2132148225;
        private xml() {}
    }
}
