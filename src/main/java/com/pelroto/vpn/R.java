package com.pelroto.vpn;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int black = 0x7f050021;

        public static int ic_launcher_background = 0x7f050060;

        public static int white = 0x7f0503b2;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 0x7f070093;

        public static int ic_launcher_foreground = 0x7f070094;
    }

    public static final class id {

        private id() {
        }

        public static int btnBuy = 0x7f080069;

        public static int btnConnect = 0x7f08006a;

        public static int btnRecoverPayment = 0x7f08006b;

        public static int btnRefreshPremium = 0x7f08006c;

        public static int btnTrial = 0x7f08006d;

        public static int chronometer = 0x7f08007d;

        public static int footerText = 0x7f0800d1;

        public static int locationCard = 0x7f080101;

        public static int premiumCard = 0x7f080177;

        public static int serverRowsContainer = 0x7f08019e;

        public static int tvCurrentServer = 0x7f0801fa;

        public static int tvPremiumStatus = 0x7f0801fb;

        public static int tvServerLabel = 0x7f0801fc;

        public static int tvServerList = 0x7f0801fd;

        public static int tvServerListTitle = 0x7f0801fe;

        public static int tvServerPickerRow = 0x7f0801ff;

        public static int tvServerPickerTitle = 0x7f080200;

        public static int tvStatus = 0x7f080201;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 0x7f0b001c;

        public static int bottom_sheet_server_picker = 0x7f0b001d;

        public static int item_server_picker_row = 0x7f0b0030;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_foreground = 0x7f0d0001;

        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f0f001c;
    }

    public static final class style {

        private style() {
        }

        public static int Base_Theme_MyVpnApp = 0x7f100077;

        public static int Theme_MyVpnApp = 0x7f1002b9;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 0x7f120000;

        public static int data_extraction_rules = 0x7f120001;

        public static int network_security_config = 0x7f120006;
    }
}
