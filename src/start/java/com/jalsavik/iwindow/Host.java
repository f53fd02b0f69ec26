// The host's part under Robolectric, the Android host here: it starts MainActivity through its
// real lifecycle, stands in for the device's media decoder and, when given one, binds a billing
// service behind Play's bind intent. It runs the main looper one task at a time and keeps, in
// order, every URL the WebView loads, every toast shown and every change of the splash view.
package com.jalsavik.iwindow;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;
import com.zallelix.xcahost.webview.WebAppInterface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class Host {

	public final MainActivity activity;
	public final WebView web;
	public final WebAppInterface page;
	/**
	 * URLs, toast texts and splash changes in the order drain saw them; reply removes what it
	 * matches, and callers clear the rest.
	 */
	public final List<String> events = new ArrayList<String>();

	/**
	 * drain steps this looper one task at a time.
	 */
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	/**
	 * The last URL, toast count and splash visibility seen; drain compares against them and
	 * records only changes.
	 */
	private String lastUrl;
	private int toasts;
	private int splash;

	public Host(IInAppBillingService.Stub billing) {
		// Without a stub, no service is registered for the billing bind intent.
		if (billing != null) {
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					new ComponentName("com.android.vending", billing.getClass().getName()), billing);
		}
		// Every media source reports a 60 000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// setup drives the activity through create, start, postCreate, resume and visible.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		web = (WebView) activity.findViewById(R.id.web_view);
		splash = activity.findViewById(R.id.splash_view).getVisibility();
		// Startup's queued tasks run first, so the events they cause are in events before any call
		// is made.
		drain();
		page = (WebAppInterface) shadowOf(web).getJavascriptInterface("XCHost");
	}

	/** Runs every main looper task that is due, one at a time. */
	public void drain() {
		while (true) {
			// The checks run before each task and once more when the looper is idle, so a change
			// made by the last task is still recorded.
			String url = shadowOf(web).getLastLoadedUrl();
			// Each reply builds a new string, so the same text loaded twice is still seen twice.
			if (url != lastUrl && url != null) {
				events.add(url);
			}
			lastUrl = url;
			// Only the latest toast's text is logged, so two toasts shown during one task give a
			// single event with the second text.
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				events.add("toast: " + ShadowToast.getTextOfLatestToast());
			}
			int visibility = activity.findViewById(R.id.splash_view).getVisibility();
			if (visibility != splash) {
				splash = visibility;
				events.add("splash: " + (visibility == View.VISIBLE ? "shown" : "hidden"));
			}
			if (looper.isIdle()) {
				return;
			}
			looper.runOneTask();
		}
	}

	/** Lets ms milliseconds pass, on the main looper's clock and in real time. */
	public void pass(long ms) throws InterruptedException {
		// Works in 10 ms slices: the sleep lets worker threads progress, then the Robolectric
		// clock is set 10 ms past uptime and drain runs what became due, e.g. ms 25 gives three
		// slices.
		for (long t = 0; t < ms; t += 10) {
			Thread.sleep(10);
			SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 10);
			drain();
		}
	}

	/** Waits up to ms for the reply to callbackID and gives its result, or null without one. */
	public String reply(int callbackID, long ms) throws InterruptedException {
		// Replies arrive as loaded URLs of the form javascript:XC.callCallback(id, result); the
		// result is everything between the prefix and the closing parenthesis, e.g.
		// "javascript:XC.callCallback(7, {"a":1})" gives {"a":1}.
		String prefix = "javascript:XC.callCallback(" + callbackID + ", ";
		for (long t = 0; ; t += 10) {
			for (String e : events) {
				if (e.startsWith(prefix)) {
					// Removing the match lets a later reply with the same id be found on a later
					// call; returning at once keeps the loop from going on over the changed list.
					events.remove(e);
					return e.substring(prefix.length(), e.length() - 1);
				}
			}
			// Events are checked before the time test, so ms 0 still finds a reply that is already
			// logged.
			if (t >= ms) {
				return null;
			}
			pass(10);
		}
	}
}
