/*
 * Provides a two-image button whose size and touch region come from the first bitmap. Status bits
 * 0 and 1 show the second image, 2 shows the first, and 3 shows the second image again. A
 * touch-down calls the listener at once and marks the button pushed without checking isEnabled. An
 * enabled, pushed release then calls the listener a second time, so one tap can report twice.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Region;

public class TacticsBossImageToggleButton extends TacticsBossScreenComponent{
    Bitmap _icon_bitmap;
    Bitmap _icon_disabled_bitmap;
    Bitmap _icon_pushed_bitmap;
    private OnClickedListener _listener;

    public TacticsBossImageToggleButton(TacticsBossMainView screen,
                                        OnClickedListener listener,
                                        Bitmap img_1,
                                        Bitmap img_2){
        super(screen);

        _listener = listener;
        // The three bitmaps are built through Bitmap.createBitmap from the two sources; the
        // disabled and pushed images both come from img_2.
        _icon_bitmap = Bitmap.createBitmap(img_1);
        _icon_disabled_bitmap = Bitmap.createBitmap(img_2);
        _icon_pushed_bitmap = Bitmap.createBitmap(img_2);

        int width = img_1.getWidth();
        int height = img_1.getHeight();

        _width = width;
        _height = height;

        setComponentRegion(new Region(0, 0, _width, _height));

        setEnabled(true);
    }

    @Override
    protected void processComponent(){
    }

    @Override
    public void onComponentTouchedDown(int x, int y){
        if (_listener != null) {
            _listener.onClickedHandler(this);
        }

        setPushed(true);
    }

    @Override
    protected void onComponentTouchedUp(int x, int y, int dx, int dy, int touch_ms){
        if (isEnabled() && isPushed()) {
            setPushed(false);

            if (_listener != null) {
                _listener.onClickedHandler(this);
            }
        }
    }

    @Override
    protected void drawComponent(Canvas cv){
        switch (getStatus() & 3) {
            case 0:
            case 1:
                cv.drawBitmap(_icon_disabled_bitmap, 0, 0, null);
                break;

            case 2:
                cv.drawBitmap(_icon_bitmap, 0, 0, null);
                break;

            case 3:
                cv.drawBitmap(_icon_pushed_bitmap, 0, 0, null);
                break;
        }
    }
}
