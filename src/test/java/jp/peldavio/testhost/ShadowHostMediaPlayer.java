package jp.peldavio.testhost;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's media player: a looping track plays an hour before it loops (Robolectric's player posts ever more events
 * each time a short track loops, which floods the main looper); other tracks keep the length Host gives them.
 */
@Implements(MediaPlayer.class)
public class ShadowHostMediaPlayer extends ShadowMediaPlayer {
	@Implementation
	@Override
	protected void setLooping(boolean looping) {
		super.setLooping(looping);
		// 3600000 ms is one hour; a track already that long is left alone.
		if (looping && getMediaInfo() != null && getMediaInfo().duration < 3600000) {
			java.util.Map events = getMediaInfo().events;	// the track's end event moves with its length
			// The end event is keyed by the old duration (1000 from Host.setUp); it moves to
			// 3600000 so it fires at the new end.
			Object end = events.remove(getMediaInfo().duration);
			if (end != null) events.put(3600000, end);
			getMediaInfo().duration = 3600000;
		}
	}
}
