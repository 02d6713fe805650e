package com.example.android.BluetoothChat;

public final class R {
    public static final class drawable {
        public static final int active=0x7f010000;
        public static final int app_icon=0x7f010001;
        public static final int door_icon=0x7f010002;
        public static final int main=0x7f010003;
        public static final int stand=0x7f010004;
        public static final int welcome=0x7f010005;
    }
    public static final class id {
        public static final int RelativeLayout01=0x7f020000;
        public static final int button_scan=0x7f020001;
        public static final int command=0x7f020002;
        public static final int connect=0x7f020003;
        public static final int connection_lost=0x7f020004;
        public static final int connection_situation=0x7f020005;
        public static final int discoverable=0x7f020006;
        public static final int new_devices=0x7f020007;
        public static final int paired_devices=0x7f020008;
        public static final int scan=0x7f020009;
        public static final int send_data=0x7f02000a;
        public static final int title1=0x7f02000b;
        public static final int title2=0x7f02000c;
        public static final int title_left_text=0x7f02000d;
        public static final int title_new_devices=0x7f02000e;
        public static final int title_paired_devices=0x7f02000f;
        public static final int title_right_text=0x7f020010;
        public static final int version=0x7f020011;
    }
    public static final class layout {
        public static final int custom_title=0x7f030000;
        public static final int device_list=0x7f030001;
        public static final int device_name=0x7f030002;
        public static final int main=0x7f030003;
        public static final int message=0x7f030004;
        public static final int myalert=0x7f030005;
    }
    public static final class menu {
        public static final int option_menu=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int bluetooth_data_=0x7f050001;
        public static final int bt_not_enabled_leaving=0x7f050002;
        public static final int btnConnectTheDoor=0x7f050003;
        public static final int btnMakeTabletDiscoverable=0x7f050004;
        public static final int button_scan=0x7f050005;
        public static final int command_of_server_=0x7f050006;
        public static final int connect=0x7f050007;
        public static final int connect_the_door=0x7f050008;
        public static final int discoverable=0x7f050009;
        public static final int icare_door=0x7f05000a;
        public static final int make_tablet_discoverable=0x7f05000b;
        public static final int none_found=0x7f05000c;
        public static final int none_paired=0x7f05000d;
        public static final int not_connected=0x7f05000e;
        public static final int scanning=0x7f05000f;
        public static final int select_device=0x7f050010;
        public static final int send=0x7f050011;
        public static final int setup_app=0x7f050012;
        public static final int title_connected_to=0x7f050013;
        public static final int title_connecting=0x7f050014;
        public static final int title_not_connected=0x7f050015;
        public static final int title_other_devices=0x7f050016;
        public static final int title_paired_devices=0x7f050017;
        public static final int txtvBluetoothData=0x7f050018;
        public static final int txtvCommandOfServer=0x7f050019;
        public static final int txtvICareDoor=0x7f05001a;
        public static final int txtvSetupApp=0x7f05001b;
        public static final int txtvVersion=0x7f05001c;
        public static final int version_0_0_15=0x7f05001d;
    }
    public static final class style {
        public static final int MyTheme=0x7f060000;
        public static final int windowTitleBackgroundStyle=0x7f060001;
    }
}
