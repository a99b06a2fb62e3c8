/*
 * Holds one deck's layout: a deck info string, slot positions, slot frame rectangles and a list of
 * item indices. getSlotMarginRect gives an inset copy of one slot frame.
 */
package jp.peldavio.itemdeck;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

// デッキデータクラス
public class DataDeck
{
	String            deckInfo;         // デッキ情報
	PointF[]          pos;              // 枠の座標
	RectF[]           frame;            // 枠の四角情報
	List<Integer>     itemDataIdxList;  // アイテムリスト

	public RectF getSlotMarginRect( int slotIdx ) {
		float WIDTH_MARGIN  = 35;
		float HEIGHT_TOP    = 10;
		float HEIGHT_BOTTOM = 25;

		// Works on a copy, so frame is not changed. slotIdx must be inside frame. For example,
		// (0,0,200,150) becomes (35,10,165,125).
		RectF rect = new RectF( frame[slotIdx] );
		rect.left   += WIDTH_MARGIN;
		rect.top    += HEIGHT_TOP;
		rect.right  -= WIDTH_MARGIN;
		rect.bottom -= HEIGHT_BOTTOM;

		return rect;
	}
}
