/*
 * Tests the SYSTEM module's hideStartscreen, setKeepAlive and play calls. Each test sends a call
 * and then drains or advances the main looper through host, because the effects run as posted
 * work.
 */
package com.jalsavik.iwindow;

import static org.junit.Assert.*;

import android.media.MediaPlayer;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

public class SystemModuleTest extends AppHarness {

	@Before
	public void setUp() {
		start(null);
	}

	@Test
	public void hideStartscreenHidesTheSplashAfterItsDelay() throws Exception {
		send("SYSTEM", "hideStartscreen", "{}");
		// After 500 ms the splash is still shown, and it is gone after 1100 ms in all, so its
		// delay lies between the two.
		host.pass(500);
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.splash_view).getVisibility());
		host.pass(600);
		assertEquals(View.INVISIBLE, host.activity.findViewById(R.id.splash_view).getVisibility());
	}

	@Test
	public void setKeepAliveHoldsTheScreenAndAWakeLockThenLetsGo() throws Exception {
		send("SYSTEM", "setKeepAlive", "{\"value\":\"true\"}");
		host.drain();
		assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The latest wake lock is the one the module took; the same object is checked after
		// keep-alive is turned off.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		send("SYSTEM", "setKeepAlive", "{\"value\":\"false\"}");
		host.drain();
		assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertFalse(lock.isHeld());
	}

	@Test
	public void playLoopsTheMusicAsset() throws Exception {
		MediaPlayer[] player = new MediaPlayer[1];
		// Captures the MediaPlayer that the module creates.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
		send("SYSTEM", "play", "{\"music\":\"www/app/music.wav\"}");
		host.drain();
		assertTrue(player[0].isPlaying());
		assertTrue(player[0].isLooping());
	}

	@Test
	public void playingASecondTimeResetsThePlayerFirst() throws Exception {
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((p, shadow) -> {
			player[0] = p;
			// EMULATE makes calls in a wrong player state fail as on a device, so the second play
			// only succeeds if the player is reset first.
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		});
		send("SYSTEM", "play", "{\"music\":\"www/app/music.wav\"}");
		int second = send("SYSTEM", "play", "{\"music\":\"www/app/music.wav\"}");
		host.drain();
		// No reply is waiting for the second play.
		assertNull(host.reply(second, 0));
		assertTrue(player[0].isPlaying());
		assertTrue(player[0].isLooping());
	}
}
