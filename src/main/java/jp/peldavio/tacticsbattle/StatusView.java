/*
 * Draws a two-panel battle status display for two players onto an Android Canvas, each half
 * showing the player's level and label, a portrait, up to four status icons and rounded bars for
 * HP, attack, defence and dex. The constructor allocates the arrays and calls setPosition, which
 * derives every size and offset from the given width and height, builds the gradient bar bitmaps
 * and the paints, and loads and scales the icons. draw then reads live values from
 * GameMain.instance on every call and scales each bar against the larger of the two players'
 * values. Both methods need GameMain.instance to return players 0 and 1.
 */
package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import jp.peldavio.dorakenbrowser2.R;

/**
 * Index 0 of every per-player array means player 0 in the left half, and index 1 means player 1 in
 * the right half.
 */
public class StatusView {
    private Paint mFrameBGPaint;
    /**
     * The two half-width frame rectangles in local coordinates: the left one starts at x 0 and the
     * right one starts at width / 2.
     */
    private Rect[] mStatusRect;
    private Rect[] mPlayerImageRect;
    private Rect mPlayerImageSrcRect;
    /**
     * Holds each player's ImageList[0] reference as it was when setPosition ran, so draw keeps
     * showing that bitmap even if the player's ImageList entry is replaced later.
     */
    private Bitmap[] mPlayerImageList;
    private int statusIconWidth;
    private int statusIconHeight;
    /**
     * Indexed directly by the status code, so there are 255 slots (0 to 254); only the codes
     * loaded in setPosition hold a bitmap and every other slot stays null.
     */
    private Bitmap[] mStatusIconBitmapList;
    /**
     * Four offsets forming a 2x2 grid under the portrait; its length caps how many icons draw
     * places for one player.
     */
    private Point[] mStatusIconPositionList;

    private int mNameTextSize;
    private int mStatusTextSize;
    private int mStatusValX;
    private int mStatusValWidth;
    private Paint mNameTextPaint;
    private Paint mStatusTextPaint;
    private Paint mStatusTextYellowPaint;
    private Paint mStatusTextRedPaint;
    private Paint mStatusValPaint;

    private int mStatusX;
    private int mHPY;
    private int mAttackY;
    private int mDeffenceY;
    private int mDexY;

    private GameMain mGame;

    private MainActivity mActivity;

    /**
     * The three bar bitmaps are built once at full bar size, and draw shortens them by clipping
     * instead of rebuilding them.
     */
    private Bitmap _status_bar_bmp;
    private Bitmap _hp_bar_bg_bmp;
    private Bitmap _hp_bar_val_bmp;
    private Paint _status_text_paint;
    private int _status_bar_width;
    private int _status_bar_height;
    /**
     * Left edge of the bars in each half, placed just right of that half's portrait.
     */
    private int _status_bar_x1;
    private int _status_bar_x2;
    /**
     * The four bar rows stack downward from _hp_bar_y, each _status_rect_height below the previous
     * one.
     */
    private int _hp_bar_y;
    private int _attack_bar_y;
    private int _deffence_bar_y;
    private int _dex_bar_y;
    private int _status_rect_height;

    /**
     * Offset that draw applies with Canvas.translate; every rectangle and coordinate computed in
     * setPosition is relative to it.
     */
    private int _x, _y;

    /**
     * The arrays must exist before setPosition runs because it fills them in place rather than
     * creating them.
     */
    public StatusView(MainActivity activity, int x, int y, int width, int height) {
        mActivity = activity;

        mStatusRect = new Rect[2];
        mPlayerImageRect = new Rect[2];
        mPlayerImageList = new Bitmap[2];

        mFrameBGPaint = new Paint();
        mFrameBGPaint.setARGB(255, 0, 0, 0);
        mFrameBGPaint.setStyle(Paint.Style.FILL);

        // 0xFF gives 255 slots, enough for the largest status code loaded here (212) to be used
        // directly as an index.
        mStatusIconBitmapList = new Bitmap[0xFF];
        mStatusIconPositionList = new Point[4];

        setPosition(x, y, width, height);
    }

