/*
 * Builds a panel of talk messages in six categories that slides up and down, and turns a tap on a
 * message into a talk command for the game. init scales the background and button images to the
 * view width, creates six category toggle buttons and six stacked button holders, then
 * setTalkItems sorts the message keys and places one text button per message in the holder chosen
 * by key/100. Only one holder is visible at a time; the category toggles pick it through
 * onClickedHandler and setCategory. processComponent moves the panel one step per call according
 * to _slide_status, which open, close and taps on the top switch strip change. init must run
 * before the other methods, because the holders and images it creates are used without null
 * checks.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Region;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Each button created here gets this panel as a constructor argument, and their clicks are handled
 * in onClickedHandler.
 */
public class TacticsBossTalkPanel extends TacticsBossScreenComponentContainer implements TacticsBossScreenComponent.OnClickedListener
{
    /**
     * Messages
     */
    public static HashMap<Integer, String> TalkMap;

    private TacticsBossDisplayView _view;
    private TacticsBossImageToggleButton _cat_button_ai;
    private TacticsBossImageToggleButton _cat_button_emo;
    private TacticsBossImageToggleButton _cat_button_gag;
    private TacticsBossImageToggleButton _cat_button_ch;
    private TacticsBossImageToggleButton _cat_button_siji;
    private TacticsBossImageToggleButton _cat_button_sen;

    private TacticsBossTalkButtonsHolder _talk_buttons_ai;
    private TacticsBossTalkButtonsHolder _talk_buttons_emo;
    private TacticsBossTalkButtonsHolder _talk_buttons_gag;
    private TacticsBossTalkButtonsHolder _talk_buttons_ch;
    private TacticsBossTalkButtonsHolder _talk_buttons_siji;
    private TacticsBossTalkButtonsHolder _talk_buttons_sen;

    private int _buttons_x;
    private int _buttons_y;
    private int _buttons_width;
    private int _buttons_height;

    private Bitmap _talk_button_bg;

    /**
     * Slide state: -1 sliding down toward _default_y, 0 resting at it, 1 held _slide_height above
     * it, 2 sliding up; processComponent moves between these.
     */
    private int _slide_status;
    private int _slide_speed;
    private int _slide_height;

    /**
     * Resting y recorded by setPosition; every slide step is an offset from this value.
     */
    private int _default_y;
    /**
     * Current slide offset from _default_y, kept between -_slide_height and 0.
     */
    private int _dy;

    private int _category_index;

    /**
     * Volatile so that a thread polling isInited sees the true written at the end of init.
     */
    private volatile boolean _inited;

    private HashMap<Integer, String> _map;

    /**
     * Tap area that reverses the slide, built in init in panel coordinates.
     */
    private Region _switch_region;

    private Bitmap _bg;

    private int _closed_num;
    /**
     * Set by any click routed to onClickedHandler; nothing in this class sets it back to false.
     */
    private boolean _is_touched;

    /**
     * Starts hidden and uninitialised; no images or children exist until init is called.
     */
    public TacticsBossTalkPanel(TacticsBossMainView screen, TacticsBossDisplayView view)
    {
        super(screen);
        _view = view;
        this.setVisible(false);
        _inited = false;
        _closed_num = 0;
        _is_touched = false;
    }

