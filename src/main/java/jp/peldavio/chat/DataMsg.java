/*
 * Holds one chat message's fields: kinds, time, size, image source rect, text lines or bitmap, and
 * position.
 */
package jp.peldavio.chat;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.List;

public class DataMsg {
	int userKind;
	int msgKind;
	String time;
	Point size;
	Rect imgSrcRect;
	/** テキスト */
	List<String> msg;
	/** 画像 */
	Bitmap img;
	PointF pos;
}
