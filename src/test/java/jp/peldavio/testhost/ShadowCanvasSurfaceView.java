package jp.peldavio.testhost;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's part that Robolectric leaves undone: a SurfaceView whose lockCanvas() draws into a Bitmap. */
@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {
	@RealObject private SurfaceView realView;
	private CanvasHolder holder;

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		if (holder == null) holder = new CanvasHolder(realView);
		return holder;
	}

	public static class CanvasHolder extends FakeSurfaceHolder {
		private final SurfaceView view;
		public Bitmap bitmap;
		public int frames;

		CanvasHolder(SurfaceView view) {
			this.view = view;
		}

		public synchronized Bitmap bitmap() {
			DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
			int w = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
			int h = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
			if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			return bitmap;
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
		public void unlockCanvasAndPost(Canvas canvas) {
			frames++;
		}

		@Override
		public Rect getSurfaceFrame() {
			Bitmap b = bitmap();
			return new Rect(0, 0, b.getWidth(), b.getHeight());
		}
	}
}
