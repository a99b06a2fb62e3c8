/*
 * Draws a status panel for one player: a scaled portrait in the top-left corner, the name over the
 * portrait's lower edge, and four stacked rows of proportional rounded bars with text for HP,
 * attack, defence and dexterity. The constructor derives every layout size from the width alone.
 * setPlayer prepares the portrait and bar paints when the shown player changes, and drawComponent
 * rebuilds the bar paths from the player's current values on each frame. Until setPlayer has been
 * called, only the dim background is drawn.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

public class TacticsBossStatusView extends TacticsBossScreenComponent {

	/**
	 * Set only through setPlayer and null until then, which makes drawComponent skip everything
	 * but the background.
	 */
	private TacticsBossPlayer _player;
	/**
	 * Scaled portrait owned by this view, so it can be recycled when the player changes.
	 */
	private Bitmap _image;
	/**
	 * Bar shapes for the current values, rebuilt on every draw in row-local coordinates with the
	 * origin at the row's top-left corner.
	 */
	private RectF _hp_val_rect;
	private RectF _attack_val_rect;
	private RectF _deffence_val_rect;
	private RectF _dex_val_rect;

	private Rect _image_rect;
	private Rect _name_rect;
	private int _formation_invalid_x;
	private int _formation_invalid_y;

	private RectF _hp_rect;
	private RectF _attack_rect;
	private RectF _deffence_rect;
	private RectF _dex_rect;
	private RectF _hp_bar_rect;
	private RectF _attack_bar_rect;
	private RectF _deffence_bar_rect;
	private RectF _dex_bar_rect;

	private Paint name_in_paint;
	private Paint name_out_paint;
	private Paint status_paint;
	private Paint formation_invalid_paint;

	private Paint _hp_bar_paint;
	private Paint _status_bar_paint;

	/**
	 * Reused across frames and reset before each rebuild so old shapes don't accumulate.
	 */
	private Path _hp_bar_path;
	private Path _attack_bar_path;
	private Path _deffence_bar_path;
	private Path _dex_bar_path;

	public TacticsBossStatusView(TacticsBossMainView _screen, int _width, int _height) {
		super(_screen);

		this.setSize(_width, _height);

		// Worked example for width 200: name text 21, status text 17, formation text 31, portrait
		// 60 by 60 (rect 0..59), row height 23. The +1 keeps both text sizes at least 1 for tiny
		// widths.
		final int name_text_size = (int) ((double) (_width * 0.1)) + 1;
		final int status_text_size = (int) ((double) (name_text_size * 0.8)) + 1;
		final int formation_invalid_text_size = (int) ((double) (name_text_size * 1.5));

		final int img_width = (int) ((double) (_width * 0.3));
		final int img_height = (int) ((double) (img_width * 1.0));

		final int status_line_height = (int) ((double) (status_text_size * 1.4));

		_image_rect = new Rect(0, 0, img_width - 1, img_height - 1);
		// The name area spans the full width and ends slightly above the portrait's bottom; in the
		// example its bottom is 59 - 2 = 57.
		_name_rect = new Rect(0, 0, _width, _image_rect.bottom - (int) (name_text_size * 0.1));
		_formation_invalid_x = _image_rect.right + formation_invalid_text_size;
		_formation_invalid_y = (int) ((double) (_image_rect.top + formation_invalid_text_size * 0.9));

		// Rows stack directly below the portrait, each starting one pixel after the previous row's
		// bottom; in the example HP covers 59..82, attack 83..105, defence 106..128 and dexterity
		// 129..151.
		_hp_rect = new RectF(0, _image_rect.bottom, _width, _image_rect.bottom + status_line_height);
		_attack_rect = new RectF(0, _hp_rect.bottom + 1, _width, _hp_rect.bottom + status_line_height);
		_deffence_rect = new RectF(0, _attack_rect.bottom + 1, _width, _attack_rect.bottom + status_line_height);
		_dex_rect = new RectF(0, _deffence_rect.bottom + 1, _width, _deffence_rect.bottom + status_line_height);

		_hp_bar_rect = new RectF(0, _hp_rect.top + 1, _width, _hp_rect.bottom - 1);
		_attack_bar_rect = new RectF(0, _attack_rect.top + 1, _width, _attack_rect.bottom - 1);
		_deffence_bar_rect = new RectF(0, _deffence_rect.top + 1, _width, _deffence_rect.bottom - 1);
		_dex_bar_rect = new RectF(0, _dex_rect.top + 1, _width, _dex_rect.bottom - 1);

		name_in_paint = new Paint();
		name_in_paint.setTextSize(name_text_size);
		name_in_paint.setStyle(Paint.Style.FILL);
		name_in_paint.setARGB(240, 255, 255, 255);
		name_in_paint.setTextAlign(Paint.Align.LEFT);

		// Same size and alignment as the fill paint but stroked in dark grey, so drawing it second
		// outlines the white letters.
		name_out_paint = new Paint();
		name_out_paint.setTextSize(name_text_size);
		name_out_paint.setStyle(Paint.Style.STROKE);
		name_out_paint.setARGB(240, 32, 32, 32);
		name_out_paint.setTextAlign(Paint.Align.LEFT);
		name_out_paint.setStrokeWidth(1);

		status_paint = new Paint();
		status_paint.setTextSize(status_text_size);
		status_paint.setStyle(Paint.Style.FILL);
		status_paint.setARGB(240, 192, 192, 192);
		status_paint.setTextAlign(Paint.Align.LEFT);

		formation_invalid_paint = new Paint();
		formation_invalid_paint.setTextSize(formation_invalid_text_size);
		formation_invalid_paint.setStyle(Paint.Style.FILL);
		formation_invalid_paint.setARGB(240, 160, 192, 224);
		formation_invalid_paint.setTextAlign(Paint.Align.RIGHT);

		_hp_bar_path = new Path();
		_attack_bar_path = new Path();
		_deffence_bar_path = new Path();
		_dex_bar_path = new Path();
	}

	public void setPlayer(TacticsBossPlayer player) {
		if (_player != player) {
			_player = player;

			// player must be non-null here; only its first image becomes the portrait.
			Bitmap image = _player.getImage(0);

			if (_image != null) {
				_image.recycle();
				_image = null;
			}
			_image = Bitmap.createScaledBitmap(image, _image_rect.width(), _image_rect.height(), true);

			// createScaledBitmap can return the source bitmap itself when the size already
			// matches; copying then keeps the recycle above from freeing the player's own image on
			// the next change.
			if (_image == image) {
				_image = image.copy(Bitmap.Config.ARGB_8888, true);
			}

			_hp_bar_paint = new Paint();
			_status_bar_paint = new Paint();

			// Vertical dark-light-dark gradient over one row height; because bars are drawn after
			// translating to the row's top, y 0 is the row's top edge, and CLAMP holds the end
			// colour beyond it.
			int[] hp_colors = new int[] { 0xFF309030, 0xFF609060, 0xFF309030 };
			Shader hp_s = new LinearGradient(0, 0, 0, _hp_rect.height(), hp_colors, null, Shader.TileMode.CLAMP);
			_hp_bar_paint.setShader(hp_s);

			// The boss's stat bars are reddish and everyone else's bluish, while the HP bar stays
			// green for all.
			if (player.getPlayerID() == TacticsBossMainActivity.instance.getBossID()) {
				int[] colors = new int[] { 0xFF903030, 0xFF906060, 0xFF903030 };
				Shader s = new LinearGradient(0, 0, 0, _hp_rect.height(), colors, null, Shader.TileMode.CLAMP);
				_status_bar_paint.setShader(s);
			} else {
				int[] colors = new int[] { 0xFF303090, 0xFF606090, 0xFF303090 };
				Shader s = new LinearGradient(0, 0, 0, _hp_rect.height(), colors, null, Shader.TileMode.CLAMP);
				_status_bar_paint.setShader(s);
			}
		}
	}

	@Override
	protected void processComponent() {
		// 処理すべきデータはない
	}

	@Override
	protected void drawComponent(Canvas cv) {
		// Darkens the canvas with half-transparent black before anything else is drawn.
		cv.drawARGB(128, 0, 0, 0);

		if (_player != null) {
			// Each rate scales a bar's length against that stat's maximum; for example, HP 30 of a
			// maximum of 120 on a 200-wide row gives a bar 50 pixels long.
			double hp_rate = _player.getHP() / TacticsBossPlayer.MaxHP;
			double attack_rate = _player.getAttack() / TacticsBossPlayer.MaxAttack;
			double deffence_rate = _player.getDeffence() / TacticsBossPlayer.MaxDeffence;
			double dex_rate = _player.getDex() / TacticsBossPlayer.MaxDex;
			_hp_val_rect = new RectF(0, 0, (int) (_hp_rect.width() * hp_rate), _hp_rect.height());

			_hp_bar_path.reset();
			// The corner radius is the bar height divided by 2.5 and truncated, so a 23-pixel row
			// gives 9.
			_hp_bar_path.addRoundRect(_hp_val_rect, (int) (_hp_val_rect.height() / 2.5), (int) (_hp_val_rect.height() / 2.5), Path.Direction.CCW);

			_attack_val_rect = new RectF(0, 0, (int) (_attack_rect.width() * attack_rate), _attack_rect.height());

			_attack_bar_path.reset();
			_attack_bar_path.addRoundRect(_attack_val_rect, (int) (_attack_val_rect.height() / 2.5), (int) (_attack_val_rect.height() / 2.5), Path.Direction.CCW);

			_deffence_val_rect = new RectF(0, 0, (int) (_attack_rect.width() * deffence_rate), _attack_rect.height());

			_deffence_bar_path.reset();
			_deffence_bar_path.addRoundRect(_deffence_val_rect, (int) (_deffence_val_rect.height() / 2.5), (int) (_deffence_val_rect.height() / 2.5), Path.Direction.CCW);

			_dex_val_rect = new RectF(0, 0, (int) (_attack_rect.width() * dex_rate), _attack_rect.height());

			_dex_bar_path.reset();
			_dex_bar_path.addRoundRect(_dex_val_rect, (int) (_dex_val_rect.height() / 2.5), (int) (_deffence_val_rect.height() / 2.5), Path.Direction.CCW);

			// The portrait goes first so the name text drawn next lands on top of it.
			if (_image != null) {
				cv.drawBitmap(_image, _image_rect.left, _image_rect.top, null);
			}

			{
				String name_label = _player.getName();
				// The baseline sits 15% of the name area's height above its bottom; for the
				// 57-pixel example that is 57 - 8.55, truncated to 48.
				cv.drawText(name_label, _name_rect.left, (int) ((_name_rect.bottom - _name_rect.height() * 0.15)), name_in_paint);
				cv.drawText(name_label, _name_rect.left, (int) ((_name_rect.bottom - _name_rect.height() * 0.15)), name_out_paint);
			}

			String hp_label = "HP:" + (int) (_player.getHP());
			String attack_label = "攻撃力:" + (int) (_player.getAttack());
			String deffence_label = "守備力:" + (int) (_player.getDeffence());
			String dex_label = "素早さ:" + (int) (_player.getDex());

			// save/restore limits each translate to one bar, so every path built at the origin is
			// drawn at its own row's top-left corner.
			cv.save();
			cv.translate(_hp_rect.left, _hp_rect.top);
			cv.drawPath(_hp_bar_path, _hp_bar_paint);
			cv.restore();

			cv.save();
			cv.translate(_attack_rect.left, _attack_rect.top);
			cv.drawPath(_attack_bar_path, _status_bar_paint);
			cv.restore();

			cv.save();
			cv.translate(_deffence_rect.left, _deffence_rect.top);
			cv.drawPath(_deffence_bar_path, _status_bar_paint);
			cv.restore();

			cv.save();
			cv.translate(_dex_rect.left, _dex_rect.top);
			cv.drawPath(_dex_bar_path, _status_bar_paint);
			cv.restore();

			// Labels come after the bars so they sit on top, with the baseline a quarter of the
			// row height above the row's bottom.
			cv.drawText(hp_label, _hp_rect.left, _hp_rect.bottom - (_hp_rect.height() / 4.0f), status_paint);
			cv.drawText(attack_label, _attack_rect.left, _attack_rect.bottom - (_attack_rect.height() / 4.0f), status_paint);
			cv.drawText(deffence_label, _deffence_rect.left, _deffence_rect.bottom - (_deffence_rect.height() / 4.0f), status_paint);
			cv.drawText(dex_label, _dex_rect.left, _dex_rect.bottom - (_dex_rect.height() / 4.0f), status_paint);
		}
	}

}
