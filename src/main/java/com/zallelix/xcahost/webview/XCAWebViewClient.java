/*
 * Passes page-finished events to the default WebViewClient behaviour and adds nothing else.
 */
package com.zallelix.xcahost.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XCAWebViewClient extends WebViewClient {
  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
  }
}