    /**
     * Lays out every child from the view's current width, so the view must already have its size;
     * a null map leaves all six holders empty.
     */
    public void init(HashMap<Integer, String> map)
    {
        TalkMap = map;
        _map = map;
        
        TacticsBossMainView screen = getScreen();
        String btn_1_name;
        String btn_2_name;

        double scale = 0;

        Bitmap bg = TacticsBossMainActivity.instance.getImage("talk_panel_bg", "resource");
        if (bg != null)
        {
            int width = _view.getWidth();
            // Keeps the image's aspect ratio at the view width: a 400x200 image on a 1080-wide
            // view becomes 1080x540.
            int height = (int)(width*((double)bg.getHeight()/bg.getWidth()));
            _bg  = Bitmap.createScaledBitmap(bg, width, height, true);
            // The unscaled bitmap is freed once the scaled copy exists, so it must not be used
            // after this.
            bg.recycle();

            this.setSize(width, height);

            // Middle 30% of the width across the top 18% of the height; width 760 and height 400
            // give x 266..494 and y 0..72.
            _switch_region = new Region((int)(_width*0.35), 0, (int)(_width*0.65), (int)(_height*0.18));

            _slide_height = (int)(_height * 1.0);
            // The +1 keeps the step at least one pixel on small panels; height 400 gives a speed
            // of 31, so a full slide takes 13 steps, the last one clamped.
            _slide_speed = (int)(_height * 0.075) + 1;

            // Factor that maps images sized for a 760-pixel-wide panel onto the real width; it
            // stays 0 when the background image is missing.
            scale = ((double)width)/760;
        }

        // Language 0 selects one image set and any other value the second set; each toggle is
        // given two images, passed to the button in that order.
        if (TacticsBossMainActivity.instance.getLang() == 0)
        {
            btn_1_name = "talk_cat_btn_aij2";
            btn_2_name = "talk_cat_btn_aij1";
        }
        else
        {
            btn_1_name = "talk_cat_btn_aie2";
            btn_2_name = "talk_cat_btn_aie1";
        }

        // Category buttons sit in one row: the first at 6.5% of the width, each next one 15%
        // further, so the sixth starts at 81.5%; all at 22% of the height.
        int cat_button_x = (int)(_width*0.065);
        int cat_button_gap = (int)(_width*0.15);
        
        Bitmap btn_1 = TacticsBossMainActivity.instance.getImage(btn_1_name, "resource");
        Bitmap btn_2 = TacticsBossMainActivity.instance.getImage(btn_2_name, "resource");

        // When either image is missing, that category button is not created and its field stays
        // null.
        if (btn_1 != null && btn_2 != null)
        {
            btn_1 = Bitmap.createScaledBitmap(btn_1, (int)(btn_1.getWidth()*scale), (int)(btn_1.getHeight()*scale), true);
            btn_2 = Bitmap.createScaledBitmap(btn_2, (int)(btn_2.getWidth()*scale), (int)(btn_2.getHeight()*scale), true);
            _cat_button_ai = new TacticsBossImageToggleButton(screen, this, btn_1, btn_2);
            int bx = cat_button_x+cat_button_gap*0;
            int by = (int)(_height*0.22);
            addComponent(_cat_button_ai, bx, by);
        }

        if (TacticsBossMainActivity.instance.getLang() == 0)
        {
            btn_1_name = "talk_cat_btn_emoj2";
            btn_2_name = "talk_cat_btn_emoj1";
        }
        else
        {
            btn_1_name = "talk_cat_btn_emoe2";
            btn_2_name = "talk_cat_btn_emoe1";
        }

        btn_1 = TacticsBossMainActivity.instance.getImage(btn_1_name, "resource");
        btn_2 = TacticsBossMainActivity.instance.getImage(btn_2_name, "resource");
        if (btn_1 != null && btn_2 != null)
        {
            btn_1 = Bitmap.createScaledBitmap(btn_1, (int)(btn_1.getWidth()*scale), (int)(btn_1.getHeight()*scale), true);
            btn_2 = Bitmap.createScaledBitmap(btn_2, (int)(btn_2.getWidth()*scale), (int)(btn_2.getHeight()*scale), true);
            _cat_button_emo = new TacticsBossImageToggleButton(screen, this, btn_1, btn_2);
            int bx = cat_button_x+cat_button_gap*1;
            int by = (int)(_height*0.22);
            addComponent(_cat_button_emo, bx, by);
        }

        if (TacticsBossMainActivity.instance.getLang() == 0)
        {
            btn_1_name = "talk_cat_btn_gagj2";
            btn_2_name = "talk_cat_btn_gagj1";
        }
        else
        {
            btn_1_name = "talk_cat_btn_gage2";
            btn_2_name = "talk_cat_btn_gage1";
        }

        btn_1 = TacticsBossMainActivity.instance.getImage(btn_1_name, "resource");
        btn_2 = TacticsBossMainActivity.instance.getImage(btn_2_name, "resource");
        if (btn_1 != null && btn_2 != null)
        {
            btn_1 = Bitmap.createScaledBitmap(btn_1, (int)(btn_1.getWidth()*scale), (int)(btn_1.getHeight()*scale), true);
            btn_2 = Bitmap.createScaledBitmap(btn_2, (int)(btn_2.getWidth()*scale), (int)(btn_2.getHeight()*scale), true);
            _cat_button_gag = new TacticsBossImageToggleButton(screen, this, btn_1, btn_2);
            int bx = cat_button_x+cat_button_gap*2;
            int by = (int)(_height*0.22);
            addComponent(_cat_button_gag, bx, by);
        }

        if (TacticsBossMainActivity.instance.getLang() == 0)
        {
            btn_1_name = "talk_cat_btn_chj2";
            btn_2_name = "talk_cat_btn_chj1";
        }
        else
        {
            btn_1_name = "talk_cat_btn_che2";
            btn_2_name = "talk_cat_btn_che1";
        }

        btn_1 = TacticsBossMainActivity.instance.getImage(btn_1_name, "resource");
        btn_2 = TacticsBossMainActivity.instance.getImage(btn_2_name, "resource");
        if (btn_1 != null && btn_2 != null)
        {
            btn_1 = Bitmap.createScaledBitmap(btn_1, (int)(btn_1.getWidth()*scale), (int)(btn_1.getHeight()*scale), true);
            btn_2 = Bitmap.createScaledBitmap(btn_2, (int)(btn_2.getWidth()*scale), (int)(btn_2.getHeight()*scale), true);
            _cat_button_ch = new TacticsBossImageToggleButton(screen, this, btn_1, btn_2);
            int bx = cat_button_x+cat_button_gap*3;
            int by = (int)(_height*0.22);
            addComponent(_cat_button_ch, bx, by);
        }

        if (TacticsBossMainActivity.instance.getLang() == 0)
        {
            btn_1_name = "talk_cat_btn_sijij2";
            btn_2_name = "talk_cat_btn_sijij1";
        }
        else
        {
            btn_1_name = "talk_cat_btn_sijie2";
            btn_2_name = "talk_cat_btn_sijie1";
        }

        btn_1 = TacticsBossMainActivity.instance.getImage(btn_1_name, "resource");
        btn_2 = TacticsBossMainActivity.instance.getImage(btn_2_name, "resource");
        if (btn_1 != null && btn_2 != null)
        {
            btn_1 = Bitmap.createScaledBitmap(btn_1, (int)(btn_1.getWidth()*scale), (int)(btn_1.getHeight()*scale), true);
            btn_2 = Bitmap.createScaledBitmap(btn_2, (int)(btn_2.getWidth()*scale), (int)(btn_2.getHeight()*scale), true);
            _cat_button_siji = new TacticsBossImageToggleButton(screen, this, btn_1, btn_2);
            int bx = cat_button_x+cat_button_gap*4;
            int by = (int)(_height*0.22);
            addComponent(_cat_button_siji, bx, by);
        }

        if (TacticsBossMainActivity.instance.getLang() == 0)
        {
            btn_1_name = "talk_cat_btn_senj2";
            btn_2_name = "talk_cat_btn_senj1";
        }
        else
        {
            btn_1_name = "talk_cat_btn_sene2";
            btn_2_name = "talk_cat_btn_sene1";
        }

        btn_1 = TacticsBossMainActivity.instance.getImage(btn_1_name, "resource");
        btn_2 = TacticsBossMainActivity.instance.getImage(btn_2_name, "resource");
        if (btn_1 != null && btn_2 != null)
        {
            btn_1 = Bitmap.createScaledBitmap(btn_1, (int)(btn_1.getWidth()*scale), (int)(btn_1.getHeight()*scale), true);
            btn_2 = Bitmap.createScaledBitmap(btn_2, (int)(btn_2.getWidth()*scale), (int)(btn_2.getHeight()*scale), true);
            _cat_button_sen = new TacticsBossImageToggleButton(screen, this, btn_1, btn_2);
            int bx = cat_button_x+cat_button_gap*5;
            int by = (int)(_height*0.22);
            addComponent(_cat_button_sen, bx, by);
        }

        Bitmap talk_button_bg = TacticsBossMainActivity.instance.getImage("talk_log_bg", "resource");
        if (talk_button_bg != null)
        {
            // Scales the message background to 1/3.3 of the panel width and stretches its height
            // by a further 1.5; with _width 760 and a 200x40 image the factor is about 1.1515,
            // giving 230x69.
            float talk_button_scale = (float)(_width/3.3/talk_button_bg.getWidth());
            _talk_button_bg = Bitmap.createScaledBitmap(talk_button_bg, (int)(talk_button_bg.getWidth()*talk_button_scale), (int)(talk_button_bg.getHeight()*talk_button_scale*1.5),true);
        }

        // The holder area is derived from the width alone, including its y and height: width 760
        // gives x 38, y 167, 684 wide and 494 tall.
        _buttons_x = (int)(_width * 0.05);
        _buttons_y = (int)(_width * 0.22);
        _buttons_width = (int)(_width * 0.9);
        _buttons_height = (int)(_width * 0.65);

        // Goes through the override, so the resting y becomes 0 before any slide starts.
        this.setPosition(0, 0);

        // The panel starts at rest with no offset.
        _slide_status = 0;
        _dy = 0;

        // All six holders share one rectangle and overlap; setCategory keeps one of them visible.
        // The size set here is replaced by the content height in setTalkItems, while the view size
        // stays at this area.
        _talk_buttons_ai = new TacticsBossTalkButtonsHolder(screen);
        _talk_buttons_ai.setSize(_buttons_width, _buttons_height);
        _talk_buttons_ai.setViewSize(_buttons_width, _buttons_height);
        _talk_buttons_ai.setPosition (_buttons_x, _buttons_y);
        this.addComponent(_talk_buttons_ai);

        _talk_buttons_emo = new TacticsBossTalkButtonsHolder(screen);
        _talk_buttons_emo.setSize(_buttons_width, _buttons_height);
        _talk_buttons_emo.setViewSize(_buttons_width, _buttons_height);
        _talk_buttons_emo.setPosition (_buttons_x, _buttons_y);
        this.addComponent(_talk_buttons_emo);

        _talk_buttons_gag = new TacticsBossTalkButtonsHolder(screen);
        _talk_buttons_gag.setSize(_buttons_width, _buttons_height);
        _talk_buttons_gag.setViewSize(_buttons_width, _buttons_height);
        _talk_buttons_gag.setPosition (_buttons_x, _buttons_y);
        this.addComponent(_talk_buttons_gag);

        _talk_buttons_ch = new TacticsBossTalkButtonsHolder(screen);
        _talk_buttons_ch.setSize(_buttons_width, _buttons_height);
        _talk_buttons_ch.setViewSize(_buttons_width, _buttons_height);
        _talk_buttons_ch.setPosition (_buttons_x, _buttons_y);
        this.addComponent(_talk_buttons_ch);

        _talk_buttons_siji = new TacticsBossTalkButtonsHolder(screen);
        _talk_buttons_siji.setSize(_buttons_width, _buttons_height);
        _talk_buttons_siji.setViewSize(_buttons_width, _buttons_height);
        _talk_buttons_siji.setPosition (_buttons_x, _buttons_y);
        this.addComponent(_talk_buttons_siji);

        _talk_buttons_sen = new TacticsBossTalkButtonsHolder(screen);
        _talk_buttons_sen.setSize(_buttons_width, _buttons_height);
        _talk_buttons_sen.setViewSize(_buttons_width, _buttons_height);
        _talk_buttons_sen.setPosition (_buttons_x, _buttons_y);
        this.addComponent(_talk_buttons_sen);

        // Selects the first category at startup, the same state a tap on its toggle produces; this
        // depends on that toggle's images having loaded.
        _cat_button_ai.setPushed(true);
        setCategory(0);

        setTalkItems(_map);

        // Set last, after every child exists, so isInited never reports a half-built panel.
        _inited = true;
    }

