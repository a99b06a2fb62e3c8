/*
 * Shows progress by sliding a full-size child layout inside this frame: onDraw resizes the child
 * to the frame, and setProgress or setProgressVertical animates it from its last offset to a new
 * one. setMax must get a nonzero value first. Both directions share oldMargin, which is updated
 * only when an animation ends.
 */
package jp.peldavio.dorakenbrowser2.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class CustomProgressView extends FrameLayout {
	/** プログレス表示用レイアウト */
	private LinearLayout linearLayoutProgress = null;
	/** パラメータ */
	private FrameLayout.LayoutParams params = null;
	/** プログレス最大値 */
	private int progressMax = 0;
	/** プログレス形状横幅 */
	private int width = 0;
	/** プログレス形状縦幅 */
	private int height = 0;
	/** 過去マージン */
	private int oldMargin = 0;
	/** 現在マージン */
	private int newMargin = 0;
	
	public CustomProgressView(Context context) {
		super(context);
		initView(context);
	}
	
	public CustomProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	/**
	 * 初期化処理　※親viewサイズ関連はonDrawまで取得できないので注意
	 * @param context
	 */
	private void initView(Context context) {
		// レイアウト用意
		linearLayoutProgress = new LinearLayout(context);
		// Starts at 0x0 because the frame's size is not known until onDraw.
		params = new FrameLayout.LayoutParams(0, 0);
		this.addView(linearLayoutProgress, params);
	}
	
	/**
	 * 描画時処理
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		width = getWidth();
		height = getHeight();
		// The child always matches the frame, so progress is shown only by moving it, never by
		// resizing.
		params.width = width;
		params.height = height;
		linearLayoutProgress.setLayoutParams(params);
	}
	
	/**
	 * 最大値を設定する
	 * @param max 最大値
	 */
	public void setMax(int max) {
		this.progressMax = max;
	}
	
	/**
	 * カラーを設定する
	 * @param color カラーID
	 */
	public void setColor(int color) {
		linearLayoutProgress.setBackgroundResource(color);
	}
	
	/**
	 * プログレスを設定する
	 * ※デフォルトのアニメーション時間で
	 * @param progress 現在値
	 */
	public void setProgress(int progress) {
		setProgress(progress, 500);
	}
	
	/**
	 * プログレスを設定する
	 * ※Max値を100に設定していたらpercentと置き換え可能
	 * @param progress 現在値
	 * @param animeTime アニメーションの時間
	 */
	public void setProgress(int progress, int animeTime) {
		// Example: width 200, max 100 and progress 25 give posX 50 and newMargin -150, shifting
		// the bar left so 50 pixels stay in view; before the first onDraw, width is 0 and every
		// offset is 0.
		int posX = (int)((1.0f * width / progressMax) * progress);
		newMargin = posX - width;
		TranslateAnimation translate = new TranslateAnimation(oldMargin, newMargin, 0, 0);
		translate.setInterpolator(new DecelerateInterpolator());
		translate.setFillAfter(true);
		translate.setDuration(animeTime);
		translate.setAnimationListener(new TranslateAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anime) {
			}
			@Override
			public void onAnimationRepeat(Animation anime) {
			}
			@Override
			public void onAnimationEnd(Animation anime) {
				// Saved only at the end, so the next animation starts from where this one stopped.
				oldMargin = newMargin;
			}
		});
		linearLayoutProgress.startAnimation(translate);
	}
	
	/**
	 * 縦プログレスを設定する
	 * ※デフォルトのアニメーション時間で
	 * @param progress 現在値
	 */
	public void setProgressVertical(int progress) {
		setProgressVertical(progress, 500);
	}
	
	/**
	 * 縦プログレスを設定する
	 * @param progress 現在値
	 * @param animeTime アニメーションの時間
	 */
	public void setProgressVertical(int progress, int animeTime) {
		// Example: height 100, max 10 and progress 3 give 30 and newMargin 70, moving the bar down
		// so 30 pixels show at the bottom.
		int posX = (int)((1.0f * height / progressMax) * progress);
		newMargin = height - posX;
		TranslateAnimation translate = new TranslateAnimation(0, 0, oldMargin, newMargin);
		translate.setInterpolator(new DecelerateInterpolator());
		translate.setFillAfter(true);
		translate.setDuration(animeTime);
		translate.setAnimationListener(new TranslateAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anime) {
			}
			@Override
			public void onAnimationRepeat(Animation anime) {
			}
			@Override
			public void onAnimationEnd(Animation anime) {
				oldMargin = newMargin;
			}
		});
		linearLayoutProgress.startAnimation(translate);
	}
}
