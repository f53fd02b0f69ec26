/*
 * Plain WebChromeClient subclass; it overrides nothing, so all defaults apply.
 */
package com.zallelix.xcahost.webview;

import android.webkit.WebChromeClient;

public class XCAWebChromeClient extends WebChromeClient {
}