    public boolean isInited()
    {
        return _inited;
    }

    public int getClosedNum()
    {
        return _closed_num;
    }

    public boolean isTouched()
    {
        return _is_touched;
    }

    /**
     * Records y as the resting position as well as moving the panel; the slide uses
     * setScrollingPosition so this value stays fixed during the animation.
     */
    @Override
    public void setPosition(int x, int y)
    {
        _default_y = y;
        super.setPosition(x, y);
    }

    /**
     * Moves the panel without changing _default_y, so repeated slide steps stay relative to the
     * same resting y.
     */
    private void setScrollingPosition(int x, int y)
    {
        super.setPosition(x, y);
    }

    /**
     * Shows the holder for index 0..5 in the same order as the category toggles and hides the
     * other five; any other value changes nothing.
     */
    private void setCategory(int cat)
    {
        switch (cat)
        {
        case 0:
            _talk_buttons_ai.setVisible(true);
            _talk_buttons_emo.setVisible(false);
            _talk_buttons_gag.setVisible(false);
            _talk_buttons_ch.setVisible(false);
            _talk_buttons_siji.setVisible(false);
            _talk_buttons_sen.setVisible(false);
            break;
        case 1:
            _talk_buttons_ai.setVisible(false);
            _talk_buttons_emo.setVisible(true);
            _talk_buttons_gag.setVisible(false);
            _talk_buttons_ch.setVisible(false);
            _talk_buttons_siji.setVisible(false);
            _talk_buttons_sen.setVisible(false);
            break;
        case 2:
            _talk_buttons_ai.setVisible(false);
            _talk_buttons_emo.setVisible(false);
            _talk_buttons_gag.setVisible(true);
            _talk_buttons_ch.setVisible(false);
            _talk_buttons_siji.setVisible(false);
            _talk_buttons_sen.setVisible(false);
            break;
        case 3:
            _talk_buttons_ai.setVisible(false);
            _talk_buttons_emo.setVisible(false);
            _talk_buttons_gag.setVisible(false);
            _talk_buttons_ch.setVisible(true);
            _talk_buttons_siji.setVisible(false);
            _talk_buttons_sen.setVisible(false);
            break;
        case 4:
            _talk_buttons_ai.setVisible(false);
            _talk_buttons_emo.setVisible(false);
            _talk_buttons_gag.setVisible(false);
            _talk_buttons_ch.setVisible(false);
            _talk_buttons_siji.setVisible(true);
            _talk_buttons_sen.setVisible(false);
            break;
        case 5:
            _talk_buttons_ai.setVisible(false);
            _talk_buttons_emo.setVisible(false);
            _talk_buttons_gag.setVisible(false);
            _talk_buttons_ch.setVisible(false);
            _talk_buttons_siji.setVisible(false);
            _talk_buttons_sen.setVisible(true);
            break;
        }
    }

