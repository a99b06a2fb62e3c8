/*
 * Turns a release over link text into a callback. The touch point is moved into layout coordinates
 * and mapped to a character offset, and the first URLSpan at that offset goes to the listener as a
 * Uri. Releases that hit no link, and every other action, go on to LinkMovementMethod unchanged.
 */
package jp.peldavio.dorakenbrowser2.util;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * リンクを開かずに、タップされたURLをリスナーへ知らせる LinkMovementMethod
 */
public class MutableLinkMovementMethod extends LinkMovementMethod {

	public interface OnUrlClickListener {
		void onUrlClick(TextView widget, Uri uri);
	}

	private OnUrlClickListener listener = null;

	public void setOnUrlClickListener(OnUrlClickListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Subtracting padding and adding scroll turns view coordinates into text coordinates,
			// e.g. x=50 with 10 padding and no scroll gives 40.
			int x = (int)event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int)event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			if (layout != null) {
				int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
				URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
				if (links.length != 0) {
					if (listener != null) listener.onUrlClick(widget, Uri.parse(links[0].getURL()));
					return true;
				}
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
