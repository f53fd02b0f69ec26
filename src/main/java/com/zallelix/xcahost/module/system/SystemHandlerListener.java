/*
 * Host-side hooks to hide the start screen and refresh the web view.
 */
package com.zallelix.xcahost.module.system;

public interface SystemHandlerListener {

	public void hideStartscreen();

	public void refreshWebView();

}
