package kr.torlatix.cancelbox;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 0x7f050023;
        public static int surface = 0x7f050067;
        public static int surface2 = 0x7f050068;
        public static int surface3 = 0x7f050069;
        public static int line = 0x7f050048;
        public static int line2 = 0x7f050049;
        public static int ink = 0x7f050047;
        public static int muted = 0x7f050056;
        public static int hint = 0x7f050046;
        public static int teal = 0x7f050070;
        public static int teal_deep = 0x7f050071;
        public static int teal_soft = 0x7f050072;
        public static int amber = 0x7f05001b;
        public static int amber_soft = 0x7f05001c;
        public static int err = 0x7f05003e;
        public static int err_soft = 0x7f05003f;
        public static int coral = 0x7f050039;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f070081;
        public static int bg_btn_teal = 0x7f070052;
        public static int bg_btn_off = 0x7f070050;
        public static int bg_btn_outline = 0x7f070051;
        public static int bg_btn_err = 0x7f07004f;
        public static int bg_chip_on = 0x7f070057;
        public static int bg_chip = 0x7f070056;
        public static int bg_card_urgent = 0x7f070055;
        public static int bg_card_done = 0x7f070054;
        public static int bg_card = 0x7f070053;
        public static int bg_ico_teal = 0x7f07005c;
        public static int bg_ico_grey = 0x7f07005b;
        public static int bg_ico_err = 0x7f07005a;
        public static int bg_field = 0x7f070058;
        public static int bg_stat = 0x7f07005d;
        public static int bg_group = 0x7f070059;
    }

    public static final class id {
        private id() {}

        public static int scroll = 0x7f08009d;
        public static int station = 0x7f0800be;
        public static int live = 0x7f08007d;
        public static int menu = 0x7f08007f;
        public static int nTotal = 0x7f080084;
        public static int nUnseen = 0x7f080085;
        public static int no = 0x7f080087;
        public static int chips = 0x7f080053;
        public static int empty = 0x7f080062;
        public static int items = 0x7f080076;
        public static int updBox = 0x7f0800e3;
        public static int updTitle = 0x7f0800e5;
        public static int updBody = 0x7f0800e2;
        public static int updGo = 0x7f0800e4;
        public static int tabHome = 0x7f0800c2;
        public static int tabStats = 0x7f0800c6;
        public static int tabRefresh = 0x7f0800c4;
        public static int tabSettings = 0x7f0800c5;
        public static int title = 0x7f0800d9;
        public static int sub = 0x7f0800bf;
        public static int state = 0x7f0800bc;
        public static int head = 0x7f08006a;
        public static int topPump = 0x7f0800de;
        public static int fields = 0x7f080066;
        public static int msg = 0x7f080082;
        public static int states = 0x7f0800bd;
        public static int save = 0x7f08009a;
        public static int notes = 0x7f08008a;
        public static int photos = 0x7f080091;
        public static int say = 0x7f08009b;
        public static int send = 0x7f0800ac;
        public static int sendPhoto = 0x7f0800ad;
        public static int report = 0x7f080096;
        public static int server = 0x7f0800ae;
        public static int key = 0x7f080077;
        public static int connect = 0x7f080056;
        public static int memo = 0x7f08007e;
        public static int acctLogin = 0x7f080029;
        public static int acctFindId = 0x7f080027;
        public static int acctPassword = 0x7f08002a;
        public static int acctSignup = 0x7f08002b;
        public static int acctForgot = 0x7f080028;
        public static int ico = 0x7f08006e;
        public static int card = 0x7f08004f;
        public static int when = 0x7f0800ec;
        public static int where = 0x7f0800ed;
        public static int shots = 0x7f0800b0;
        public static int action = 0x7f08002c;
        public static int approvalBox = 0x7f080046;
        public static int approval = 0x7f080045;
        public static int approvalSay = 0x7f080048;
        public static int approvalSave = 0x7f080047;
        public static int reply = 0x7f080095;
        public static int sms = 0x7f0800b4;
    }

    public static final class layout {
        private layout() {}

        public static int activity_list = 0x7f0b001d;
        public static int activity_detail = 0x7f0b001c;
        public static int activity_setup = 0x7f0b001e;
        public static int item_report = 0x7f0b0022;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d0024;
        public static int notify_channel_urgent = 0x7f0d0084;
        public static int notify_channel_stream = 0x7f0d0083;
        public static int notify_channel = 0x7f0d0082;
        public static int tab_home = 0x7f0d0098;
        public static int tab_refresh = 0x7f0d0099;
        public static int tab_stats = 0x7f0d009b;
        public static int tab_settings = 0x7f0d009a;
        public static int dash_total = 0x7f0d004b;
        public static int dash_unseen = 0x7f0d004c;
        public static int dash_toppump = 0x7f0d004a;
        public static int dash_today = 0x7f0d0049;
        public static int live_off = 0x7f0d0080;
        public static int live_on = 0x7f0d0081;
        public static int chip_all = 0x7f0d0034;
        public static int chip_new = 0x7f0d0035;
        public static int chip_urgent = 0x7f0d0036;
        public static int card_where = 0x7f0d0033;
        public static int card_when = 0x7f0d0032;
        public static int card_shots = 0x7f0d0030;
        public static int card_noshot = 0x7f0d002f;
        public static int card_go_new = 0x7f0d002d;
        public static int card_go_working = 0x7f0d002e;
        public static int card_go_done = 0x7f0d002c;
        public static int card_urgent = 0x7f0d0031;
        public static int list_empty = 0x7f0d007d;
        public static int list_refresh = 0x7f0d007e;
        public static int stats_total = 0x7f0d0093;
        public static int stats_unseen = 0x7f0d0095;
        public static int stats_unreadable = 0x7f0d0094;
        public static int stats_bytype = 0x7f0d008d;
        public static int stats_byday = 0x7f0d008c;
        public static int stats_byunit = 0x7f0d008e;
        public static int stats_hot = 0x7f0d0091;
        public static int stats_empty = 0x7f0d0090;
        public static int stats_title = 0x7f0d0092;
        public static int stats_done = 0x7f0d008f;
        public static int stats_working = 0x7f0d0096;
        public static int detail_att_full = 0x7f0d0058;
        public static int detail_att_big = 0x7f0d0056;
        public static int detail_att_budget = 0x7f0d0057;
        public static int detail_need_reason = 0x7f0d005b;
        public static int detail_contact = 0x7f0d0059;
        public static int detail_memo = 0x7f0d005a;
        public static int detail_photos = 0x7f0d005f;
        public static int detail_photo_read_fail = 0x7f0d005e;
        public static int detail_notes = 0x7f0d005d;
        public static int detail_no_notes = 0x7f0d005c;
        public static int detail_say = 0x7f0d0071;
        public static int detail_sending = 0x7f0d0075;
        public static int detail_send = 0x7f0d0072;
        public static int detail_send_fail = 0x7f0d0073;
        public static int detail_send_photo = 0x7f0d0074;
        public static int detail_report = 0x7f0d0065;
        public static int detail_report_title = 0x7f0d006d;
        public static int detail_report_ok = 0x7f0d006a;
        public static int detail_report_done = 0x7f0d0068;
        public static int detail_report_abuse = 0x7f0d0066;
        public static int detail_report_body = 0x7f0d0067;
        public static int detail_report_fail = 0x7f0d0069;
        public static int detail_sms_no_phone = 0x7f0d0079;
        public static int detail_sms_opened = 0x7f0d007a;
        public static int detail_sms = 0x7f0d0077;
        public static int title_setup = 0x7f0d009d;
        public static int acct_password = 0x7f0d0020;
        public static int acct_title = 0x7f0d0022;
        public static int detail_approval = 0x7f0d004d;
        public static int detail_approval_hint = 0x7f0d004f;
        public static int acct_noweb = 0x7f0d001f;
        public static int acct_hint = 0x7f0d001d;
        public static int setup_connect = 0x7f0d0086;
        public static int setup_ok = 0x7f0d008a;
        public static int acct_forgot = 0x7f0d001c;
        public static int acct_findid = 0x7f0d001b;
        public static int detail_save = 0x7f0d006f;
        public static int title_detail = 0x7f0d009c;
        public static int detail_reply_hint = 0x7f0d0064;
        public static int detail_sent = 0x7f0d0076;
        public static int detail_sms_fail = 0x7f0d0078;
        public static int setup_fail = 0x7f0d0087;
        public static int setup_hint = 0x7f0d0088;
        public static int setup_key = 0x7f0d0089;
        public static int setup_server = 0x7f0d008b;
        public static int detail_sms_purged = 0x7f0d007b;
        public static int detail_purged = 0x7f0d0062;
        public static int acct_signup = 0x7f0d0021;
        public static int acct_login = 0x7f0d001e;
        public static int detail_saved = 0x7f0d0070;
        public static int detail_reply_empty = 0x7f0d0063;
        public static int detail_play_voice = 0x7f0d0060;
        public static int detail_play_voice_sec = 0x7f0d0061;
        public static int detail_voice_fail = 0x7f0d007c;
        public static int detail_approval_reading = 0x7f0d0053;
        public static int detail_approval_read = 0x7f0d0052;
        public static int detail_approval_more = 0x7f0d0050;
        public static int list_settings = 0x7f0d007f;
        public static int detail_report_wrong = 0x7f0d006e;
        public static int detail_report_spam = 0x7f0d006c;
        public static int detail_approval_dup = 0x7f0d004e;
        public static int detail_approval_none = 0x7f0d0051;
        public static int detail_report_pick = 0x7f0d006b;
        public static int detail_approval_save = 0x7f0d0054;
        public static int detail_approval_saved = 0x7f0d0055;
        public static int upd_body = 0x7f0d009e;
        public static int upd_go = 0x7f0d009f;
        public static int upd_title = 0x7f0d00a0;
    }

    public static final class style {
        private style() {}

        public static int Theme_CounterBox = 0x7f0e010a;
    }
}
