/*
 * Provides a tappable icon whose size and touch region come from its bitmap. A touch-down on an
 * enabled button marks it pushed, and the following touch-up fires the click listener once while
 * clearing the push. Drawing picks one of three paints from the low two status bits, darkening the
 * icon to half brightness or to three quarters.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Region;

public class TacticsBossImageIconButton extends TacticsBossScreenComponent {
    private Bitmap _iconBitmap;
    private Paint _pushed_paint;
    private Paint _disabled_paint;

    public TacticsBossImageIconButton(TacticsBossMainView screen,
                                      OnClickedListener listener,
                                      Bitmap bmp,
                                      int x,
                                      int y){
        super(screen);

        _onClickedListener = listener;

        if (bmp == null) {
            bmp = null;
        }

        if (bmp != null) {
            _iconBitmap = bmp;

            _width = _iconBitmap.getWidth();
            _height = _iconBitmap.getHeight();
            setComponentRegion(new Region(0, 0, _width-1, _height-1));

            // Scales red, green and blue by 0.5 and keeps alpha. The second setScale reuses the
            // same matrix for a 0.75 filter, and each Paint gets its own filter object.
            ColorMatrix cm = new ColorMatrix();
            cm.setScale(0.5f, 0.5f, 0.5f, 1.0f);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            _pushed_paint = new Paint();
            _pushed_paint.setColorFilter(f);

            cm.setScale(0.75f, 0.75f, 0.75f, 1.0f);
            f = new ColorMatrixColorFilter(cm);
            _disabled_paint = new Paint();
            _disabled_paint.setColorFilter(f);
        }

        setPosition(x, y);
        setEnabled(true);
    }

    @Override
    public void setOnClickedListener(OnClickedListener listener){
        _onClickedListener = listener;
    }

    @Override
    protected void processComponent(){
    }

    @Override
    public void onComponentTouchedDown(int x, int y){
        if (isEnabled()) {
            setPushed(true);
        }
    }

    @Override
    public void onComponentTouchedUp(int x, int y, int dx, int dy, int elapsed_time){
        // Requiring isPushed means a release without a preceding enabled touch-down never fires
        // the listener.
        if (isEnabled() && isPushed()) {
            setPushed(false);
            if (_onClickedListener != null) {
                _onClickedListener.onClickedHandler(this);
            }
        }
    }

    @Override
    protected void drawComponent(Canvas cv) {
        // Low two bits: 0 or 1 draw at half brightness, 2 draws the bitmap unfiltered, and 3 draws
        // at 0.75.
        switch (getStatus() & 3) {
            case 0:
            case 1:
                cv.drawBitmap(_iconBitmap, 0, 0, _pushed_paint);
                break;

            case 2:
                if (_iconBitmap != null) {
                    cv.drawBitmap(_iconBitmap, 0, 0, null);
                }
                break;

            case 3:
                cv.drawBitmap(_iconBitmap, 0, 0, _disabled_paint);
                break;
        }
    }
}
