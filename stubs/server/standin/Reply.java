// Stand-in game server: one HTTP answer (text, JSON, bytes or a placeholder image).
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public final class Reply {
	public final int status;
	public final String contentType;
	public final byte[] body;

	private Reply(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	public static Reply text(String s) {
		return new Reply(200, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply json(String s) {
		return new Reply(200, "application/json; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply bytes(String contentType, byte[] b) {
		return new Reply(200, contentType, b);
	}

	public static Reply status(int code, String text) {
		return new Reply(code, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** a plain placeholder image: one solid shape, its colour taken from the seed (e.g. the path) */
	public static Reply png(int w, int h, String seed) {
		try {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			int c = seed.hashCode();
			g.setColor(new Color(64 + (c & 0x7f), 64 + ((c >> 8) & 0x7f), 64 + ((c >> 16) & 0x7f)));
			g.fillRoundRect(0, 0, w, h, w / 5, h / 5);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return new Reply(200, "image/png", out.toByteArray());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Reply png(int w, int h) {
		return png(w, h, w + "x" + h);
	}
}
