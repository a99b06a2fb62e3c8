package com.example.slot_prot;

public final class R {
    public static final class array {
        public static final int closeconfirm_title_list=0x7f0b0003;
        public static final int confirmbutton_label_list=0x7f0b0004;
        public static final int dataerror_text_list=0x7f0b0005;
        public static final int dataerror_title_list=0x7f0b0006;
        public static final int exitconfirm_text_list=0x7f0b000c;
        public static final int exitconfirm_title_list=0x7f0b000d;
        public static final int gameover_text_list=0x7f0b000e;
        public static final int gameover_title_list=0x7f0b000f;
        public static final int help_title_list=0x7f0b0010;
        public static final int initerror_text_list=0x7f0b0011;
        public static final int initerror_title_list=0x7f0b0012;
        public static final int nobutton_label_list=0x7f0b0013;
        public static final int nomedalover_text_list=0x7f0b0014;
        public static final int nomedalover_title_list=0x7f0b0015;
        public static final int quitbutton_label_list=0x7f0b0016;
        public static final int setting_error_text_list=0x7f0b0017;
        public static final int setting_error_title_list=0x7f0b0018;
        public static final int yesbutton_label_list=0x7f0b0019;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f090020;
        public static final int activity_vertical_margin=0x7f09005a;
    }
    public static final class drawable {
        public static final int body=0x7f020109;
        public static final int coin=0x7f020352;
        public static final int coinin_back_off=0x7f020353;
        public static final int coinin_back_on=0x7f020354;
        public static final int coinin_fore=0x7f020355;
        public static final int drum=0x7f0203ab;
        public static final int exit=0x7f02049c;
        public static final int fever_b=0x7f0204af;
        public static final int fever_r=0x7f0204b0;
        public static final int fever_w=0x7f0204b1;
        public static final int help=0x7f020535;
        public static final int ic_launcher=0x7f02056e;
        public static final int icon_0=0x7f0205e7;
        public static final int icon_1=0x7f0205e8;
        public static final int icon_2=0x7f0205e9;
        public static final int icon_3=0x7f0205ea;
        public static final int icon_4=0x7f0205eb;
        public static final int icon_5=0x7f0205ec;
        public static final int icon_6=0x7f0205ed;
        public static final int icon_7=0x7f0205ee;
        public static final int lever_down=0x7f02070a;
        public static final int lever_up=0x7f02070b;
        public static final int n_0=0x7f020827;
        public static final int n_1=0x7f020828;
        public static final int n_2=0x7f020829;
        public static final int n_3=0x7f02082a;
        public static final int n_4=0x7f02082b;
        public static final int n_5=0x7f02082c;
        public static final int n_6=0x7f02082d;
        public static final int n_7=0x7f02082e;
        public static final int n_8=0x7f02082f;
        public static final int n_9=0x7f020830;
        public static final int panel_0=0x7f020879;
        public static final int panel_1=0x7f02087a;
        public static final int panel_2=0x7f02087b;
        public static final int panel_3=0x7f02087c;
        public static final int stop_button_off=0x7f0208f9;
        public static final int stop_button_on=0x7f0208fa;
        public static final int stop_button_push=0x7f0208fb;
    }
    public static final class raw {
        public static final int atari=0x7f070000;
        public static final int bgm=0x7f070002;
        public static final int button_a=0x7f07001b;
        public static final int button_b=0x7f07001c;
        public static final int button_c=0x7f07001d;
        public static final int coin_in=0x7f070026;
        public static final int coin_return=0x7f070027;
        public static final int fever_a=0x7f07002e;
        public static final int fever_b=0x7f07002f;
        public static final int jump01=0x7f070040;
        public static final int lever=0x7f070041;
        public static final int reel=0x7f070052;
        public static final int score_up=0x7f070054;
        public static final int select09=0x7f0700d4;
    }
    public static final class string {
        public static final int app_name=0x7f080411;
    }
}
