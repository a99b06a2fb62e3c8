package com.example.pokergame;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f090020;
        public static final int activity_vertical_margin=0x7f09005a;
    }
    public static final class drawable {
        public static final int back_ground=0x7f0200df;
        public static final int c101=0x7f020135;
        public static final int c102=0x7f020136;
        public static final int c103=0x7f020137;
        public static final int c104=0x7f020138;
        public static final int c105=0x7f020139;
        public static final int c106=0x7f02013a;
        public static final int c107=0x7f02013b;
        public static final int c108=0x7f02013c;
        public static final int c109=0x7f02013d;
        public static final int c110=0x7f020148;
        public static final int c111=0x7f020149;
        public static final int c112=0x7f02014a;
        public static final int c113=0x7f02014b;
        public static final int c201=0x7f0201b0;
        public static final int c202=0x7f0201b1;
        public static final int c203=0x7f0201b2;
        public static final int c204=0x7f0201b3;
        public static final int c205=0x7f0201b4;
        public static final int c206=0x7f0201b5;
        public static final int c207=0x7f0201b6;
        public static final int c208=0x7f0201b7;
        public static final int c209=0x7f0201b8;
        public static final int c210=0x7f0201c3;
        public static final int c211=0x7f0201c4;
        public static final int c212=0x7f0201c5;
        public static final int c213=0x7f0201c6;
        public static final int c301=0x7f0201ef;
        public static final int c302=0x7f0201f0;
        public static final int c303=0x7f0201f1;
        public static final int c304=0x7f0201f2;
        public static final int c305=0x7f0201f3;
        public static final int c306=0x7f0201f4;
        public static final int c307=0x7f0201f5;
        public static final int c308=0x7f0201f6;
        public static final int c309=0x7f0201f7;
        public static final int c310=0x7f0201f8;
        public static final int c311=0x7f0201f9;
        public static final int c312=0x7f0201fa;
        public static final int c313=0x7f0201fb;
        public static final int c401=0x7f020206;
        public static final int c402=0x7f020207;
        public static final int c403=0x7f020208;
        public static final int c404=0x7f020209;
        public static final int c405=0x7f02020a;
        public static final int c406=0x7f02020b;
        public static final int c407=0x7f02020c;
        public static final int c408=0x7f02020d;
        public static final int c409=0x7f02020e;
        public static final int c410=0x7f02020f;
        public static final int c411=0x7f020210;
        public static final int c412=0x7f020211;
        public static final int c413=0x7f020212;
        public static final int c501=0x7f02021d;
        public static final int c502=0x7f02021e;
        public static final int cardback=0x7f020253;
        public static final int coin=0x7f020352;
        public static final int decide_button1=0x7f020397;
        public static final int decide_button_en=0x7f020398;
        public static final int dialog_back=0x7f0203a7;
        public static final int enemy_face=0x7f020497;
        public static final int face1_1=0x7f0204a3;
        public static final int face1_2=0x7f0204a4;
        public static final int face1_3=0x7f0204a5;
        public static final int face1_4=0x7f0204a6;
        public static final int face2_1=0x7f0204a7;
        public static final int face2_2=0x7f0204a8;
        public static final int face2_3=0x7f0204a9;
        public static final int face2_4=0x7f0204aa;
        public static final int face3_1=0x7f0204ab;
        public static final int face3_2=0x7f0204ac;
        public static final int face3_3=0x7f0204ad;
        public static final int face3_4=0x7f0204ae;
        public static final int fold_button1=0x7f0204cb;
        public static final int fold_button_en=0x7f0204cc;
        public static final int gameover_button1=0x7f02051c;
        public static final int gameover_button_en=0x7f02051d;
        public static final int ic_launcher=0x7f02056e;
        public static final int no_button=0x7f02083c;
        public static final int no_button_en=0x7f02083d;
        public static final int poker_coin=0x7f020886;
        public static final int rule_button1=0x7f0208c8;
        public static final int rule_button_en=0x7f0208c9;
        public static final int shine_button=0x7f0208d7;
        public static final int shine_card=0x7f0208d9;
        public static final int shine_coin=0x7f0208db;
        public static final int talk_bar=0x7f020902;
        public static final int yes_button=0x7f020a6f;
        public static final int yes_button_en=0x7f020a70;
    }
    public static final class id {
        public static final int action_settings=0x7f0e04f1;
    }
    public static final class menu {
        public static final int main=0x7f100000;
    }
    public static final class raw {
        public static final int button=0x7f07001a;
        public static final int coin=0x7f070025;
        public static final int etc_bgm1=0x7f07002c;
        public static final int get_trump=0x7f070032;
        public static final int lose=0x7f070042;
        public static final int result=0x7f070053;
        public static final int select_card=0x7f0700d5;
        public static final int set_hand=0x7f0700d6;
        public static final int set_trump=0x7f0700d8;
        public static final int win=0x7f0700e6;
    }
    public static final class string {
        public static final int CPUHandText=0x7f080400;
        public static final int CPUStrong=0x7f080401;
        public static final int CPUTalk=0x7f080402;
        public static final int CPUText=0x7f080403;
        public static final int action_settings=0x7f080410;
        public static final int app_name=0x7f080411;
        public static final int backGround=0x7f080412;
        public static final int button_text1=0x7f080413;
        public static final int button_text2=0x7f080414;
        public static final int button_text3=0x7f080415;
        public static final int button_text4=0x7f080416;
        public static final int callButton=0x7f080417;
        public static final int card=0x7f080418;
        public static final int coin=0x7f08041b;
        public static final int deck=0x7f08041c;
        public static final int endText=0x7f08041d;
        public static final int enemyFace=0x7f08041e;
        public static final int equalText=0x7f08041f;
        public static final int foldButton=0x7f080420;
        public static final int letBattleText=0x7f080422;
        public static final int nextButton=0x7f080423;
        public static final int playerChoiceText=0x7f080424;
        public static final int playerHandText=0x7f080425;
        public static final int plusText=0x7f080426;
        public static final int raiseButton=0x7f080427;
        public static final int resultText=0x7f080428;
        public static final int rule_button_text=0x7f080429;
        public static final int text1=0x7f08042d;
        public static final int text10=0x7f08042e;
        public static final int text11=0x7f08042f;
        public static final int text2=0x7f080430;
        public static final int text3=0x7f080431;
        public static final int text4=0x7f080432;
        public static final int text5=0x7f080433;
        public static final int text6=0x7f080434;
        public static final int text7=0x7f080435;
        public static final int text8=0x7f080436;
        public static final int text9=0x7f080437;
        public static final int titleButton=0x7f080438;
    }
    public static final class style {
        /** Base application theme. */
        public static final int AppBaseTheme=0x7f0a000b;
        /** Application theme. */
        public static final int AppTheme=0x7f0a00a6;
    }
}
