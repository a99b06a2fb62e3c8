package jp.peldavio.tacticsbattle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Renders one battle frame per drawGame call; the players, field objects, bullets and skill shots
 * it draws are read from fields it does not own.
 */
public class GameMain implements UDPSocketThread.UDPRecvListener, UDPSocketThread2.UDPRecvReciver {

    private Paint mMoveCellPaint;
    private Paint mAttackableCellPaint;
    private Paint mShootCellPaint;
    private Paint mShootCellDPaint;

    private Bitmap[][] _item_use_bg_list;

    private static Paint mDHPPlusInPaint, mDHPPlusOutPaint;
    private static Paint mDHPMinusInPaint, mDHPMinusOutPaint;

    private Paint mAttackedPaint;
    private int mGameMS;
    private long mProcessMS;
    private int mProcessCount;


    private int _field_cell_width;
    private int _field_cell_height;
    private int _field_view_width;
    private int _field_view_height;

    Bitmap mVSInfoBitmap;
    Bitmap[] mVSInfoBitmapArray;

    int mVSInfoPanelX;
    int mVSInfoPanelY;
    int mVSInfoFLeftX;
    int mVSInfoFLeftY;
    int mVSInfoFRightX;
    int mVSInfoFRightY;
    Paint mVSInfoPaint;

    private int _field_cell_cols;
    private int _field_cell_rows;

    private Bitmap mExplosionImage;

    private Bitmap mBulletImage;

    private Bitmap[] mSkillShotImageList;
    private Paint[] mSkillShotPaintList;

    private Bitmap[][] mChrEffectImageArray;

    private volatile int mAppStatus;

    private ArrayList<Effect> mEffectList;

    private int mVSDisplayMS;

    private HashMap<Integer, String> _messages_dic;

    private ArrayList<TalkLogItem> _talk_log;

    private Bitmap _talked_view_bg;

    private Paint _talked_view_message_paint;

    private Bitmap _talk_view_bg;

    private Paint _talk_view_message_paint;

    int _talked_text_dx, _talked_text_dy;

    int _talk_text_dx, _talk_text_dy;

    int _talked_id_se;

    private int mGameStatus;
    private volatile boolean mExitSwitch;

