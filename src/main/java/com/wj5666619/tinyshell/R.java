package com.wj5666619.tinyshell;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165329;
        public static int bg_dialog = 2131165305;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class color {
        public static int ts_background = 2131034887;
        public static int ts_surface = 2131034893;
        public static int ts_surface_high = 2131034894;
        public static int ts_stroke = 2131034892;
        public static int ts_launcher_bg = 2131034890;
        public static int ts_accent = 2131034885;
        public static int ts_accent_dark = 2131034886;
        public static int ts_text = 2131034895;
        public static int ts_muted = 2131034891;
        public static int ts_icon_bg = 2131034889;
        public static int ts_danger = 2131034888;
        private color() {}
    }

    public static final class style {
        public static int Theme_TinyShell = 2131821172;
        public static int Theme_TinyShell_Dialog = 2131821173;
        public static int Theme_TinyShell_Dialog_Full = 2131821174;
        private style() {}
    }

    public static final class id {
        public static int btnAdd = 2131230808;
        public static int btnExternal = 2131230810;
        public static int btnScan = 2131230814;
        public static int btnSync = 2131230817;
        public static int btnUpdate = 2131230821;
        public static int btnStatus = 2131230816;
        public static int btnSearch = 2131230815;
        public static int toolList = 2131231182;
        public static int emptyView = 2131230888;
        public static int card = 2131230824;
        public static int iconBox = 2131230929;
        public static int iconImage = 2131230930;
        public static int monogram = 2131230983;
        public static int name = 2131231015;
        public static int description = 2131230860;
        public static int syncPassword = 2131231139;
        public static int syncUser = 2131231142;
        public static int syncError = 2131231137;
        public static int syncStatus = 2131231140;
        public static int syncNote = 2131231138;
        public static int toolTitle = 2131231186;
        public static int subtitle = 2131231136;
        public static int btnBack = 2131230809;
        public static int btnSyncClose = 2131230818;
        public static int btnSyncNow = 2131230819;
        public static int btnSyncSave = 2131230820;
        public static int openTabs = 2131231032;
        public static int openTabsScroll = 2131231033;
        public static int syncUrl = 2131231141;
        public static int errorPanel = 2131230894;
        public static int errorMessage = 2131230893;
        public static int btnRetry = 2131230813;
        public static int webView = 2131231213;
        public static int progress = 2131231066;
        public static int toolName = 2131231183;
        public static int toolAddress = 2131231178;
        public static int toolDescription = 2131231180;
        public static int toolTabs = 2131231184;
        public static int toolTabsScroll = 2131231185;
        public static int btnReader = 2131230811;
        public static int toolColor = 2131231179;
        public static int toolError = 2131231181;
        public static int btnReload = 2131230812;
        public static int statusDot = 2131231131;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_tool = 2131427357;
        public static int dialog_sync = 2131427374;
        public static int dialog_tool = 2131427375;
        public static int item_tool = 2131427378;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131755037;
        public static int local_library = 2131755077;
        public static int add_tool = 2131755035;
        public static int sync = 2131755192;
        public static int empty_tools = 2131755059;
        public static int back = 2131755040;
        public static int reload = 2131755184;
        public static int open_browser = 2131755178;
        public static int update_check = 2131755193;
        public static int update_checking = 2131755194;
        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        private xml() {}
    }
}
