/*
 * Stores log lines as text paired with a color; the plain add uses white.
 */
package jp.peldavio.realtimebattle;

import android.graphics.Color;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class DataLog {

	private static final int WHITE = Color.rgb(255, 255, 255);

	boolean lineFlag;

	//テキスト
	List<String> arrText = new ArrayList<String>();
	/**
	 * The color at each index belongs to the arrText line at that index, so every add appends to
	 * both lists.
	 */
	List<Integer> arrColor = new ArrayList<Integer>();
	List<PointF> pos = new ArrayList<PointF>();

	//文字列を追加する
	public void add(String text) {
		arrText.add(text);
		arrColor.add(WHITE);
	}
	//色付き文字列を追加する
	public void add(String text,int color) {
		arrText.add(text);
		arrColor.add(color);
	}

}
