package jp.peldavio.testhost;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The host's part that Robolectric leaves undone: a SurfaceView whose lockCanvas() draws into a Bitmap. */
@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {
	@RealObject private SurfaceView realView;
	private CanvasHolder holder;

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		// One holder per view, made on first use, so that callbacks added to it stay with the
		// view.
		if (holder == null) holder = new CanvasHolder(realView);
		return holder;
	}

	/** as on a device, hiding a shown SurfaceView destroys its surface and showing it again creates a new one */
	@Implementation
	protected void setVisibility(int visibility) {
		// This is SurfaceView's own setVisibility; calling it directly keeps it from re-entering
		// this shadow.
		reflector(SurfaceViewReflector.class, realView).setVisibility(visibility);
		CanvasHolder h = (CanvasHolder) getHolder();
		// Only a created surface is destroyed; hidden marks it to be created again when shown.
		if (visibility != View.VISIBLE && h.created) {
			h.created = false;
			h.hidden = true;
			for (SurfaceHolder.Callback c : new java.util.ArrayList<SurfaceHolder.Callback>(h.getCallbacks())) c.surfaceDestroyed(h);
		} else if (visibility == View.VISIBLE && h.hidden) {
			h.hidden = false;
			Host.fireSurface(realView);
		}
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		void setVisibility(int visibility);
	}

	public static class CanvasHolder extends FakeSurfaceHolder {
		private final SurfaceView view;
		boolean created, hidden;
		/** the frame last posted (shown), and the buffer the next lockCanvas draws into */
		public Bitmap bitmap;
		private Bitmap back;
		public int frames;

		CanvasHolder(SurfaceView view) {
			this.view = view;
		}

		/** the buffer to draw into, at the view's size */
		public synchronized Bitmap bitmap() {
			DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
			int w = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
			int h = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
			// A new buffer is made only when the size changes, and it starts blank.
			if (back == null || back.getWidth() != w || back.getHeight() != h) {
				back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			return back;
		}

		@Override
		public Canvas lockCanvas() {
			return new Canvas(bitmap());
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			// the drawn buffer is shown; the next frame is drawn into the other one, as with a device's two buffers
			Bitmap shown = back;
			// On the first post bitmap is null, so back becomes null and the next bitmap() makes a
			// new buffer.
			back = bitmap;
			bitmap = shown;
			// This counts posted frames.
			frames++;
		}

		@Override
		public Rect getSurfaceFrame() {
			Bitmap b = bitmap();
			return new Rect(0, 0, b.getWidth(), b.getHeight());
		}
	}
}