    public int getSlideStatus()
    {
        return _slide_status;
    }

    /**
     * Creates one text button for each non-null message, places it in a three-column grid inside
     * its category holder, then shrinks or grows each holder to the rows it needs.
     */
    public void setTalkItems(HashMap<Integer, String> map)
    {
        if (map != null)
        {
            // Keys are copied and sorted ascending so that buttons fill each grid in key order,
            // whatever order the HashMap iterates in.
            Integer maps[] = new Integer[map.keySet().size()];
            map.keySet().toArray(maps);
            Arrays.sort(maps);

            int index_ai = 0;
            int index_emo = 0;
            int index_gag = 0;
            int index_ch = 0;
            int index_siji = 0;
            int index_sen = 0;
            int buttons_height = 0;

            for (int i=0; i<maps.length; i++)
            {
                int no = maps[i];

                String message = map.get(no);
                if (message != null)
                {
                    // The message key is stored as the button's tag and read back in
                    // onClickedHandler to build the command.
                    TacticsBossTextButton button = new TacticsBossTextButton(getScreen(), this, message, _talk_button_bg, 0, 0, Color.argb(255, 192, 192, 192));
                    button.setTag(new Integer(no));
                    // The hundreds digit picks the holder: 1 to 4 go to the first four categories,
                    // 7 and 8 to the last two; a key in any other range gets a button that is
                    // never added.
                    switch (no/100)
                    {
                    case 1:
                        {
                            _talk_buttons_ai.addComponent(button);
                            // Column is index%3 at a spacing of width/3.1 and row is index/3 at a
                            // spacing of _buttons_height/7.3, both after a 2% margin; with
                            // 684x494, index 4 is column 1, row 1, so x = 13.68+220.6 = 234 and y
                            // = 9.88+67.67 = 77.
                            int x = (int)(_talk_buttons_ai.getWidth()*0.02 + (index_ai%3)*((double)_talk_buttons_ai.getWidth()/3.1));
                            int y = (int)(_talk_buttons_ai.getHeight()*0.02 + (index_ai/3)*((double)(_buttons_height)/7.3));
                            button.setPosition(x, y);
                            index_ai++;
                        }
                        break;
                    case 2:
                        {
                            _talk_buttons_emo.addComponent(button);
                            int x = (int)(_talk_buttons_ai.getWidth()*0.02 + (index_emo%3)*((double)_talk_buttons_ai.getWidth()/3.1));
                            int y = (int)(_talk_buttons_ai.getHeight()*0.02 + (index_emo/3)*((double)(_buttons_height)/7.3));
                            button.setPosition(x, y);
                            index_emo++;
                        }
                        break;
                    case 3:
                        {
                            _talk_buttons_gag.addComponent(button);
                            int x = (int)(_talk_buttons_gag.getWidth()*0.02 + (index_gag%3)*((double)_talk_buttons_gag.getWidth()/3.1));
                            int y = (int)(_talk_buttons_gag.getHeight()*0.02 + (index_gag/3)*((double)(_buttons_height)/7.3));
                            button.setPosition(x, y);
                            index_gag++;
                        }
                        break;
                    case 4:
                        {
                            _talk_buttons_ch.addComponent(button);
                            int x = (int)(_talk_buttons_ch.getWidth()*0.02 + (index_ch%3)*((double)_talk_buttons_ch.getWidth()/3.1));
                            int y = (int)(_talk_buttons_ch.getHeight()*0.02 + (index_ch/3)*((double)(_buttons_height)/7.3));
                            button.setPosition(x, y);
                            index_ch++;
                        }
                        break;
                    case 7:
                        {
                            _talk_buttons_siji.addComponent(button);
                            int x = (int)(_talk_buttons_siji.getWidth()*0.02 + (index_siji%3)*((double)_talk_buttons_siji.getWidth()/3.1));
                            int y = (int)(_talk_buttons_siji.getHeight()*0.02 + (index_siji/3)*((double)(_buttons_height)/7.3));
                            button.setPosition(x, y);
                            index_siji++;
                        }
                        break;
                    case 8:
                        {
                            _talk_buttons_sen.addComponent(button);
                            int x = (int)(_talk_buttons_sen.getWidth()*0.02 + (index_sen%3)*((double)_talk_buttons_sen.getWidth()/3.1));
                            int y = (int)(_talk_buttons_sen.getHeight()*0.02 + (index_sen/3)*((double)(_buttons_height)/7.3));
                            button.setPosition(x, y);
                            index_sen++;
                        }
                        break;
                    }
                }
            }

            // Each holder's height becomes index/3+1 rows plus the margin, where index is its
            // button count; 4 buttons give 2 rows, 9.88+2*67.67 = 145, and an empty holder is
            // still one row tall.
            buttons_height = (int)(_buttons_height*0.02 + (index_ai/3+1)*((double)(_buttons_height)/7.3));
            _talk_buttons_ai.setSize(_talk_buttons_ai.getWidth(), buttons_height);

            buttons_height = (int)(_buttons_height*0.02 + (index_emo/3+1)*((double)(_buttons_height)/7.3));
            _talk_buttons_emo.setSize(_talk_buttons_emo.getWidth(), buttons_height);

            buttons_height = (int)(_buttons_height*0.02 + (index_gag/3+1)*((double)(_buttons_height)/7.3));
            _talk_buttons_gag.setSize(_talk_buttons_gag.getWidth(), buttons_height);

            buttons_height = (int)(_buttons_height*0.02 + (index_ch/3+1)*((double)(_buttons_height)/7.3));
            _talk_buttons_ch.setSize(_talk_buttons_ch.getWidth(), buttons_height);

            buttons_height = (int)(_buttons_height*0.02 + (index_siji/3+1)*((double)(_buttons_height)/7.3));
            _talk_buttons_siji.setSize(_talk_buttons_siji.getWidth(), buttons_height);

            buttons_height = (int)(_buttons_height*0.02 + (index_sen/3+1)*((double)(_buttons_height)/7.3));
            _talk_buttons_sen.setSize(_talk_buttons_sen.getWidth(), buttons_height);
        }
    }

