// Robolectric's WebView has no renderer and never takes a size: this shadow measures and places it
// as a plain View, so the page gets the size its layout gives it. Start and the tests run with it.
package com.jalsavik.iwindow;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowSizedWebView extends ShadowWebView {

	@RealObject
	private WebView real;

	/**
	 * Takes the full size each spec offers whatever its mode, e.g. AT_MOST 1080 and EXACTLY 1920
	 * give 1080 by 1920, set on the real View through the reflector.
	 */
	@Implementation
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		reflector(ViewReflector.class, real).setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
				View.MeasureSpec.getSize(heightMeasureSpec));
	}

	/**
	 * Runs View's own setFrame, so the real object gets its left, top, right and bottom.
	 */
	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(ViewReflector.class, real).setFrame(left, top, right, bottom);
	}

	@ForType(View.class)
	interface ViewReflector {
		void setMeasuredDimension(int width, int height);

		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}
}
