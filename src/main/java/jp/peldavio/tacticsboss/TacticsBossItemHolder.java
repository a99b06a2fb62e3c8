/*
 * Provides a sliding item panel: a holder strip with up to five item buttons, plus a switch tab to
 * its right, all sized from the parent view's width. It starts shifted left by the holder's width,
 * so the tab sits at the base x. open and close set _slide_status, and each processComponent call
 * moves the panel by _speed until it reaches the open offset or the closed one. Tapping an item
 * button reaches onClickedHandler, which forwards it to the ItemButtonClickedListener, removes
 * that button and starts closing.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import jp.peldavio.dorakenbrowser2.R;

public class TacticsBossItemHolder extends TacticsBossScreenComponentContainer implements TacticsBossScreenComponent.OnClickedListener{
    private TacticsBossMainActivity _activity = TacticsBossMainActivity.instance;

    private Bitmap _holder_bitmap;
    private Bitmap _switch_bitmap;
    private Rect _holder_rect;
    private Rect _switch_rect;

    private int _default_x;
    private int _holder_width;
    private int _switch_width;
    private int _holder_height;
    private int _switch_height;
    private int _speed;
    private int _dx;
    /**
     * _slide_status values: 0 closed, 2 opening, 1 open, -1 closing; processComponent moves the
     * panel only in 2 and -1.
     */
    private int _slide_status;
    private Rect[] _item_button_rects;
    private Rect[] _item_name_rects;
    private String[] _item_names;
    private int _button_width;
    private int _button_height;
    private TacticsBossImageIconButton[] _item_buttons;

    private ItemButtonClickedListener _listener;

    private Paint _item_name_paint;
    private int[] _item_name_colors;

    public interface ItemButtonClickedListener{
        public void onItemButtonClicked(TacticsBossScreenComponent comp);
    }

    public TacticsBossItemHolder(TacticsBossMainView screen, TacticsBossDisplayView parent){
        super(screen);

        setVisible(false);

        setPosition(0, 0);
        _width = parent.getWidth();

        Bitmap holder_raw_bitmap = BitmapFactory.decodeResource(_activity.getResources(), R.drawable.item_buttons);
        Bitmap switch_raw_bitmap = BitmapFactory.decodeResource(_activity.getResources(), R.drawable.item_buttons_r);

        // Splits the parent width in the ratio of the two raw widths. For example, raw widths 900
        // and 100 with a 1000-pixel parent give a 900 holder and a 100 switch; the heights then
        // keep each bitmap's aspect ratio.
        _holder_width = (int)(_width * (holder_raw_bitmap.getWidth()/(double)(holder_raw_bitmap.getWidth() + switch_raw_bitmap.getWidth())));
        _switch_width = _width - _holder_width;
        _dx = -_holder_width;
        _slide_status = 0;

        _holder_height = (int)(_holder_width * ((double)holder_raw_bitmap.getHeight()/(double)holder_raw_bitmap.getWidth()));
        _switch_height = (int)(_switch_width * ((double)switch_raw_bitmap.getHeight()/(double)switch_raw_bitmap.getWidth()));

        _holder_bitmap = Bitmap.createScaledBitmap(holder_raw_bitmap, _holder_width, _holder_height, true);
        // The raw decode is recycled only when scaling produced a different bitmap, since
        // createScaledBitmap can return its source unchanged.
        if (_holder_bitmap != holder_raw_bitmap)
            holder_raw_bitmap.recycle();
        _switch_bitmap = Bitmap.createScaledBitmap(switch_raw_bitmap, _switch_width, _switch_height, true);
        if (_switch_bitmap != switch_raw_bitmap)
            switch_raw_bitmap.recycle();

        _height = _holder_height;

        _holder_rect = new Rect(0, 0, _holder_width, _height);
        // The switch touch rectangle, and the component region below, reach 1.6 switch widths past
        // the holder, which is wider than the switch bitmap itself.
        _switch_rect = new Rect(_holder_width, 0, _holder_width+(int)(_switch_width*1.6), _height);

        setComponentRegion(new Region(0, 0, _holder_width + (int)(_switch_width*1.6), _height));

        // For a 1000-pixel width: (int)45.45 + 2 = 47 pixels per step. Opening from -900 to the
        // 60-pixel open offset then takes 21 steps, the last one clamped.
        _speed = (int)(_width / 22.0) + 2;

        _button_width = (int)(_holder_width * 0.185);
        _button_height = (int)(_button_width * 0.8);
        _item_button_rects = new Rect[5];
        _item_name_rects = new Rect[5];
        _item_names = new String[5];
        _item_buttons = new TacticsBossImageIconButton[5];
        for (int i=0; i<5; i++){
            // Buttons step by 98% of a button width, so neighbours overlap slightly. The name
            // strip covers 60% to 95% of the button height, and text is drawn centred on its
            // bottom edge.
            int xx = (int)(_width * 0.035 + _button_width * 0.98 * i);
            int yy = (int)(_height * 0.03);
            _item_button_rects[i] = new Rect(xx, yy, _button_width+xx, _button_height+yy);
            _item_name_rects[i] = new Rect(xx, (int)(yy+_button_height*0.6), _button_width+xx, (int)(yy+_button_height*0.95));
        }

        _item_name_paint = new Paint();
        _item_name_paint.setTextSize(_button_width/8 + 1);
        _item_name_paint.setTextAlign(Paint.Align.CENTER);
        _item_name_paint.setStyle(Paint.Style.FILL);
        _item_name_paint.setARGB(0xe0, 0xff, 0xff, 0xff);

        _item_name_colors = new int[4];
        _item_name_colors[0] = Color.argb(0xe0, 0xff, 0xff, 0xff);
        _item_name_colors[1] = Color.argb(0xe0, 0xff, 0xff, 0xff);
        _item_name_colors[2] = Color.argb(0xe0, 0xff, 0xff, 0xff);
        _item_name_colors[3] = Color.argb(0xe0, 0xc0, 0xc0, 0xc0);

        // Re-applies the inherited position through the override so that _default_x records it,
        // then shifts the drawn position left by the holder width for the closed state.
        setPosition(_x, _y);
        setScrollingPosition(_default_x + _dx, _y);
    }

    public int getButtonWidth(){
        return _button_width;
    }

    public int getButtonHeight(){
        return _button_height;
    }

    public void setItemButtonClickedListener(ItemButtonClickedListener listener){
        _listener = listener;
    }

    /**
     * _default_x is the base x that the slide offset is added to; setScrollingPosition moves the
     * component without changing it.
     */
    @Override
    public void setPosition(int x, int y){
        _default_x = x;

        super.setPosition(x, y);
    }

    public void open(){
        _slide_status = 2;
    }

    private void setScrollingPosition(int x, int y){
        super.setPosition(x, y);
    }

    /**
     * Only the first five entries are read and numbers outside 2..20 are skipped. Names and
     * buttons are stored and placed by count n, so skipped entries leave no gap on
     * screen.
     */
    public void setItemArray(int[] items){
        if (items != null) {
            int N = items.length;
            if (N > 5)
                N = 5;

            int n = 0;
            for (int i=0; i<N; i++) {
                int item_no = items[i];

                if (item_no < 2 || item_no >= 21)
                    continue;

                String item_id = TacticsBossGameModel.ITEM_NAME_DICIONARY[item_no];
                _item_names[n] = TacticsBossGameModel.ITEM_LABEL_DICIONARY[item_no];

                Bitmap item_icon_image = _activity.getImage(item_id, "resource", _button_width, _button_height);
                // A missing icon also skips the entry without advancing n. Earlier buttons are not
                // removed, so a second call writes over slots from 0 and adds more components.
                if (item_icon_image != null) {
                    TacticsBossImageIconButton item_button = new TacticsBossImageIconButton(getScreen(), this, item_icon_image, _button_width, _button_height);
                    item_button.setTag(item_no);
                    _item_buttons[n] = item_button;
                    addComponent(item_button, _item_button_rects[n].left, _item_button_rects[n].top);
                    n ++;
                }
            }
        }
    }

    public int getSlideStatus(){
        return _slide_status;
    }

    @Override
    protected void processComponent(){
        switch (_slide_status){
            case -1:
                // Closing clamps at -_holder_width and sets status 0; opening clamps at 6% of the
                // width and sets status 1.
                _dx -= _speed;
                if (_dx <= -_holder_width){
                    _dx = -_holder_width;
                    _slide_status = 0;
                }
                setScrollingPosition(_default_x + _dx, _y);
                break;

            case 2:
                _dx += _speed;
                if (_dx >= _width*0.06){
                    _dx = (int)(_width*0.06);
                    _slide_status = 1;
                }
                setScrollingPosition(_default_x + _dx, _y);
                break;
        }
    }

    public void close(){
        _slide_status = -1;
    }

    @Override
    public void drawComponentOverlay(Canvas cv){
        // Labels flash between white and grey, switching every 800 ms of app time.
        if ((_activity.getAppMS()/800) % 2 == 0)
            _item_name_paint.setARGB(0xe0, 0xff, 0xff, 0xff);
        else
            _item_name_paint.setARGB(0xe0, 0xc0, 0xc0, 0xc0);

        for (int i=0; i<5; i++){
            // Buttons hidden by removeItemButton keep their slot but lose their label here.
            if (_item_names[i] != null && _item_buttons[i] != null && _item_buttons[i].isVisible()) {
                cv.drawText(_item_names[i], _item_name_rects[i].centerX(), _item_name_rects[i].bottom, _item_name_paint);
            }
        }
    }

    @Override
    protected void drawComponent(Canvas cv){
        cv.drawBitmap(_holder_bitmap, _holder_rect.left, _holder_rect.top, null);
        cv.drawBitmap(_switch_bitmap, _switch_rect.left, _switch_rect.top, null);
    }

    @Override
    protected void onComponentTouchedDown(int x, int y){
    }

    @Override
    protected void onComponentTouchedUp(int x, int y, int dx, int dy, int touch_ms){
        if (_switch_rect.contains(x, y))
            onSwitchClicked();
    }

    private void onSwitchClicked() {
        // Only an open or opening panel reacts to the switch, by starting to close; taps while
        // closed or closing do nothing.
        switch (_slide_status) {
            case 1:
                _slide_status = -1;
                break;

            case 2:
                _slide_status = -1;
                break;
        }
    }

    public TacticsBossImageIconButton getRevivalW() {
        TacticsBossImageIconButton ret;

        // Returns the first visible button tagged 4, or null; the tag is unboxed as an int.
        for (int i=0; i<_item_buttons.length; i++){
            if (_item_buttons[i] == null || !_item_buttons[i].isVisible())
                continue;

            int item_no = (int)_item_buttons[i].getTag();
            if (item_no == 4){
                ret = _item_buttons[i];
                return ret;
            }
        }

        ret = null;

        return ret;
    }

    public TacticsBossImageIconButton getRevivalS() {
        TacticsBossImageIconButton ret = null;

        // Same search, for item 5.
        for (int i = 0; i < _item_buttons.length; i++) {
            if (_item_buttons[i] == null || !_item_buttons[i].isVisible())
                continue;

            int item_no = (int) _item_buttons[i].getTag();
            if (item_no == 5) {
                ret = _item_buttons[i];
                return ret;
            }
        }

        return ret;
    }

    public void removeItemButton(int item_no) {
        // Every button with the tag is hidden and detached but stays in _item_buttons, which is
        // why the lookups above check isVisible.
        for (TacticsBossImageIconButton comp : _item_buttons) {
            if (comp == null)
                continue;

            if ((int)comp.getTag() == item_no) {
                comp.setVisible(false);
                removeComponent(comp);
            }
        }
    }

    @Override
    public void onClickedHandler(TacticsBossScreenComponent comp){
        // Untagged components are ignored, and the 2..20 range matches the filter in setItemArray.
        // The listener is told before the button is removed and the panel starts closing.
        if (comp.getTag() != null) {
            int item_no = (int)comp.getTag();
            // item 4 (revival W) is only usable when the activity allows it
            if (item_no >= 2 && item_no < 21 &&
                    (item_no != 4 || _activity.canUseRevivalW())) {
                if (_listener != null) {
                    _listener.onItemButtonClicked(comp);
                }

                removeComponent(comp);
                close();
            }
        }
    }
}