    /**
     * Starts the upward slide from wherever the panel currently is and resets every holder to
     * scroll position 0.
     */
    public void open()
    {
        _slide_status = 2;

        _talk_buttons_ai.setScrollY(0);
        _talk_buttons_emo.setScrollY(0);
        _talk_buttons_gag.setScrollY(0);
        _talk_buttons_ch.setScrollY(0);
        _talk_buttons_siji.setScrollY(0);
        _talk_buttons_sen.setScrollY(0);
    }

    /**
     * Starts the downward slide; processComponent stops it at the resting y.
     */
    public void close()
    {
        _slide_status = -1;
    }

    /**
     * Moves the panel by one step of _slide_speed per call while sliding; states 0 and 1 leave the
     * position unchanged.
     */
    @Override
    protected void processComponent()
    {
        switch (_slide_status)
        {
        case -1:
            _dy += _slide_speed;
            // Clamps at 0 so the panel never passes its resting y, and marks it at rest on the
            // same step it arrives.
            if (_dy >= 0)
            {
                _dy = 0;
                _slide_status = 0;
            }
            setScrollingPosition (_x, _default_y+_dy);
            break;
        case 1:
            break;
        case 2:
            _dy -= _slide_speed;
            // Clamps at the full slide height, and state 1 then holds the panel there until it is
            // told to move.
            if (_dy <= -_slide_height)
            {
                _dy = -_slide_height;
                _slide_status = 1;
            }
            setScrollingPosition (_x, _default_y+_dy);
            break;
        }
    }