    /**
     * The translate is not undone here, so the canvas keeps the (_x, _y) offset after draw
     * returns.
     */
    public void draw(Canvas cv){
        cv.translate(_x, _y);
        // The frame backgrounds are painted first so that the portraits, bars and text land on top
        // of them.
        cv.drawRect(mStatusRect[0], mFrameBGPaint);
        cv.drawRect(mStatusRect[1], mFrameBGPaint);

        // Nothing besides the two black frames is drawn until player 0's portrait bitmap is
        // present.
        if(mPlayerImageList != null && mPlayerImageList[0] != null){
            // Each maximum is shared by both players, so the larger value fills the whole
            // _status_bar_width and the other player's bar is proportional to it. If both values
            // are 0, the ratio is NaN and the int cast gives a width of 0.
            double max_max_hp = Math.max(
                GameMain.instance.getPlayer(0).HPMax,
                GameMain.instance.getPlayer(1).HPMax);
            double max_attack = Math.max(
                GameMain.instance.getPlayer(0).Attack,
                GameMain.instance.getPlayer(1).Attack);
            double max_deffence = Math.max(
                GameMain.instance.getPlayer(0).Deffence,
                GameMain.instance.getPlayer(1).Deffence);
            double max_dex = Math.max(
                GameMain.instance.getPlayer(0).Dex,
                GameMain.instance.getPlayer(1).Dex);

            // Both portraits use the source rect taken from player 0's image size, and each is
            // scaled into its own imageSize square.
            cv.drawBitmap(mPlayerImageList[0], mPlayerImageSrcRect, mPlayerImageRect[0], null);
            cv.drawBitmap(mPlayerImageList[1], mPlayerImageSrcRect, mPlayerImageRect[1], null);

            // For each player, valid statuses are taken in list order, and each one that has an
            // icon takes the next free grid slot, measured from the portrait's bottom-left corner.
            for(int i = 0; i < 2; i++){
                Player player = GameMain.instance.getPlayer(i);
                int iconNum = 0;
                if(player.StatusList != null){
                    for(int j = 0; j < player.StatusList.size(); j++){
                        PlayerStatus status = player.StatusList.get(j);
                        if(status != null && status.Valid){
                            // Stops scanning this player's list once all four grid slots are
                            // filled, so any further statuses are not shown.
                            if(iconNum >= mStatusIconPositionList.length) break;
                            // only statuses that have an icon loaded in setPosition
                            switch(status.Status){
                                case 195:
                                case 196:
                                case 197:
                                case 199:
                                case 203:
                                case 205:
                                case 207:
                                case 208:
                                case 209:
                                case 210:
                                case 211:
                                case 212:
                                    cv.drawBitmap(mStatusIconBitmapList[status.Status],
                                        mPlayerImageRect[i].left + mStatusIconPositionList[iconNum].x,
                                        mPlayerImageRect[i].bottom + mStatusIconPositionList[iconNum].y, null);
                                    iconNum++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // The baseline is set at the text size, which puts the name line at the very top of
            // each frame, aligned to the frame's left edge.
            cv.drawText("Lv" + GameMain.instance.getPlayer(0).Level + ":" + GameMain.instance.getPlayer(0).Label, mStatusRect[0].left, mNameTextPaint.getTextSize(), mNameTextPaint);
            cv.drawText("Lv" + GameMain.instance.getPlayer(1).Level + ":" + GameMain.instance.getPlayer(1).Label, mStatusRect[1].left, mNameTextPaint.getTextSize(), mNameTextPaint);

            // Worked example: with _status_bar_width 358 and HPMax values of 80 and 100, player
            // 0's outer bar is 358*0.8 = 286 px; at HP 40 of 80 the value bar is 286*0.5 = 143 px.
            int hp_max_bar_1_width = (int)(_status_bar_width * (GameMain.instance.getPlayer(0).HPMax / max_max_hp));
            int hp_bar_1_width = (int)(hp_max_bar_1_width * ((double)GameMain.instance.getPlayer(0).HP / (double)GameMain.instance.getPlayer(0).HPMax));
            int hp_max_bar_2_width = (int)(_status_bar_width * (GameMain.instance.getPlayer(1).HPMax / max_max_hp));
            int hp_bar_2_width = (int)(hp_max_bar_2_width * ((double)GameMain.instance.getPlayer(1).HP / (double)GameMain.instance.getPlayer(1).HPMax));

            // The rounded outline spans the maximum-HP length. Its corner radius is
            // _status_bar_height / 4, computed in integers, so a height of 48 gives 12.
            Path hp_max_1_clip = new Path();
            hp_max_1_clip.addRoundRect(
                new RectF(
                    _status_bar_x1,
                    _hp_bar_y,
                    _status_bar_x1 + hp_max_bar_1_width,
                    _hp_bar_y + _status_bar_height
                ),
                _status_bar_height / 4,
                _status_bar_height / 4,
                Path.Direction.CCW);
            // A plain rectangle spanning the current-HP length, so the value bar ends with a
            // square edge at the exact HP point.
            Path hp_1_clip = new Path();
            hp_1_clip.addRect(
                new RectF(
                    _status_bar_x1,
                    _hp_bar_y,
                    _status_bar_x1 + hp_bar_1_width,
                    _hp_bar_y + _status_bar_height
                ),
                Path.Direction.CCW);

            // save lets the restore below remove both clips before the text and the later bars are
            // drawn.
            cv.save();
            cv.clipPath(hp_max_1_clip);
            cv.drawBitmap(_hp_bar_bg_bmp, _status_bar_x1, _hp_bar_y, null);
            // clipPath intersects with the rounded clip already in place, so the value bitmap
            // keeps the rounded left corners but stops at the current HP length.
            cv.clipPath(hp_1_clip);
            cv.drawBitmap(_hp_bar_val_bmp, _status_bar_x1, _hp_bar_y, null);
            cv.restore();

            // The label is inset by the corner radius, and its baseline sits at 80% of the bar
            // height, so the text stays inside the bar.
            cv.drawText("HP:" + GameMain.instance.getPlayer(0).HP, _status_bar_x1 + _status_bar_height / 4, _hp_bar_y + _status_bar_height * 0.8f, _status_text_paint);

            // Player 1's HP bar repeats the same two clips at _status_bar_x2.
            Path hp_max_2_clip = new Path();
            hp_max_2_clip.addRoundRect(
                new RectF(
                    _status_bar_x2,
                    _hp_bar_y,
                    _status_bar_x2 + hp_max_bar_2_width,
                    _hp_bar_y + _status_bar_height
                ),
                _status_bar_height / 4,
                _status_bar_height / 4,
                Path.Direction.CCW);
            Path hp_2_clip = new Path();
            hp_2_clip.addRect(
                new RectF(
                    _status_bar_x2,
                    _hp_bar_y,
                    _status_bar_x2 + hp_bar_2_width,
                    _hp_bar_y + _status_bar_height
                ),
                Path.Direction.CCW);

            cv.save();
            cv.clipPath(hp_max_2_clip);
            cv.drawBitmap(_hp_bar_bg_bmp, _status_bar_x2, _hp_bar_y, null);
            cv.clipPath(hp_2_clip);
            cv.drawBitmap(_hp_bar_val_bmp, _status_bar_x2, _hp_bar_y, null);
            cv.restore();

            cv.drawText("HP:" + GameMain.instance.getPlayer(1).HP, _status_bar_x2 + _status_bar_height / 4, _hp_bar_y + _status_bar_height * 0.8f, _status_text_paint);

            // The stat bars have no background layer: only the gradient bitmap is drawn, clipped
            // to the value's share of the shared maximum. For example, Attack 30 against a maximum
            // of 60 gives 358*0.5 = 179 px.
            int attack_bar_1_width = (int)(_status_bar_width * (GameMain.instance.getPlayer(0).Attack / max_attack));
            int attack_bar_2_width = (int)(_status_bar_width * (GameMain.instance.getPlayer(1).Attack / max_attack));

            Path attack_1_clip = new Path();
            attack_1_clip.addRoundRect(
                new RectF(
                    _status_bar_x1,
                    _attack_bar_y,
                    _status_bar_x1 + attack_bar_1_width,
                    _attack_bar_y + _status_bar_height
                ),
                _status_bar_height / 4,
                _status_bar_height / 4,
                Path.Direction.CCW);

            // Each stat bar uses its own save and restore, so its clip does not cut off the label
            // that follows or the next bar.
            cv.save();
            cv.clipPath(attack_1_clip);
            cv.drawBitmap(_status_bar_bmp, _status_bar_x1, _attack_bar_y, null);
            cv.restore();

            // The label comes from a string resource followed by the raw value, and uses the same
            // inset and baseline as the HP text.
            cv.drawText(
                mActivity.getString(R.string.status_label_attack) + GameMain.instance.getPlayer(0).Attack,
                _status_bar_x1 + _status_bar_height / 4, _attack_bar_y + _status_bar_height * 0.8f, _status_text_paint);

            Path attack_2_clip = new Path();
            attack_2_clip.addRoundRect(
                new RectF(
                    _status_bar_x2,
                    _attack_bar_y,
                    _status_bar_x2 + attack_bar_2_width,
                    _attack_bar_y + _status_bar_height
                ),
                _status_bar_height / 4,
                _status_bar_height / 4,
                Path.Direction.CCW);

            cv.save();
            cv.clipPath(attack_2_clip);
            cv.drawBitmap(_status_bar_bmp, _status_bar_x2, _attack_bar_y, null);
            cv.restore();
            cv.drawText(
                mActivity.getString(R.string.status_label_attack) + GameMain.instance.getPlayer(1).Attack,
                _status_bar_x2 + _status_bar_height / 4, _attack_bar_y + _status_bar_height * 0.8f, _status_text_paint);

            // The defence bars follow the same scaling as the attack bars, but use max_deffence
            // and _deffence_bar_y.
            int deffence_bar_1_width = (int)(_status_bar_width * (GameMain.instance.getPlayer(0).Deffence / max_deffence));
            int deffence_bar_2_width = (int)(_status_bar_width * (GameMain.instance.getPlayer(1).Deffence / max_deffence));

            Path deffence_1_clip = new Path();
            deffence_1_clip.addRoundRect(
                new RectF(
                    _status_bar_x1,
                    _deffence_bar_y,
                    _status_bar_x1 + deffence_bar_1_width,
                    _deffence_bar_y + _status_bar_height
                ),
                _status_bar_height / 4,
                _status_bar_height / 4,
                Path.Direction.CCW);

            cv.save();
            cv.clipPath(deffence_1_clip);
            cv.drawBitmap(_status_bar_bmp, _status_bar_x1, _deffence_bar_y, null);
            cv.restore();
            cv.drawText(
                mActivity.getString(R.string.status_label_def) + GameMain.instance.getPlayer(0).Deffence,
                _status_bar_x1 + _status_bar_height / 4, _deffence_bar_y + _status_bar_height * 0.8f, _status_text_paint);

            Path deffence_2_clip = new Path();
            deffence_2_clip.addRoundRect(
                new RectF(
                    _status_bar_x2,
                    _deffence_bar_y,
                    _status_bar_x2 + deffence_bar_2_width,
                    _deffence_bar_y + _status_bar_height
                ),
                _status_bar_height / 4,
                _status_bar_height / 4,
                Path.Direction.CCW);

            cv.save();
            cv.clipPath(deffence_2_clip);
            cv.drawBitmap(_status_bar_bmp, _status_bar_x2, _deffence_bar_y, null);
            cv.restore();
            cv.drawText(
                mActivity.getString(R.string.status_label_def) + GameMain.instance.getPlayer(1).Deffence,
                _status_bar_x2 + _status_bar_height / 4, _deffence_bar_y + _status_bar_height * 0.8f, _status_text_paint);

            // The dex bars follow the same scaling as the attack bars, but use max_dex and
            // _dex_bar_y.
            int dex_bar_1_width = (int)(_status_bar_width * (GameMain.instance.getPlayer(0).Dex / max_dex));
            int dex_bar_2_width = (int)(_status_bar_width * (GameMain.instance.getPlayer(1).Dex / max_dex));

            Path dex_1_clip = new Path();
            dex_1_clip.addRoundRect(
                new RectF(
                    _status_bar_x1,
                    _dex_bar_y,
                    _status_bar_x1 + dex_bar_1_width,
                    _dex_bar_y + _status_bar_height
                ), _status_bar_height / 4,
                _status_bar_height / 4,
                Path.Direction.CCW);

            cv.save();
            cv.clipPath(dex_1_clip);
            cv.drawBitmap(_status_bar_bmp, _status_bar_x1, _dex_bar_y, null);
            cv.restore();
            cv.drawText(
                mActivity.getString(R.string.status_label_dex) + GameMain.instance.getPlayer(0).Dex,
                _status_bar_x1 + _status_bar_height / 4, _dex_bar_y + _status_bar_height * 0.8f, _status_text_paint);

            Path dex_2_clip = new Path();
            dex_2_clip.addRoundRect(
                new RectF(
                    _status_bar_x2,
                    _dex_bar_y,
                    _status_bar_x2 + dex_bar_2_width,
                    _dex_bar_y + _status_bar_height
                ),
                _status_bar_height / 4,
                _status_bar_height / 4,
                Path.Direction.CCW);

            cv.save();
            cv.clipPath(dex_2_clip);
            cv.drawBitmap(_status_bar_bmp, _status_bar_x2, _dex_bar_y, null);
            cv.restore();
            cv.drawText(
                mActivity.getString(R.string.status_label_dex) + GameMain.instance.getPlayer(1).Dex,
                _status_bar_x2 + _status_bar_height / 4, _dex_bar_y + _status_bar_height * 0.8f, _status_text_paint);
        }
    }

    /**
     * Derives the whole layout from width and height. Example with width 1000: frameWidth is 500
     * and imageSize is 140, which gives a name text size of 41, a status text size of 39, a bar
     * width of 358, a bar height of 48, a row pitch of 54, and bar rows at y 45, 99, 153 and 207.
     */
    private void setPosition(int x, int y, int width, int height){
        _x = x;
        _y = y;

        // Each player gets half the width at the full height, and integer division puts any odd
        // pixel in the right frame.
        int frameWidth = width / 2;
        int frameHeight = height;

        mStatusRect[0] = new Rect(0, 0, frameWidth, frameHeight);
        mStatusRect[1] = new Rect(frameWidth, 0, width, frameHeight);

        // The portrait is a square 14% of the total width, and the text sizes, icon sizes and bar
        // width are all derived from it.
        int imageSize = (int)(width * 0.14);

        // The 1 + ... form keeps both text sizes at least 1 even for very narrow widths.
        mNameTextSize = (int)(1 + imageSize / 3.5);
        mStatusTextSize = (int)(1 + imageSize / 3.6);

        // A bar fills the rest of its half after the portrait and a 2 px gap.
        _status_bar_width = frameWidth - imageSize - 2;
        // The bar is 1.2 times the text height plus 2, which leaves room for the label drawn
        // inside it; this also keeps the height at least 3.
        _status_bar_height = ((int)(mStatusTextSize * 1.2)) + 2;
        // The row pitch adds about 10% plus 2 px of spacing below each bar.
        _status_rect_height = ((int)(_status_bar_height * 1.1 + 2));

        _status_text_paint = new Paint();
        _status_text_paint.setTextSize(mStatusTextSize);
        _status_text_paint.setARGB(255, 255, 255, 255);
        _status_text_paint.setStyle(Paint.Style.FILL);

        // Per-pixel fill: red and blue stay fixed, and green changes only with the row, so every
        // column is the same.
        _status_bar_bmp = Bitmap.createBitmap(_status_bar_width, _status_bar_height, Bitmap.Config.ARGB_8888);
        for(int py = 0; py < _status_bar_height; py++)
            for(int px = 0; px < _status_bar_width; px++){
                // yy runs from 0 at the top row to 1 at the bottom row.
                double yy = py / (double)(_status_bar_height - 1);
                // color_d forms a triangle that is 0 at the top and bottom edges and 1 in the
                // middle, so green rises from 32 at the edges to 144 at the centre and gives a
                // raised look.
                double color_d = (0.5f - Math.abs(0.5f - yy)) * 2;
                _status_bar_bmp.setPixel(px, py, Color.argb(255, 144, 32 + (int)(112 * color_d), 224));
            }

        // The HP background is a flat dark fill, which stays visible where current HP is below the
        // maximum.
        _hp_bar_bg_bmp = Bitmap.createBitmap(_status_bar_width, _status_bar_height, Bitmap.Config.ARGB_8888);
        for(int py = 0; py < _status_bar_height; py++)
            for(int px = 0; px < _status_bar_width; px++){
                _hp_bar_bg_bmp.setPixel(px, py, Color.argb(255, 16, 32, 16));
            }
        // The HP value bar uses the same vertical triangle as the stat bar, but on red and blue
        // with green fixed at 200, running from (32,200,32) at the edges to (144,200,144) in the
        // middle.
        _hp_bar_val_bmp = Bitmap.createBitmap(_status_bar_width, _status_bar_height, Bitmap.Config.ARGB_8888);
        for(int py = 0; py < _status_bar_height; py++)
            for(int px = 0; px < _status_bar_width; px++){
                double yy = py / (double)(_status_bar_height - 1);
                double color_d = (0.5f - Math.abs(0.5f - yy)) * 2;
                _hp_bar_val_bmp.setPixel(px, py, Color.argb(255, 32 + (int)(112 * color_d), 200, 32 + (int)(112 * color_d) ));
            }

        // These x positions match the right edge of each portrait plus a 2 px gap; the right
        // frame's value adds frameWidth.
        _status_bar_x1 = imageSize + 2;
        _status_bar_x2 = frameWidth + imageSize + 2;

        // The first bar row starts just below the name line: 41 * 1.05 + 2 gives 45.
        _hp_bar_y = (int)(mNameTextSize * 1.05 + 2);
        _attack_bar_y = _hp_bar_y + _status_rect_height;
        _deffence_bar_y = _attack_bar_y + _status_rect_height;
        _dex_bar_y = _deffence_bar_y + _status_rect_height;

        // This pitch is slightly tighter than _status_rect_height (1.08 against 1.1), and the
        // mHPY..mDexY rows below are built from it.
        int statusLineHeight = (int)(_status_bar_height * 1.08 + 2);

        mNameTextPaint = new Paint();
        mNameTextPaint.setStyle(Paint.Style.FILL);
        mNameTextPaint.setARGB(255, 255, 255, 255);
        mNameTextPaint.setTextSize(mNameTextSize);

        mStatusTextPaint = new Paint();
        mStatusTextPaint.setStyle(Paint.Style.FILL);
        mStatusTextPaint.setARGB(255, 255, 255, 255);
        mStatusTextPaint.setTextSize(mStatusTextSize);

        mStatusTextYellowPaint = new Paint();
        mStatusTextYellowPaint.setStyle(Paint.Style.FILL);
        mStatusTextYellowPaint.setARGB(255, 192, 192, 96);
        mStatusTextYellowPaint.setTextSize(mStatusTextSize);

        mStatusTextRedPaint = new Paint();
        mStatusTextRedPaint.setStyle(Paint.Style.FILL);
        mStatusTextRedPaint.setARGB(255, 192, 32, 32);
        mStatusTextRedPaint.setTextSize(mStatusTextSize);

        mStatusValPaint = new Paint();
        mStatusValPaint.setStyle(Paint.Style.FILL);
        mStatusValPaint.setARGB(255, 80, 192, 32);
        mStatusValPaint.setTextSize(mStatusTextSize);

        mStatusX = imageSize + 2;
        // The value column starts after the measured width of the label text plus 5% and 1 px, so
        // it depends on the font metrics of mStatusTextPaint.
        mStatusValX = (int)(mStatusX + mStatusTextPaint.measureText("攻撃力:") * 1.05) + 1;
        mStatusValWidth = (int)((frameWidth - mStatusValX) * 0.9);
        mHPY = (int)(mNameTextSize * 1.05 + 2);
        mAttackY = mHPY + statusLineHeight;
        mDeffenceY = mAttackY + statusLineHeight;
        mDexY = mDeffenceY + statusLineHeight;

        int imageLeft = 0;
        // The portrait sits directly under the name line, flush with each frame's left edge.
        int imageTop = mNameTextSize + 2;
        mPlayerImageRect[0] = new Rect(
            mStatusRect[0].left + imageLeft,
            mStatusRect[0].top + imageTop,
            mStatusRect[0].left + imageLeft + imageSize,
            mStatusRect[0].top + imageTop + imageSize);
        mPlayerImageRect[1] = new Rect(
            mStatusRect[1].left + imageLeft,
            mStatusRect[1].top + imageTop,
            mStatusRect[1].left + imageLeft + imageSize,
            mStatusRect[1].top + imageTop + imageSize);

        // These lines require both players to have ImageList[0] already loaded when the view is
        // constructed.
        mPlayerImageList[0] = GameMain.instance.getPlayer(0).ImageList[0];
        mPlayerImageList[1] = GameMain.instance.getPlayer(1).ImageList[0];

        // The source rect covers all of player 0's image, and draw uses it for both players.
        mPlayerImageSrcRect = new Rect(0, 0, mPlayerImageList[0].getWidth(), mPlayerImageList[0].getHeight());

        // Icons are square at 40% of the portrait size, so imageSize 140 gives 56 px icons.
        statusIconWidth = (int)(imageSize / 2.5);
        statusIconHeight = (int)(statusIconWidth * 1.0);
        // Each entry looks up a drawable by name, decodes it, and scales it to the icon size.
        // Several codes share one drawable name and so show the same picture.
        int res_id = mActivity.getResources().getIdentifier("icon_status_poisoned", "drawable", mActivity.getPackageName());
        Bitmap icon = BitmapFactory.decodeResource(mActivity.getResources(), res_id);
        mStatusIconBitmapList[207]
            = Bitmap.createScaledBitmap(icon, statusIconWidth, statusIconHeight, true);
        res_id = mActivity.getResources().getIdentifier("icon_status_poisoned", "drawable", mActivity.getPackageName());
        icon = BitmapFactory.decodeResource(mActivity.getResources(), res_id);
        mStatusIconBitmapList[208]
            = Bitmap.createScaledBitmap(icon, statusIconWidth, statusIconHeight, true);
        res_id = mActivity.getResources().getIdentifier("icon_status_revival", "drawable", mActivity.getPackageName());
        icon = BitmapFactory.decodeResource(mActivity.getResources(), res_id);
        mStatusIconBitmapList[196]
            = Bitmap.createScaledBitmap(icon, statusIconWidth, statusIconHeight, true);
        res_id = mActivity.getResources().getIdentifier("icon_status_revival", "drawable", mActivity.getPackageName());
        icon = BitmapFactory.decodeResource(mActivity.getResources(), res_id);
        mStatusIconBitmapList[197]
            = Bitmap.createScaledBitmap(icon, statusIconWidth, statusIconHeight, true);
        res_id = mActivity.getResources().getIdentifier("icon_status_blinded", "drawable", mActivity.getPackageName());
        icon = BitmapFactory.decodeResource(mActivity.getResources(), res_id);
        mStatusIconBitmapList[209]
            = Bitmap.createScaledBitmap(icon, statusIconWidth, statusIconHeight, true);
        res_id = mActivity.getResources().getIdentifier("icon_status_blinded", "drawable", mActivity.getPackageName());
        icon = BitmapFactory.decodeResource(mActivity.getResources(), res_id);
        mStatusIconBitmapList[210]
            = Bitmap.createScaledBitmap(icon, statusIconWidth, statusIconHeight, true);
        res_id = mActivity.getResources().getIdentifier("icon_status_sc_cat", "drawable", mActivity.getPackageName());
        icon = BitmapFactory.decodeResource(mActivity.getResources(), res_id);
        mStatusIconBitmapList[211]
            = Bitmap.createScaledBitmap(icon, statusIconWidth, statusIconHeight, true);
        res_id = mActivity.getResources().getIdentifier("icon_status_sc_cat", "drawable", mActivity.getPackageName());
        icon = BitmapFactory.decodeResource(mActivity.getResources(), res_id);
        mStatusIconBitmapList[212]
            = Bitmap.createScaledBitmap(icon, statusIconWidth, statusIconHeight, true);
        res_id = mActivity.getResources().getIdentifier("icon_status_change", "drawable", mActivity.getPackageName());
        icon = BitmapFactory.decodeResource(mActivity.getResources(), res_id);
        mStatusIconBitmapList[199]
            = Bitmap.createScaledBitmap(icon, statusIconWidth, statusIconHeight, true);
        res_id = mActivity.getResources().getIdentifier("life", "drawable", mActivity.getPackageName());
        icon = BitmapFactory.decodeResource(mActivity.getResources(), res_id);
        mStatusIconBitmapList[195]
            = Bitmap.createScaledBitmap(icon, statusIconWidth, statusIconHeight, true);
        res_id = mActivity.getResources().getIdentifier("koudou", "drawable", mActivity.getPackageName());
        icon = BitmapFactory.decodeResource(mActivity.getResources(), res_id);
        mStatusIconBitmapList[203]
            = Bitmap.createScaledBitmap(icon, statusIconWidth, statusIconHeight, true);
        res_id = mActivity.getResources().getIdentifier("hissatu", "drawable", mActivity.getPackageName());
        icon = BitmapFactory.decodeResource(mActivity.getResources(), res_id);
        mStatusIconBitmapList[205]
            = Bitmap.createScaledBitmap(icon, statusIconWidth, statusIconHeight, true);

        // A 2x2 grid: the offset is statusIconWidth * 1.1 in each direction, so 56 px icons sit 61
        // px apart and leave a 5 px gap.
        mStatusIconPositionList[0] = new Point(0, 0);
        mStatusIconPositionList[1] = new Point((int)(statusIconWidth * 1.1), 0);
        mStatusIconPositionList[2] = new Point(0, (int)(statusIconWidth * 1.1));
        mStatusIconPositionList[3] = new Point((int)(statusIconWidth * 1.1), (int)(statusIconWidth * 1.1));
    }
}
