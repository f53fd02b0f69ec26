// Starts the app under Robolectric, the Android host here (not a test: it asserts nothing), and
// plays the page's part from a calls file:
//   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=calls.txt [-Dmarket=Amazon]
// A line "MODULE FUNCTION ID PARAMS" goes to XCHost.callHostFunc; "wait MS" lets MS ms pass.
package com.jalsavik.iwindow;

import com.android.vending.billing.PlayBillingStandIn;
import com.zallelix.xcahost.os.OS;
import com.zallelix.xcahost.webview.WebAppInterface;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSizedWebView.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The market property matches Amazon in any letter case; any other value or none keeps the
		// market as it is.
		if (OS.AppMarket.Amazon.name().equalsIgnoreCase(System.getProperty("market"))) {
			OS.market = OS.AppMarket.Amazon;
		}
		// The billing service is bound through Play's intent whatever the market.
		Host host = new Host(new PlayBillingStandIn());
		WebAppInterface page = host.page;
		// Prints and removes events[0], taken as the page loaded at startup.
		System.out.println("page: " + host.events.remove(0));
		System.out.println("XCHost: type=" + page.getType() + " device=" + page.getDevice() + " os=" + page.getOSVersion()
				+ " version=" + page.getVersion() + " language=" + page.getLanguage() + " width=" + page.getWidth()
				+ " height=" + page.getHeight() + " scale=" + page.getScale() + " documents=" + page.getDocumentsFolder());
		String calls = System.getProperty("calls");
		if (calls != null) {
			for (String line : Files.readAllLines(Paths.get(calls))) {
				// Splits into at most four fields so PARAMS keeps its spaces, e.g. "FILE read 3
				// {"a": 1}" gives FILE, read, 3 and {"a": 1}.
				String[] part = line.trim().split("\\s+", 4);
				if (part[0].equals("wait")) {
					host.pass(Long.parseLong(part[1]));
				} else if (part.length >= 3) {
					page.callHostFunc(part[0], part[1], part.length > 3 ? part[3] : "{}", Integer.parseInt(part[2]));
					// Runs the main-looper tasks the call queued, so the events they cause print
					// under this line.
					host.drain();
				}
				// Printing and clearing after every line keeps each line's output together.
				for (String event : host.events) {
					System.out.println(event);
				}
				host.events.clear();
			}
		}
	}
}