    @Override
    protected void drawComponent(Canvas cv)
    {
        // Only the scaled background is drawn here, at the panel's origin.
        cv.drawBitmap(_bg, 0, 0, null);
    }

    /**
     * Left empty: the switch strip acts on touch release only.
     */
    @Override
    protected void onComponentTouchedDown(int x, int y)
    {
    }

    @Override
    protected void onComponentTouchedUp(int x, int y, int dx, int dy, int touch_ms)
    {
        // A tap on the switch strip reverses the slide: at rest or sliding down it starts sliding
        // up, raised or sliding up it starts sliding down. Reversing mid-slide continues from the
        // current _dy, and taps outside the strip do nothing here.
        if(_switch_region.contains(x, y))
        {
            switch (_slide_status)
            {
            case -1:
                _slide_status = 2;
                break;
            case 0:
                _slide_status = 2;
                break;
            case 1:
                _slide_status = -1;
                break;
            case 2:
                _slide_status = -1;
                break;
            }
        }
    }

    /**
     * Handles clicks from the category toggles and from the message buttons; the checks are
     * separate ifs, and a component matches at most one toggle.
     */
    @Override
    public void onClickedHandler(TacticsBossScreenComponent comp)
    {
        this._is_touched = true;

        // Toggles act as a radio group: the tapped one is pushed, the other five released, and its
        // holder shown; the same pattern repeats for each category below.
        if (comp == _cat_button_ai)
        {
            _cat_button_ai.setPushed(true);
            _cat_button_emo.setPushed(false);
            _cat_button_gag.setPushed(false);
            _cat_button_ch.setPushed(false);
            _cat_button_siji.setPushed(false);
            _cat_button_sen.setPushed(false);
            setCategory(0);
        }

        if (comp == _cat_button_emo)
        {
            _cat_button_ai.setPushed(false);
            _cat_button_emo.setPushed(true);
            _cat_button_gag.setPushed(false);
            _cat_button_ch.setPushed(false);
            _cat_button_siji.setPushed(false);
            _cat_button_sen.setPushed(false);
            setCategory(1);
        }

        if (comp == _cat_button_gag)
        {
            _cat_button_ai.setPushed(false);
            _cat_button_emo.setPushed(false);
            _cat_button_gag.setPushed(true);
            _cat_button_ch.setPushed(false);
            _cat_button_siji.setPushed(false);
            _cat_button_sen.setPushed(false);
            setCategory(2);
        }

        if (comp == _cat_button_ch)
        {
            _cat_button_ai.setPushed(false);
            _cat_button_emo.setPushed(false);
            _cat_button_gag.setPushed(false);
            _cat_button_ch.setPushed(true);
            _cat_button_siji.setPushed(false);
            _cat_button_sen.setPushed(false);
            setCategory(3);
        }

        if (comp == _cat_button_siji)
        {
            _cat_button_ai.setPushed(false);
            _cat_button_emo.setPushed(false);
            _cat_button_gag.setPushed(false);
            _cat_button_ch.setPushed(false);
            _cat_button_siji.setPushed(true);
            _cat_button_sen.setPushed(false);
            setCategory(4);
        }

        if (comp == _cat_button_sen)
        {
            _cat_button_ai.setPushed(false);
            _cat_button_emo.setPushed(false);
            _cat_button_gag.setPushed(false);
            _cat_button_ch.setPushed(false);
            _cat_button_siji.setPushed(false);
            _cat_button_sen.setPushed(true);
            setCategory(5);
        }

        // Message buttons are the text buttons built in setTalkItems, each tagged with its message
        // key.
        if (comp instanceof TacticsBossTextButton)
        {
            int no = 0;
            try
            {
                // A missing or non-Integer tag throws here and leaves no at 0, which the range
                // check below rejects.
                Integer no_i = (Integer)comp.getTag();
                no = no_i.intValue();
            }
            catch (Exception e){}

            // Only keys from 101 to 999 produce a command; 100 itself is excluded.
            if (no > 100 && no <= 999)
            {
                TacticsBossGameProcesser processer = TacticsBossMainActivity.instance.getGameProcesser();
                TacticsBossPlayer player = processer.getPlayer();

                TacticsBossGameCommand command = TacticsBossGameCommand.createTalkCommand(player, no);
                // Numbers the command one past the player's last command number before it is sent.
                command.setNo(player.getLastCommandNo() + 1);
                processer.sendCommand(command);
                // After the command is sent, the view is told that it came from a message button.
                _view.onCommand("talk_item_button");
            }
        }
    }
}