    /**
     * Draws the battle field each frame: status overlays, cells, objects, bullets,
     * skill shots, effects, damage numbers, the blind cover, talk bubbles and the VS panel.
     */
    public void drawGame(Canvas cv)
    {
        // 描画処理
        if (mExitSwitch)
            return;
        if (cv == null)
            return;
        // Nothing is drawn below app status 8, so the field stays blank until that stage is
        // reached; the later check against 8 is therefore always true once execution gets there.
        if (this.mAppStatus < 8)
            return;

        Bitmap bg=null;
        Rect bg_rect=null;
        Paint bg_pt=null;

        boolean move_attack=false;
        int move_attack_x=-1;
        int move_attack_y=-1;
        // Trapped is cleared for every player and set again from the current status list, so it
        // only stays true while a status of type 0x00 with parameter 5 is present.
        for (int i = 0; i < this.mPlayerList.length; i++)
        {
            this.mPlayerList[i].Trapped=false;
            if (this.mPlayerList[i].StatusList==null)
                continue;
            for(int j=0;j<this.mPlayerList[i].StatusList.size();j++)
            {
                PlayerStatus status=this.mPlayerList[i].StatusList.get(j);
                if (status!=null)
                {
                    // Only the local player (index 0) can arm the move-attack highlight, and only
                    // when status 0x06 is valid and carries at least two params, read as the
                    // target column and row.
                    if (i==0 && status.Status==0x06 && status.Valid==true && status.StatusParams!=null && status.StatusParams.length>=2)
                    {
                        move_attack=true;
                        move_attack_x=status.StatusParams[0];
                        move_attack_y=status.StatusParams[1];
                    }

                    // A status byte packs a 2-bit type in the top bits and a 6-bit parameter
                    // below, e.g. 0x45 gives type 0x40 and parameter 5.
                    int status_type=status.Status & 0xC0;
                    int status_param=status.Status & 0x3F;
                    // Elapsed time of this status in game milliseconds; it drives the item-use
                    // background animation, which shows only for the first 2800 ms.
                    int status_ms=this.mGameMS-status.StatusStartMS;
                    float bg_scale;
                    int alpha;
                    switch(status_type)
                    {
                        case 0x00:
                            switch(status_param)
                            {
                                case 5: // ワナ
                                    this.mPlayerList[i].Trapped=true;
                                    break;
                            }
                            break;
                        case 0x40:
                            switch(status_param)
                            {
                                case 3:
                                case 5:
                                case 14:
                                    // If several statuses qualify, the last one visited in the
                                    // loop wins, because bg, bg_rect and bg_pt are overwritten
                                    // rather than stacked.
                                    if (status_ms<2800)
                                    {
                                        bg_pt=new Paint();
                                        bg_scale=1;
                                        alpha=255;
                                        if (status_ms<700)
                                        {
                                            // Zoom-in over the first 700 ms: scale grows from 0.1
                                            // to 1.0 while alpha grows from 50 toward 400. For
                                            // example, at 350 ms the scale is 0.55 and alpha is
                                            // 225.
                                            bg_scale=(float)(0.1+0.9*((double)status_ms)/700.0);
                                            alpha=50+status_ms/2;
                                        }
                                        // Pulses the alpha in a 1200 ms cycle of six 200 ms steps
                                        // (0.85, 0.75, 0.65, 0.55, 0.65, 0.75). During the zoom-in
                                        // the base alpha can exceed 255 before it is scaled.
                                        switch((status_ms / 200) % 6)
                                        {
                                            case 0:
                                                alpha=(int)(alpha * 0.85);
                                                break;
                                            case 1:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                            case 2:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 3:
                                                alpha=(int)(alpha * 0.55);
                                                break;
                                            case 4:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 5:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                        }
                                        bg_pt.setAlpha(alpha);
                                        int bg_width=(int)(this._field_view_width * bg_scale);
                                        // The background keeps an 18:22 width-to-height ratio and
                                        // is centred on the field view, so at full scale it can be
                                        // taller than the view.
                                        int bg_height=(int)(bg_width * (22.0/18.0));
                                        // The frame changes every 300 ms and cycles through six
                                        // images; the first index picks which image set goes with
                                        // this status parameter.
                                        bg=this._item_use_bg_list[1][(status_ms / 300) % 6];
                                        bg_rect=new Rect((this._field_view_width-bg_width)/2,(this._field_view_height-bg_height)/2,(this._field_view_width-bg_width)/2+bg_width,(this._field_view_height-bg_height)/2+bg_height);
                                    }
                                    break;
                                case 7:
                                case 11:
                                case 13:
                                    if (status_ms<2800)
                                    {
                                        bg_pt=new Paint();
                                        bg_scale=1;
                                        alpha=255;
                                        if (status_ms<700)
                                        {
                                            bg_scale=(float)(0.1+0.9*((double)status_ms)/700.0);
                                            alpha=50+status_ms/2;
                                        }
                                        // Unlike the other branches, this pulse is timed from
                                        // mGameMS rather than status_ms, so its phase does not
                                        // restart when the status begins.
                                        switch((this.mGameMS / 200) % 6){
                                            case 0:
                                                alpha=(int)(alpha * 0.85);
                                                break;
                                            case 1:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                            case 2:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 3:
                                                alpha=(int)(alpha * 0.55);
                                                break;
                                            case 4:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 5:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                        }
                                        bg_pt.setAlpha(alpha);
                                        int bg_width=(int)(this._field_view_width * bg_scale);
                                        int bg_height=(int)(bg_width * (22.0/18.0));
                                        bg=this._item_use_bg_list[0][(status_ms / 300) % 6];
                                        bg_rect=new Rect((this._field_view_width-bg_width)/2,(this._field_view_height-bg_height)/2,(this._field_view_width-bg_width)/2+bg_width,(this._field_view_height-bg_height)/2+bg_height);
                                    }
                                    break;
                                case 9:
                                case 20:
                                    if (status_ms<2800)
                                    {
                                        bg_pt=new Paint();
                                        bg_scale=1;
                                        alpha=255;
                                        if (status_ms<700)
                                        {
                                            bg_scale=(float)(0.1+0.9*((double)status_ms)/700.0);
                                            alpha=50+status_ms/2;
                                        }
                                        switch((status_ms / 200) % 6){
                                            case 0:
                                                alpha=(int)(alpha * 0.85);
                                                break;
                                            case 1:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                            case 2:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 3:
                                                alpha=(int)(alpha * 0.55);
                                                break;
                                            case 4:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 5:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                        }
                                        bg_pt.setAlpha(alpha);
                                        int bg_width=(int)(this._field_view_width * bg_scale);
                                        int bg_height=(int)(bg_width * (22.0/18.0));
                                        bg=this._item_use_bg_list[2][(status_ms / 300) % 6];
                                        bg_rect=new Rect((this._field_view_width-bg_width)/2,(this._field_view_height-bg_height)/2,(this._field_view_width-bg_width)/2+bg_width,(this._field_view_height-bg_height)/2+bg_height);
                                    }
                                    break;
                                case 16:
                                    if (status_ms<2800)
                                    {
                                        bg_pt=new Paint();
                                        bg_scale=1;
                                        alpha=255;
                                        if (status_ms<700)
                                        {
                                            bg_scale=(float)(0.1+0.9*((double)status_ms)/700.0);
                                            alpha=50+status_ms/2;
                                        }
                                        switch((status_ms / 200) % 6){
                                            case 0:
                                                alpha=(int)(alpha * 0.85);
                                                break;
                                            case 1:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                            case 2:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 3:
                                                alpha=(int)(alpha * 0.55);
                                                break;
                                            case 4:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 5:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                        }
                                        bg_pt.setAlpha(alpha);
                                        int bg_width=(int)(this._field_view_width * bg_scale);
                                        int bg_height=(int)(bg_width * (22.0/18.0));
                                        bg=this._item_use_bg_list[3][(status_ms / 300) % 6];
                                        bg_rect=new Rect((this._field_view_width-bg_width)/2,(this._field_view_height-bg_height)/2,(this._field_view_width-bg_width)/2+bg_width,(this._field_view_height-bg_height)/2+bg_height);
                                    }
                                    break;
                                case 18:
                                    if (status_ms<2800)
                                    {
                                        bg_pt=new Paint();
                                        bg_scale=1;
                                        alpha=255;
                                        if (status_ms<700)
                                        {
                                            bg_scale=(float)(0.1+0.9*((double)status_ms)/700.0);
                                            alpha=50+status_ms/2;
                                        }
                                        switch((status_ms / 200) % 6){
                                            case 0:
                                                alpha=(int)(alpha * 0.85);
                                                break;
                                            case 1:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                            case 2:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 3:
                                                alpha=(int)(alpha * 0.55);
                                                break;
                                            case 4:
                                                alpha=(int)(alpha * 0.65);
                                                break;
                                            case 5:
                                                alpha=(int)(alpha * 0.75);
                                                break;
                                        }
                                        bg_pt.setAlpha(alpha);
                                        int bg_width=(int)(this._field_view_width * bg_scale);
                                        int bg_height=(int)(bg_width * (22.0/18.0));
                                        // Parameter 18 uses the same image set (index 3) as
                                        // parameter 16.
                                        bg=this._item_use_bg_list[3][(status_ms / 300) % 6];
                                        bg_rect=new Rect((this._field_view_width-bg_width)/2,(this._field_view_height-bg_height)/2,(this._field_view_width-bg_width)/2+bg_width,(this._field_view_height-bg_height)/2+bg_height);
                                    }
                                    break;
                            }
                            break;
                    }
                }
            }
        }
        // The chosen background is drawn first, so every cell highlight and object below paints
        // over it.
        if (bg!=null && bg_rect!=null)
            cv.drawBitmap(bg, null,bg_rect, bg_pt);

        // mExitSwitch is volatile and may be set from another thread mid-frame, so it is checked
        // again at several points to stop drawing early.
        if (this.mExitSwitch)
            return;

        // While the local player cannot act, the enemy cell is highlighted only if the enemy
        // stands exactly on the target cell carried by status 0x06.
        if (move_attack && this.mAppStatus<11 && !this.mPlayerList[0].canAction())
        {
            // 攻撃アクション可能セルをハイライト表示する
            int enemy_col = this.mPlayerList[1].X;
            int enemy_row = this.mPlayerList[1].Y;

            // 敵がアクション可能範囲なら表示する
            if (enemy_col == move_attack_x && enemy_row == move_attack_y) {
                cv.drawRect(this._field_cell_width * enemy_col, this._field_cell_height * enemy_row,
                        this._field_cell_width * (enemy_col + 1), this._field_cell_height * (enemy_row + 1), this.mAttackableCellPaint);
            }
        }

        // Status 11 and above hides every action highlight.
        if (this.mAppStatus < 11 && this.mPlayerList[0].canAction()) {
            // 移動アクション可能セルをハイライト表示する
            int player_col = this.mPlayerList[0].X;
            int player_row = this.mPlayerList[0].Y;
            int enemy_col = this.mPlayerList[1].X;
            int enemy_row = this.mPlayerList[1].Y;

            int d_col = player_col - enemy_col;
            int d_row = player_row - enemy_row;

            int col, row;
            // Scans a 5x5 square centred on the player; canMove decides which of those cells get a
            // highlight, so cells off the field rely on it to reject them.
            for (row = player_row - 2; row <= player_row + 2; row++) {
                for (col = player_col - 2; col <= player_col + 2; col++) {
                    if (canMove(col, row)) {
                        cv.drawRect(this._field_cell_width * col, this._field_cell_height * row, this._field_cell_width * (col + 1), this._field_cell_height * (row + 1), this.mMoveCellPaint);
                    }
                }
            }
            // 攻撃アクション可能セルをハイライト表示する
            if (Math.abs(d_col) + Math.abs(d_row) == 1) {
                cv.drawRect(this._field_cell_width * enemy_col, this._field_cell_height * enemy_row,
                        this._field_cell_width * (enemy_col + 1), this._field_cell_height * (enemy_row + 1), this.mAttackableCellPaint);
            }

            // 大砲の上にいる場合は発射予定地点を表示する
            if (this.mFieldObjectMap[mPlayerList[0].X + mPlayerList[0].Y * this._field_cell_cols] == 6) {
                // 発射位置/方向を描画する
                int[] cmap = null;
                FieldObject cannon = getCannon(mPlayerList[0].X, mPlayerList[0].Y);
                if (cannon != null) {
                    cmap = cannon.EffectMap;
                }
                if (cmap != null) {
                    for (row = 0; row < this._field_cell_rows; row++) {
                        for (col = 0; col < this._field_cell_cols; col++) {
                            // Cells whose effect map value is 2 are shot targets. They blink
                            // between two paints, switching every 14 processing counts.
                            if (cmap[row * this._field_cell_cols + col] == 2) {
                                if ((this.mProcessCount / 14) % 2 == 0)
                                    cv.drawRect(this._field_cell_width * col, this._field_cell_height * row, this._field_cell_width * col + this._field_cell_width, this._field_cell_height * row + this._field_cell_height, this.mShootCellPaint);
                                else
                                    cv.drawRect(this._field_cell_width * col, this._field_cell_height * row, this._field_cell_width * col + this._field_cell_width, this._field_cell_height * row + this._field_cell_height, this.mShootCellDPaint);
                            }
                        }
                    }
                }
            }
        }

        if (this.mAppStatus >= 8) {
            // FieldObjects
            for (int i = 0; i < this.mFieldObjectList.size(); i++) {
                FieldObject obj = this.mFieldObjectList.get(i);
                obj.draw(cv);
                if (obj.Type == 2) {
                    // SE_Status latches to 1 so each object's sound plays once when its status
                    // turns 1, not on every frame.
                    if (obj.Status == 1 && obj.SE_Status == 0) {
                        obj.SE_Status = 1;
                        this._activity.playSE(4);
                    }
                }
                if (obj.Type == 3) {
                    if (obj.Status == 1 && obj.SE_Status == 0) {
                        obj.SE_Status = 1;
                        this._activity.playSE(7);
                    }
                }
                if (obj.Type == 4) {
                    if (obj.Status == 1 && obj.SE_Status == 0) {
                        obj.SE_Status = 1;
                        this._activity.playSE(8);
                    }
                }
            }

            // プレイヤー
            for (int i = 0; i < this.mPlayerList.length; i++) {
                if (this.mPlayerList[i].DHP < 0) {
                    // ダメージ時に赤く光らせる
                    switch ((this.mGameMS / 240) % 4) {
                        case 0:
                            this.mAttackedPaint.setARGB(32, 192, 64, 32);
                            break;
                        case 1:
                            this.mAttackedPaint.setARGB(80, 192, 64, 32);
                            break;
                        case 2:
                            this.mAttackedPaint.setARGB(160, 192, 32, 80);
                            break;
                        case 3:
                            this.mAttackedPaint.setARGB(80, 192, 64, 32);
                            break;
                    }
                    cv.drawRect(this.mPlayerList[i].X * this._field_cell_width, this.mPlayerList[i].Y * this._field_cell_height,
                            (this.mPlayerList[i].X + 1) * this._field_cell_width, (this.mPlayerList[i].Y + 1) * this._field_cell_height, this.mAttackedPaint);
                }
                this.mPlayerList[i].draw(cv);
            }

            // 飛翔体(Bullet)
            for (int i = 0; i < this.mBulletList.size(); i++) {
                ExtraObject b = this.mBulletList.get(i);
                switch (b.Status) {
                    case 0: // 飛翔中
                        // Bullet positions are stored in hundredths of a cell, e.g. X = 250 with a
                        // 40 px cell gives 100 px.
                        cv.drawBitmap(this.mBulletImage, (int) (b.X * this._field_cell_width / 100.0), (int) (b.Y * this._field_cell_height / 100.0), null);
                        // Bit 0 of SE_Status latches the flight sound and bit 1 latches the impact
                        // sound, so each plays once per bullet.
                        if ((b.SE_Status & 1) == 0) {
                            this._activity.playSE(6);
                            b.SE_Status |= 1;
                        }
                        break;
                    case 1: // 着弾
                        cv.drawBitmap(this.mExplosionImage, (int) (b.X * this._field_cell_width / 100.0), (int) (b.Y * this._field_cell_height / 100.0), null);
                        if ((b.SE_Status & 2) == 0) {
                            this._activity.playSE(4);
                            b.SE_Status |= 2;
                        }
                        break;
                }
            }

            // FieldObject
            for (int i = 0; i < this.mFieldObjectList.size(); i++) {
                FieldObject obj = this.mFieldObjectList.get(i);
                obj.drawExtra(cv);
            }

            // SkillShot
            for (int i = 0; i < this.mSkillShotList.size(); i++) {
                ExtraObject s = this.mSkillShotList.get(i);
                Log.d(null, "skill:" + i + "/" + s.Status);
                switch (s.Status) {
                    case 0:
                    case 1:
                        // Here SE_Status 1 means the sound is pending, and it is cleared after
                        // playing, the opposite of the bullet latch.
                        if (s.SE_Status == 1) {
                            this._activity.playSE(5);
                            s.SE_Status = 0;
                        }

                        // Params[4] is the angle in degrees (0, 90, 180, 270), and Params 0..3 are
                        // the start column and row and the end column and row. The shot image is
                        // tiled one cell at a time from start to end, rotated about the cell
                        // centre. Any other angle draws nothing.
                        switch (s.Params[4]) {
                            case 0: // 右
                                if (s.Params[0] <= s.Params[2]) {
                                    for (int j = s.Params[0]; j <= s.Params[2]; j++) {
                                        Matrix m = new Matrix();
                                        m.postTranslate(this._field_cell_width * j, s.Params[1] * this._field_cell_height);
                                        m.preRotate(s.Params[4], this.getFieldCellWidth() / 2, this.getFieldCellHeight() / 2);
                                        cv.setMatrix(m);
                                        // The shot status (0 or 1) selects the paint, so
                                        // mSkillShotPaintList needs at least two entries.
                                        cv.drawBitmap(this.mSkillShotImageList[0], 0, 0, this.mSkillShotPaintList[s.Status]);
                                        // The matrix is reset after each tile so later drawing is
                                        // not left transformed.
                                        cv.setMatrix(null);
                                    }
                                }
                                break;
                            case 90: // 上
                                if (s.Params[1] >= s.Params[3]) {
                                    for (int j = s.Params[1]; j >= s.Params[3]; j--) {
                                        Matrix m = new Matrix();
                                        m.postTranslate(s.Params[0] * this._field_cell_width, this._field_cell_height * j);
                                        m.preRotate(s.Params[4], this.getFieldCellWidth() / 2, this.getFieldCellHeight() / 2);
                                        cv.setMatrix(m);
                                        cv.drawBitmap(this.mSkillShotImageList[0], 0, 0, this.mSkillShotPaintList[s.Status]);
                                        cv.setMatrix(null);
                                    }
                                }
                                break;
                            case 180: // 左
                                if (s.Params[0] >= s.Params[2]) {
                                    for (int j = s.Params[0]; j >= s.Params[2]; j--) {
                                        Matrix m = new Matrix();
                                        m.postTranslate(this._field_cell_width * j, s.Params[1] * this._field_cell_height);
                                        m.preRotate(s.Params[4], this.getFieldCellWidth() / 2, this.getFieldCellHeight() / 2);
                                        cv.setMatrix(m);
                                        cv.drawBitmap(this.mSkillShotImageList[0], 0, 0, this.mSkillShotPaintList[s.Status]);
                                        cv.setMatrix(null);
                                    }
                                }
                                break;
                            case 270: // 下
                                if (s.Params[1] <= s.Params[3]) {
                                    for (int j = s.Params[1]; j <= s.Params[3]; j++) {
                                        Matrix m = new Matrix();
                                        m.postTranslate(s.Params[0] * this._field_cell_width, this._field_cell_height * j);
                                        m.preRotate(s.Params[4], this.getFieldCellWidth() / 2, this.getFieldCellHeight() / 2);
                                        cv.setMatrix(m);
                                        cv.drawBitmap(this.mSkillShotImageList[0], 0, 0, this.mSkillShotPaintList[s.Status]);
                                        cv.setMatrix(null);
                                    }
                                }
                                break;
                        }
                        break;
                }
            }

            // エフェクト描画
            if (!this.mExitSwitch && this.mEffectList!=null) {
                for (int i = 0; i < this.mEffectList.size(); i++) {
                    Effect e = this.mEffectList.get(i);
                    switch (e.Type) {
                        case 1:
                            // Effect types map to image rows in a fixed order that is not
                            // sequential (type 1 to row 4, type 5 to row 0, and so on). Types
                            // checked with Stage < 8 disappear after stage 7, while the others
                            // hold on the last frame (index 7).
                            if (e.Stage >= 0 && e.Stage < 8) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                // Effect sprites are offset a quarter cell up and to the left, so
                                // a sprite 1.5 cells wide is centred on the cell.
                                cv.drawBitmap(this.mChrEffectImageArray[4][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 2:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[5][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 3:
                            if (e.Stage >= 0 && e.Stage < 8) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[2][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 4:
                            if (e.Stage >= 0 && e.Stage < 8) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[3][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 5:
                            if (e.Stage >= 0 && e.Stage < 8) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[0][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 6:
                            if (e.Stage >= 0 && e.Stage < 8) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[1][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 7:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[6][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 8:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[7][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 9:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[8][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 10:
                            if (e.Stage >= 0 && e.Stage < 8) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[9][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 11:
                            if (e.Stage >= 0 && e.Stage < 8) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[10][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 12:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[11][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 13:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[12][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 14:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[13][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 15:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[14][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 16:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[15][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 17:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[16][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                        case 18:
                            if (e.Stage >= 0) {
                                int index = e.Stage;
                                if (index > 7) index = 7;
                                cv.drawBitmap(this.mChrEffectImageArray[17][index], (int) ((e.X - 0.25) * this._field_cell_width),
                                        (int) ((e.Y - 0.25) * this._field_cell_height), null);
                            }
                            break;
                    }
                }
            }
            if (this.mExitSwitch)
                return;

            for (int i = 0; i < this.mPlayerList.length; i++) {
                if (this.mPlayerList[i].StatusList != null && this.mPlayerList[i].StatusList.size() > 0) {
                    for (int j = 0; j < this.mPlayerList[i].StatusList.size(); j++) {
                        PlayerStatus ps = this.mPlayerList[i].StatusList.get(j);
                        // Status animations run 8 frames of 150 ms each over 1200 ms, so the index
                        // stays within 0..7. Outside that window nothing is drawn.
                        int status_ms=ps.StatusProcessMS;
                        Bitmap anime_bmp=null;
                        switch (ps.Status) {
                            case 145:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[0][status_ms / 150];
                                break;
                            case 146:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[1][status_ms / 150];
                                break;
                            case 142:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[6][status_ms / 150];
                                break;
                            case 147:
                                // For statuses 147 and 148 on the opponent (index 1), the item
                                // button "item0_8w" is enabled again on every frame that draws it.
                                if (i == 1)
                                    this._activity.getItemHolder().setItemButtonEnabled("item0_8w", true);
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[16][status_ms / 150];
                                break;
                            case 148:
                                if (i == 1)
                                    this._activity.getItemHolder().setItemButtonEnabled("item0_8w", true);
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[17][status_ms / 150];
                                break;
                            case 144:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[3][status_ms / 150];
                                break;
                            case 143:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[2][status_ms / 150];
                                break;
                            case 140:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[13][status_ms / 150];
                                break;
                            case 136:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[4][status_ms / 150];
                                break;
                            case 137:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[5][status_ms / 150];
                                break;
                            case 132:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[9][status_ms / 150];
                                break;
                            case 130:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[11][status_ms / 150];
                                break;
                            case 133:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[10][status_ms / 150];
                                break;
                            case 139:
                                if (status_ms >= 0 && status_ms < 1200) {
                                    anime_bmp=this.mChrEffectImageArray[8][status_ms / 150];
                                }
                                break;
                            case 141:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[14][status_ms / 150];
                                break;
                            case 131:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[12][status_ms / 150];
                                break;
                            case 135:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[15][status_ms / 150];
                                break;
                            case 138:
                                if (status_ms >= 0 && status_ms < 1200)
                                    anime_bmp=this.mChrEffectImageArray[7][status_ms / 150];
                                break;
                        }
                        if (anime_bmp!=null)
                        {
                            cv.drawBitmap(anime_bmp,(int)((this.mPlayerList[i].X - 0.25) * this._field_cell_width), (int)((this.mPlayerList[i].Y - 0.25) * this._field_cell_height),null);
                        }
                    }
                }
                // The damage number (red paints) and heal number (plus paints) are each drawn
                // twice, fill then outline, at the same spot near the top-left of the cell. The y
                // offset uses cell width, not height.
                if (this.mPlayerList[i].DHP < 0) {
                    cv.drawText(String.valueOf(-this.mPlayerList[i].DHP),
                            (int) (this.mPlayerList[i].X * this._field_cell_width - this._field_cell_width * 0.05),
                            (int) (this.mPlayerList[i].Y * this._field_cell_height + this._field_cell_width * 0.02),
                            this.mDHPMinusInPaint);
                    cv.drawText(String.valueOf(-this.mPlayerList[i].DHP),
                            (int) (this.mPlayerList[i].X * this._field_cell_width - this._field_cell_width * 0.05),
                            (int) (this.mPlayerList[i].Y * this._field_cell_height + this._field_cell_width * 0.02),
                            this.mDHPMinusOutPaint);
                }
                if (this.mPlayerList[i].DHP > 0) {
                    cv.drawText(String.valueOf(this.mPlayerList[i].DHP),
                            (int) (this.mPlayerList[i].X * this._field_cell_width - this._field_cell_width * 0.05),
                            (int) (this.mPlayerList[i].Y * this._field_cell_height + this._field_cell_width * 0.02),
                            this.mDHPPlusInPaint);
                    cv.drawText(String.valueOf(this.mPlayerList[i].DHP),
                            (int) (this.mPlayerList[i].X * this._field_cell_width - this._field_cell_width * 0.05),
                            (int) (this.mPlayerList[i].Y * this._field_cell_height + this._field_cell_width * 0.02),
                            this.mDHPPlusOutPaint);
                }
            }

            // 視界を覆う (1:広い穴, 2:狭い穴)
            int blinded = 0;
            // Only the local player's valid statuses blind the view, and not at app status 10 or
            // higher. Status 210, the narrow hole, overrides 209, the wide hole, whatever their
            // order in the list.
            if (!this.mExitSwitch && this.mAppStatus < 10) {
                if (this.mPlayerList[0].StatusList != null) {
                    for (int i = 0; i < this.mPlayerList[0].StatusList.size(); i++) {
                        if (this.mPlayerList[0].StatusList.get(i) != null && this.mPlayerList[0].StatusList.get(i).Valid) {
                            switch (this.mPlayerList[0].StatusList.get(i).Status) {
                                case 209:
                                    if (blinded == 0) blinded = 1;
                                    break;
                                case 210:
                                    blinded = 2;
                                    break;
                            }
                        }
                    }
                }
            }
            if (blinded == 1 || blinded == 2) {
                // Two slow sine waves shift the cover colour and the hole radius. The colour
                // channels stay within 1..41, 1..41 and 1..49.
                double wave1=Math.sin(this.mProcessMS/700.0);
                double wave2=Math.sin(this.mProcessMS/900.0);
                Paint paint = new Paint();
                int cover_r=(int)(20.0*wave2)+21;
                int cover_g=21-(int)(20.0*wave2);
                int cover_b=(int)(24.0*wave1)+25;
                paint.setColor(Color.argb(255, cover_r, cover_g, cover_b));
                Path path = new Path();
                // The hole comes from the opposite winding: a clockwise full-view rectangle plus a
                // counter-clockwise circle, under the default non-zero fill, leaves the circle
                // unpainted.
                path.addRect(0, 0, this._field_view_width, this._field_view_height, Path.Direction.CW);
                if (blinded == 1) {
                    // With a 40 px cell, the wide hole radius swings about 2.1 ± 0.14 cells
                    // (roughly 78 to 90 px), and the narrow one 0.8 ± 0.125 cells.
                    int r=(int)(this._field_cell_width * (2.1+wave1/7.0));
                    path.addCircle((int) ((this.mPlayerList[0].X + 0.5) * this._field_cell_width), (int) ((this.mPlayerList[0].Y + 0.5) * this._field_cell_height), r, Path.Direction.CCW);
                }

                if (blinded == 2) {
                    int r=(int)(this._field_cell_width * (0.8+wave1/8.0));
                    path.addCircle((int) ((this.mPlayerList[0].X + 0.5) * this._field_cell_width), (int) ((this.mPlayerList[0].Y + 0.5) * this._field_cell_height), r, Path.Direction.CCW);
                }
                cv.drawPath(path, paint);
            }

        }

        if(!this.mExitSwitch){
            // トーク表示
            if (this._talk_log.size()>0)
            {
                int talk=0;
                int talked=0;
                int l = this._talk_log.size() - 1;
                boolean talked_sound=false;
                // Walks the log newest first and keeps only the most recent line within 4000 game
                // ms in each direction, one line heard and one line spoken.
                for (int i = l; i >= 0; i--) {
                    TalkLogItem item = this._talk_log.get(i);
                    if (item.TalkMS > this.mGameMS - 4000) {
                        if (talked==0 && item.ToID == this.mPlayerList[0].ID)
                        {
                            // 4秒以内に話しかけられている
                            talked=item.Talk;
                            // The incoming-talk sound plays only when the talk id differs from the
                            // last one that sounded, so a repeated id stays silent.
                            if (this._talked_id_se!=talked)
                            {
                                talked_sound=true;
                                this._talked_id_se=talked;
                            }
                        }

                        if (talk==0 && item.FromID == this.mPlayerList[0].ID)
                        {
                            // 4秒以内に話をしている
                            talk = item.Talk;
                        }
                    }
                }

                if (talked>0)
                {
                    // まず相手が話しかけている会話を表示する
                    String message=this._messages_dic.get(talked);
                    if (message!=null)
                    {
                        double talked_view_col = this.mPlayerList[1].X-1.5;
                        double talked_view_row = this.mPlayerList[1].Y-0.95;
                        if (talked_view_col<0)
                            talked_view_col=0;
                        // Bubbles are clamped to stay inside the field, with a four-column width
                        // assumed. If the bubble would go above the top, it is moved to just below
                        // the first row instead.
                        if (talked_view_col>this._field_cell_cols-4)
                            talked_view_col=this._field_cell_cols-4;
                        if (talked_view_row<0)
                            talked_view_row=1.05;
                        int talked_view_x=(int)(this._field_cell_width * talked_view_col);
                        int talked_view_y=(int)(this._field_cell_height * talked_view_row);
                        cv.drawBitmap(this._talked_view_bg, talked_view_x,talked_view_y,null);
                        cv.drawText(message, this._talked_text_dx+talked_view_x,this._talked_text_dy+talked_view_y, this._talked_view_message_paint);
                    }
                    if (talked_sound)
                    {
                        // SE再生
                        MainActivity.instance.playSE(14);
                    }
                }

                if (talk>0)
                {
                    // 次に自分が話しかけた会話を表示する
                    String message=this._messages_dic.get(talk);
                    if (message!=null)
                    {
                        double talk_view_col = this.mPlayerList[0].X-1.5;
                        double talk_view_row = this.mPlayerList[0].Y-0.95;
                        if (talk_view_col<0)
                            talk_view_col=0;
                        if (talk_view_col>this._field_cell_cols-4)
                            talk_view_col=this._field_cell_cols-4;
                        if (talk_view_row<0)
                            talk_view_row=1.05;
                        int talk_view_x=(int)(this._field_cell_width * talk_view_col);
                        int talk_view_y=(int)(this._field_cell_height * talk_view_row);
                        cv.drawBitmap(this._talk_view_bg, talk_view_x,talk_view_y,null);
                        cv.drawText(message, this._talk_text_dx+talk_view_x,this._talk_text_dy+talk_view_y, this._talk_view_message_paint);
                    }
                }
            }
        }


        // The VS panel fades in over 1 s (alpha = ms/4), blinks between 220 and 255 every 400 ms
        // until 6 s, fades out by 7 s, then stays invisible.
        if (!this.mExitSwitch && this.mGameStatus==1)
        {
            // 対戦相手表示
            int alpha=0;
            if (this.mVSDisplayMS<1000)
                alpha=this.mVSDisplayMS/4;
            if(this.mVSDisplayMS>=1000 && this.mVSDisplayMS<6000)
            {
            	alpha=220;
				if(this.mVSDisplayMS/400%2==0)
					alpha=255;
            }
			if(this.mVSDisplayMS>=6000 && this.mVSDisplayMS<7000)
				alpha=255-(this.mVSDisplayMS-6000)/4;
			if(this.mVSDisplayMS>=7000)
				alpha=0;
            this.mVSInfoPaint.setAlpha(alpha);

            cv.drawBitmap(this.mVSInfoBitmap,this.mVSInfoPanelX,this.mVSInfoPanelY,this.mVSInfoPaint);

            // The extra left and right images alternate each 16 ms step of mVSDisplayMS, and only
            // when the local score is 9. They use indices 15..18 of the VS image array.
            if (this.mPlayerList[0].Score==9)
            {
                int findex=0;
                if (this.mVSDisplayMS/16%2==0)
                    findex=1;
                cv.drawBitmap(this.mVSInfoBitmapArray[15+findex],this.mVSInfoFLeftX,this.mVSInfoFLeftY,this.mVSInfoPaint);
                cv.drawBitmap(this.mVSInfoBitmapArray[17+findex],this.mVSInfoFRightX,this.mVSInfoFRightY,this.mVSInfoPaint);
            }
        }

    }


    private MainActivity _activity;

    private int[] mFieldObjectMap;
    private ArrayList<FieldObject> mFieldObjectList;
    private ArrayList<ExtraObject> mBulletList;
    private ArrayList<ExtraObject> mSkillShotList;
    private Player[] mPlayerList;
}
