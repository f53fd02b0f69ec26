/*
 * Tests the host activity itself. The tests check the first page load and the values it exposes to
 * the page, and page-size scaling on a dense screen. They also check exiting through the back
 * dialog or the menu, with System.exit trapped, and that calls to an unknown module get an error
 * while ids below one get no reply.
 */
package com.jalsavik.iwindow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppHarness {

	@Test
	public void startLoadsThePageAfterTheFirstLayoutWithItsValues() {
		start(null);
		// The first recorded event is the URL of the loaded page.
		assertEquals("file:///android_asset/www/app/index.html", host.events.get(0));
		assertEquals(host.web.getWidth(), host.page.getWidth());
		assertEquals(host.web.getHeight(), host.page.getHeight());
		assertTrue(host.page.getWidth() > 0 && host.page.getHeight() > 0);
		// At the default density the scale is 100, so the page size equals the web view size.
		assertEquals(100, host.page.getScale());
		assertEquals("en", host.page.getLanguage());
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.splash_view).getVisibility());
		assertEquals("Android", host.page.getType());
		assertEquals(Build.MODEL, host.page.getDevice());
		assertEquals(Build.VERSION.RELEASE, host.page.getOSVersion());
		assertEquals("1.0", host.page.getVersion());
		assertEquals(host.activity.getFilesDir().getAbsolutePath(), host.page.getDocumentsFolder());
		host.page.showToast("hi");
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void aDenseScreenScalesThePageSize() {
		start(null);
		assertEquals(250, host.page.getScale());
		// The width is divided by scale/100 and rounded up; a 1080-pixel view at scale 250 gives
		// ceil(432.0) = 432.
		assertEquals((int) Math.ceil(host.web.getWidth() * 100.0 / 250), host.page.getWidth());
	}

	@Test
	public void backAsksBeforeExitingAndNoStays() {
		start(null);
		assertTrue(host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", shadowOf(dialog).getTitle().toString());
		assertEquals("Do you want to exit the app?", shadowOf(dialog).getMessage().toString());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets the posted dismiss work run before the dialog is checked.
		host.drain();
		assertFalse(dialog.isShowing());
		assertFalse(host.activity.isFinishing());

		host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertExits(() -> {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.drain();
		});
	}

	@Test
	public void theMenusExitEndsTheApp() {
		start(null);
		assertExits(() -> host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.exit_program)));
	}

	/**
	 * Allows every permission except exit. checkExit records the code and throws, so the JVM keeps
	 * running. status starts at -1, so an action that never exits fails the check. The manager is
	 * cleared in finally so later tests run without it.
	 */
	private void assertExits(Runnable action) {
		int[] status = { -1 };
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
			// System.exit was called
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void anUnknownModuleRepliesAnErrorAndNoReplyGoesToIdsBelowOne() throws Exception {
		start(null);
		// The error text begins with an unquoted error key.
		assertTrue(call("NOSUCHMODULE", "x", "{}").startsWith("{error:\""));
		host.events.clear();
		// Calls with id 0 or without an id must record no event once drained.
		host.page.callHostFunc("NOSUCHMODULE", "x", "{}", 0);
		host.page.callHostFunc("NOSUCHMODULE", "x", "{}");
		host.drain();
		assertTrue(host.events.isEmpty());
	}
}
