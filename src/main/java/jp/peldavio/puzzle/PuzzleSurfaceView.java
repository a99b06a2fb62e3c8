/*
 * Runs a 5-by-6 drop-matching puzzle on a SurfaceView. The player drags one drop across the board,
 * swapping it with each cell it enters. On release, follow-up work is chained through a Handler:
 * code 200 scans for runs, code 201 reveals one combo every 500 ms, and code 202 refills the gaps
 * and schedules another scan, repeating until nothing matches. Scores, effects and sounds go to
 * the PuzzleInterface given to setInterface. The host must assign the public views and layout
 * params and call setSize before the first touch.
 */
package jp.peldavio.puzzle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.peldavio.dorakenbrowser2.R;

@SuppressLint("Instantiatable")
public class PuzzleSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * The host assigns these public views and params; touch and combo code uses them without null
	 * checks.
	 */
	public ImageView imageViewDrop;
	public TextView textViewCombo;
	public TextView textViewDamage;
	public LinearLayout linearLayoutLock;

	private PuzzleInterface pif;
	/**
	 * loadBitmaps fills slots 0 to 6 with drop kinds and slot 7 with the cloud overlay; slots 8
	 * and 9 stay null.
	 */
	private Bitmap[] bitmaps = new Bitmap[10];
	private Handler handler;
	private Resources resources;
	/**
	 * Every drop is drawn through this one source rectangle, which is sized from bitmaps[0].
	 */
	private Rect src;
	public RelativeLayout.LayoutParams paramsDrop;
	public RelativeLayout.LayoutParams paramsCombo;
	private SurfaceHolder surfaceHolder;
	private AnimationSet animationCombo;

	private boolean boss = false;
	private boolean lock = false;
	private boolean finish = false;
	private int dropWidth = 0;
	private int moveDropWidthHalf = 0;
	/**
	 * Only stored, never read, in this class: 99 when idle, or comboStart + 100 while a combo is
	 * being shown.
	 */
	private int deleteIndex = 99;
	/**
	 * 0 draws no cloud; 1 to 3 pick the cloud's alpha in draw.
	 */
	private int darkness = 0;
	/**
	 * During a drag, fromRow and fromCol track the cell holding the gap, and fromIndex holds the
	 * kind of the lifted drop.
	 */
	private int fromRow = 0;
	private int fromCol = 0;
	private int fromIndex = 0;

	/**
	 * Running combo total for one move, including comboPlus and every cascade; each new run is
	 * labelled combo + 100.
	 */
	private int combo = 0;
	/**
	 * 0 until a kind other than 0, 5 or 6 matches, then that kind, or 10 once two such kinds have
	 * matched.
	 */
	private int comboJob = 0;
	/**
	 * Next combo label that showCombo reveals; it advances by one per 201 message.
	 */
	private int comboStart = 0;
	private int comboHeart = 0;
	private int comboPoison = 0;
	private int comboShield = 0;
	private int comboPlus = 0;
	private int count = 0;
	private int countHeart = 0;
	private int countPoison = 0;

	private final int row = 5;
	private final int col = 6;
	private int[][] drops = new int[row][col];
	/**
	 * Working copy of the board: plain kinds where nothing matched, and combo labels of 100 or
	 * more on cells that will clear.
	 */
	private int[][] delete = new int[row][col];
	/**
	 * Combo count per drop kind 0 to 6.
	 */
	private int[] comboJobs = new int[7];

	public PuzzleSurfaceView(Context context) {
		super(context);
		initSurfaceView();
	}

	public PuzzleSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSurfaceView();
	}

	public PuzzleSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSurfaceView();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		drawCanvas();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Resources must be fetched before loadBitmaps decodes from them; the Handler binds to the
	 * thread that builds the view, so every delayed step runs there.
	 */
	private void initSurfaceView() {
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		resources = getResources();
		handler = new Handler();
		setAnimationCombo();
		loadBitmaps();
	}

	public void setInterface(PuzzleInterface _pif) {
		pif = _pif;
	}

	/**
	 * Grows the text from 0.9 to 1.2 around its centre while fading it out over 400 ms; fillAfter
	 * keeps it invisible afterwards. The combo and damage texts share this set.
	 */
	private void setAnimationCombo() {
		ScaleAnimation scale = new ScaleAnimation 
	            (0.9f, 1.2f, 0.9f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
		scale.setDuration(400);
		alpha.setDuration(400);
		animationCombo = new AnimationSet( true );
		animationCombo.addAnimation(scale);
		animationCombo.addAnimation(alpha);
		animationCombo.setFillAfter(true);
	}

	private void loadBitmaps() {
		bitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.pzb_drop0);
		bitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.pzb_drop1);
		bitmaps[2] = BitmapFactory.decodeResource(resources, R.drawable.pzb_drop2);
		bitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.pzb_drop3);
		bitmaps[4] = BitmapFactory.decodeResource(resources, R.drawable.pzb_drop4);
		bitmaps[5] = BitmapFactory.decodeResource(resources, R.drawable.pzb_drop5);
		bitmaps[6] = BitmapFactory.decodeResource(resources, R.drawable.pzb_drop6);
		bitmaps[7] = BitmapFactory.decodeResource(resources, R.drawable.pzb_cloud);

		int w = bitmaps[0].getWidth();
		int h = bitmaps[0].getHeight();
		src = new Rect(0, 0, w, h);
	}

	/**
	 * Frees slots 0 to 7; drawing any drop after this reaches a null bitmap.
	 */
	public void removeBitmaps() {
		for (int i = 0; i < 8; i++) {
			if (bitmaps[i] != null) {
				bitmaps[i].recycle();
				bitmaps[i] = null;
			}
		}
	}

	/**
	 * Replaces the image used for kind 5 only; the board values stay the same.
	 */
	public void setShieldDrop() {
		bitmaps[5] = BitmapFactory.decodeResource(resources, R.drawable.pzb_drop7);
	}

	/**
	 * Clears every reference, so it must come after every other call, including pending handler
	 * steps.
	 */
	public void remove() {
		removeBitmaps();
		imageViewDrop.setImageDrawable(null);
		imageViewDrop.setBackgroundDrawable(null);
		imageViewDrop = null;
		textViewCombo = null;
		textViewDamage = null;
		linearLayoutLock = null;
		pif = null;
		src = null;
		handler = null;
		resources = null;
		paramsDrop = null;
		paramsCombo = null;
		surfaceHolder = null;
		animationCombo = null;
	} 

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		super.onTouchEvent(evt);

		int y = Math.round(evt.getY());
		int x = Math.round(evt.getX());

		// Integer division, so the float multiply changes nothing. Example: dropWidth 120 and y
		// 250 give row 2. A dropWidth of 0 throws.
		int row = (int) ((y / dropWidth) * 1f);
		int col = (int) ((x / dropWidth) * 1f);

		// Clamping maps a finger outside the board to the nearest edge cell.
		if (row < 0) {
			row = 0;
		} else if (row > 4) {
			row = 4;
		}

		if (col < 0) {
			col = 0;
		} else if (col > 5) {
			col = 5;
		}

		switch(evt.getAction()){
		case MotionEvent.ACTION_DOWN:
			pif.resetCombo();
			resetCombo();
			fromRow = row;
			fromCol = col;
			fromIndex = getDrop(row, col);
			// 99 marks the lifted cell; drawing skips any value of 10 or more, leaving a gap.
			setDrop(row, col, 99);
			drawCanvas();
			setDropParams(x - moveDropWidthHalf, y - moveDropWidthHalf);
			imageViewDrop.setImageBitmap(getBitmap(fromIndex));
			imageViewDrop.setVisibility(ImageView.VISIBLE);
			break;

		case MotionEvent.ACTION_MOVE:
			if (!finish) {
				// Swaps the gap into the cell just entered. Example: moving from (2,3) to (2,4)
				// shifts the drop at (2,4) back to (2,3).
				if (fromRow != row || fromCol != col) {
					pif.startSe(R.raw.pzb_move1, 1.0f);
					changeDrops(fromRow, fromCol, row, col);
					drawCanvas();
					fromRow = row;
					fromCol = col;
				}
				// The floating image follows the finger even within one cell.
				setDropParams(x - moveDropWidthHalf, y - moveDropWidthHalf);
			}
			break;

		case MotionEvent.ACTION_UP:
			// Input stays locked until checkDelete finds no further runs.
			setLock(true);

			setDrop(row, col, fromIndex);
			drawCanvas();
			imageViewDrop.setVisibility(ImageView.INVISIBLE);

			// Preloads bonus combos. Example: comboPlus 2 sets combo 2 and count 6, so the first
			// real run is labelled 102.
			if (comboPlus != 0) {
				combo = comboPlus;
				count = comboPlus * 3;
			}

			// Starts the scan chain after 200 ms.
			sendMessageDelayed(200, 0);
			break;
		}

		return true;
	}

	public void setDeleteIndex(int _deleteIndex) {
		deleteIndex = _deleteIndex;
	}

	public void setSize(int _dropWidth, int _moveDropWidth) {
		dropWidth = _dropWidth;
		// Half the floating drop's size, used to centre it under the finger; 150 gives 75.
		moveDropWidthHalf = (int)((float)_moveDropWidth * 0.5f);
	}

	public void setFinish(boolean _finish) {
		finish = _finish;
	}

	public void setBoss(boolean _boss) {
		boss = _boss;
	}

	public void setLock(boolean _lock) {
		lock = _lock;
		// Besides the overlay view, draw adds a dark tint while locked.
		int i = lock ? View.VISIBLE : View.INVISIBLE;
		linearLayoutLock.setVisibility(i);
	}

	public void setComboPlus(int _comboPlus) {
		comboPlus = _comboPlus;
	}

	public void setDarkness(int _darkness) {
		darkness = _darkness;
	}

	public int getCloud() {
		return darkness;
	}

	/**
	 * Deep copy, so checkDelete can write labels into delete without altering the board.
	 */
	public int[][] getDrops() {
		int[][] clone = new int[drops.length][]; 
		for (int i = 0; i < drops.length; i++)
			clone[i] = new int[drops[i].length];
		for(int i = 0; i < drops.length; i++)
			System.arraycopy(drops[i], 0, clone[i], 0, drops[i].length);
		return clone;
	}

	/**
	 * Fills only kinds 0 to 5; kind 6 appears only through changeDropsPoison.
	 */
	public void initDrops() {
		for (int i = 0; i < row; i++) {
			for (int j = 0; j < col; j++) {
				int index = getRandomIndex();
				drops[i][j] = index;
			}
		}
	}

	public void changeDrops(int fromRow, int fromCol, int toRow, int toCol) {
		int fromIndex = drops[fromRow][fromCol];
		int toIndex = drops[toRow][toCol];
		drops[toRow][toCol] = fromIndex;
		drops[fromRow][fromCol] = toIndex;
	}

	/**
	 * Builds fixed triples. Row 0 is 1,1,1,2,2,2, row 1 is 3,3,3,4,4,4 and row 2 is 5,5,5,0,0,0,
	 * where the counter wraps from 6 to 0. Rows 3 and 4 repeat rows 0 and 1, giving ten horizontal
	 * runs.
	 */
	public void changeDropsAll() {
		int drop = 0;
		for (int i = 0; i < row; i++) {
			drop += 1;
			for (int j = 0; j < col; j++) {
				if (j == 3) {
					drop += 1;
				}

				if (drop == 6) {
					drop = 0;
				}

				drops[i][j] = drop;
			}
		}
	}

	/**
	 * Turns every kind-6 cell into a random kind from 0 to 5.
	 */
	public void changeDropsPoisonBreak() {
		for (int i = 0; i < row; i++) {
			for (int j = 0; j < col; j++) {
				int index = drops[i][j];
				if (index == 6) {
					drops[i][j] = getRandomIndex();
				}
			}
		}
	}

	/**
	 * Picks random cells until _poison cells that were not already 6 become 6. The request must
	 * not exceed the non-6 cells, or the loop never ends.
	 */
	public void changeDropsPoison(int _poison) {
		int poison = 0;
		while (poison != _poison) {
			int i = (int) (Math.random() * 5d);
			int j = (int) (Math.random() * 6d);
			int index = drops[i][j];
			
			if (index != 6) {
				drops[i][j] = 6;
				poison++;
			}
		}
	}

	public void setDrop(int row, int col, int index) {
		drops[row][col] = index;
	}

	public int getDrop(int row, int col) {
		return drops[row][col];
	}

	public int getComboJobs(int job) {
		return comboJobs[job];
	}

	public int getComboJob() {
		return comboJob;
	}

	public int getCount() {
		return count;
	}

	public int getPoison() {
		int poison = 0;

		for (int i = 0; i < row; i++) {
			for (int j = 0; j < col; j++) {
				int index = drops[i][j];
				if (index == 6) {
					poison++;
				}
			}
		}

		return poison;
	}

	public Bitmap getBitmap(int index) {
		// Gap and label values of 10 or more fall back to slot 1.
		if (index >= 10) {
			index = 1;
		}
		return bitmaps[index];
	}

	public int getRandomIndex() {
		return (int) (Math.random() * 6d);
	}

	public void drawCanvas() {
		// lockCanvas gives null before the surface exists; then nothing is drawn, and
		// surfaceCreated draws later.
		Canvas canvas = surfaceHolder.lockCanvas();
		if (canvas != null) {
			draw(canvas);
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// Clears to transparent so the cells skipped below show nothing.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		for (int i = 0; i < row; i++) {
			for (int j = 0; j < col; j++) {
				int index = drops[i][j];
				if (index < 10) {
					int x = j * dropWidth;
					int y = i * dropWidth;
					Rect dst = new Rect(x , y, x + dropWidth, y + dropWidth);
					canvas.drawBitmap(bitmaps[index], src, dst, null);
				}
			}
		}

		if (darkness != 0) {
			Rect src = new Rect(0, 0, bitmaps[7].getWidth(), bitmaps[7].getHeight());
			Rect dst = new Rect(0, 0, dropWidth * col, dropWidth * row);
			Paint paint = new Paint();

			int alpha = 200;

			// Any other nonzero darkness keeps the default alpha of 200.
			switch(darkness) {
			case 1:
				alpha = 200;
				break;
			case 2:
				alpha = 245;
				break;
			case 3:
				alpha = 220;
				break;
			}

			paint.setAlpha(alpha);
			canvas.drawBitmap(bitmaps[7], src, dst, paint);
		}
		
		if (lock) {
			// Alpha 68 of 255 gives a light black tint over the whole board.
			int color = Color.argb(68, 0, 0, 0);
			canvas.drawColor(color);
		}
	}

	/**
	 * Draws only the drops, all at one alpha, with no cloud or lock tint.
	 */
	public void drawCanvasAlpha(int alpha) {
		Canvas canvas = surfaceHolder.lockCanvas();
		if (canvas != null) {
			drawAlpha(canvas, alpha);
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	public void drawAlpha(Canvas canvas, int alpha) {
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		Paint paint = new Paint();
		paint.setAlpha(alpha);

		for (int i = 0; i < row; i++) {
			for (int j = 0; j < col; j++) {
				int index = drops[i][j];
				if (index < 10) {
					int x = j * dropWidth;
					int y = i * dropWidth;
					Rect dst = new Rect(x , y, x + dropWidth, y + dropWidth);
					canvas.drawBitmap(bitmaps[index], src, dst, paint);
				}
			}
		}
	}

	/**
	 * comboPlus is left as is, so a bonus applies to every move until it is changed.
	 */
	public void resetCombo() {
		comboJobs[0] = 0;
		comboJobs[1] = 0;
		comboJobs[2] = 0;
		comboJobs[3] = 0;
		comboJobs[4] = 0;
		comboJobs[5] = 0;
		comboJobs[6] = 0;

		combo = 0;
		comboJob = 0;
		comboStart = 0;
		comboHeart = 0;
		comboShield = 0;
		comboPoison = 0;

		count = 0;
		countHeart = 0;
		countPoison = 0;
	}

	public void setDropParams(int left, int top) {
		paramsDrop.leftMargin = left;
		paramsDrop.topMargin = top;
		imageViewDrop.setLayoutParams(paramsDrop);
	}

	/**
	 * Scans rows from the bottom up and columns left to right. At each cell it measures the run of
	 * equal kinds to the right and upward. Runs of three or more get labels in delete, and count
	 * and the per-kind totals grow.
	 */
	public void checkDelete() {
		delete = getDrops();
		boolean deleted = false;
		int localCombo = 0;

		for (int i = row - 1; i > -1; i--) {
			for (int j = 0; j < col; j++) {
				ArrayList<Integer> deleteArrayX = new ArrayList<Integer>();
				ArrayList<Integer> deleteArrayY = new ArrayList<Integer>();

				int index = getDrop(i, j);

				deleteArrayX.add(index);
				deleteArrayY.add(index);

				// Counts only rightward, so each cell of a longer run starts its own shorter scan;
				// the label check below keeps these from counting twice.
				for (int j2 = j + 1; j2 < col; j2++) {
					int index2 = getDrop(i, j2);
					if (index != index2) {
						break;
					}
					deleteArrayX.add(index);
				}

				for (int i2 = i - 1; i2 > -1; i2--) {
					int index2 = getDrop(i2, j);
					if (index != index2) {
						break;
					}
					deleteArrayY.add(index);
				}

				int x = deleteArrayX.size();
				int y = deleteArrayY.size();

				if (x >= 3) {
					boolean deletedCombo = false;
					int deletedState = 0;
					
					for (int j3 = 0; j3 < x; j3++) {
						int state = delete[i][j + j3];
						// A run touching an already labelled cell joins that combo, and the cells
						// before it take the same label. Example: a row of four at j=0 is labelled
						// once with count +4; at j=1 all three cells are already labelled, so no
						// combo is added.
						if (state >= 100) {
							deletedCombo = true;
							deletedState = state;

							if (j3 != 0) {
								for (int j4 = 0; j4 < j3; j4++) {
									delete[i][j + j4] = deletedState;
								}
							}
						} else {
							delete[i][j + j3] = deletedCombo ? deletedState : (combo + 100);
							count++;

							switch(index) {
							case 0:
								countHeart++;
								break;
							case 6:
								countPoison++;
								break;
							}
						}
					}

					// Only a run with no labelled cell opens a new combo.
					if (!deletedCombo) {
						combo++;
						localCombo++;
						comboJobs[index]++;
						switch(index) {
						case 0:
							comboHeart++;
							break;
						case 5:
							comboShield++;
							break;
						case 6:
							comboPoison++;
							break;
						default:
							// A first other kind sets comboJob; a different kind later turns it to
							// 10.
							if (comboJob == 0) {
								comboJob = index;
							} else if (comboJob != index) {
								comboJob = 10;
							}
							break;
						}
					}

					deleted = true;
				}

				if (y >= 3) {
					boolean deletedCombo = false;
					int deletedState = 0;
					for (int i3 = 0; i3 < y; i3++) {
						// Unlike the horizontal pass, cells below a labelled cell in this column
						// keep their own label.
						int state = delete[i - i3][j];

						if (state >= 100) {
							deletedCombo = true;
							deletedState = state;
						} else {
							delete[i - i3][j] = deletedCombo ? deletedState : (combo + 100);
							count++;

							switch(index) {
							case 0:
								countHeart++;
								break;
							case 6:
								countPoison++;
								break;
							}
						}
					}

					if (!deletedCombo) {
						combo++;
						localCombo++;
						comboJobs[index]++;
						switch(index) {
						case 0:
							comboHeart++;
							break;
						case 5:
							comboShield++;
							break;
						case 6:
							comboPoison++;
							break;
						default:
							if (comboJob == 0) {
								comboJob = index;
							} else if (comboJob != index) {
								comboJob = 10;
							}
							break;
						}
					}

					deleted = true;
				}
			}
		}

		if (!finish) {
			if (deleted) {
				deleteDrops(localCombo);
			} else {
				setLock(false);

				setDeleteIndex(99);
				drawCanvas();

				textViewCombo.setVisibility(TextView.INVISIBLE);

				// Bonus combos are left out. Example: comboReal 2 with comboHeart 2 reports
				// nothing, and a run made only of kind 5 is not reported during a boss.
				int comboReal = combo - comboPlus;
				if (comboReal > 0 && 
						comboReal != comboHeart && 
						!(comboReal == comboShield && boss) && 
						comboReal != comboPoison) {
					pif.deleteDrops(0, combo, count);
				}
			}
		}
	}

	public void deleteDrops(int localCombo) {
		textViewCombo.setVisibility(TextView.VISIBLE);

		// Labels from comboStart to combo - 1 came from this pass. Example: localCombo 3 posts 201
		// at 0, 500 and 1000 ms and 202 at 1500 ms.
		comboStart = combo - localCombo;
		int delay = 0;

		for (int i = comboStart; i < combo; i++) {
			sendMessageDelayed(201, delay * 500);
			delay++;
		}

		sendMessageDelayed(202, delay * 500);
	}

	/**
	 * Reveals the combo labelled comboStart + 100. It writes the label into drops so drawing skips
	 * those cells, places the combo text, plays a sound and shows the damage from pif.
	 */
	private void showCombo() {
		if (!finish) {
			int topMargin = 0;
			int leftMargin = 0;
			int drop = 99;
			// This local count covers only this combo's cells and hides the field.
			int count = 0;

			for (int i = row - 1; i > -1; i--) {
				for (int j = 0; j < col; j++) {
					int state = delete[i][j];
					if (state == comboStart + 100) {
						if (drop == 99) {
							drop = getDrop(i, j);
						}
						setDrop(i, j, state);
						count++;
						// The text sits one third of a cell down from the second labelled cell
						// found.
						if (count == 2) {
							topMargin = dropWidth * i + (int)((float)dropWidth / 3f);
							leftMargin = j * dropWidth;
						}
					}
				}
			}

			// Kinds 0, 5 and 6 report effect types 1, 2 and 3 with their cell count.
			if (drop == 0) {
				pif.deleteDrops(1, 1, count);
			} else if (drop == 5) {
				pif.deleteDrops(2, 1, count);
			} else if (drop == 6) {
				pif.deleteDrops(3, 1, count);
			}

			int currentCombo = comboStart + 1;

			// The pitch rises with the combo number; combo 3 gives 0.67 + 0.273 = 0.943.
			float rate = (float)(0.67d + (double)(currentCombo * 0.091d));
			pif.startSe(R.raw.pzb_combo1, 1.0f, rate);

			paramsCombo.topMargin = topMargin;
			paramsCombo.leftMargin = leftMargin;
			textViewCombo.setLayoutParams(paramsCombo);
			textViewCombo.setText(resources.getString(R.string.player_combo, currentCombo));
			textViewCombo.startAnimation(animationCombo);
			setDeleteIndex(comboStart + 100);
			drawCanvas();

			comboStart++;

			int currentDamage = pif.getEnemyDamage(currentCombo, count);

			textViewDamage.setTextColor(0xFF00FF99);
			textViewDamage.setTextSize(25f);
			textViewDamage.setText(String.valueOf(currentDamage));
			textViewDamage.startAnimation(animationCombo);
		}
	}

	/**
	 * In each column, every labelled cell is removed by shifting the cells above it down one row,
	 * with a random kind entering at the top. This writes the same values into both delete and
	 * drops.
	 */
	public void addDrops() {
		if (!finish) {
			for (int j = 0; j < col; j++) {
				for (int i = row - 1; i > -1; i--) {
					// Any value above 98 counts as cleared, covering every label.
					if (delete[i][j] > 98) {
						
						for (int k = i; k > -1; k--) {
							int l = k - 1;
							delete[k][j] = k != 0 ? delete[l][j] : getRandomIndex();
							setDrop(k, j, delete[k][j]);
						}
						
						// When a label slid into this row, i++ cancels the loop's decrement, so
						// the same row is checked again. Example: with rows 3 and 4 labelled, row
						// 4 shifts twice.
						if (delete[i][j] >= 99) {
							i++;
						}
					}
				}
			}

			drawCanvas();
			// Schedules a new scan after 300 ms; the chain ends when checkDelete finds nothing and
			// unlocks.
			sendMessageDelayed(200, 300);
		}
	}

	private void sendMessageDelayed(int what, int delay) {
		// Wraps the message in a Runnable, so process runs later on the Handler's thread.
		handler.postDelayed(new RunnableProcess(handler.obtainMessage(what)), delay);
	}

	public void process(Message msg) {
		switch(msg.what) {
		case 200:
			// 消せるかチェック
			checkDelete();
			break;
		case 201:
			// コンボ表示
			showCombo();
			break;
		case 202:
			// ドロップを落とす、繰り返し
			addDrops();
			break;
		}
	}

	/**
	 * Carries one Message to process after the post delay.
	 */
	private class RunnableProcess implements Runnable {
		private Message msg;
		
		RunnableProcess(Message _msg) {
			msg = _msg;
		}
		
		public void run() {
			process(msg);
		}
	}
}
