/*
 * Bridges JavaScript running in the app's WebView to Java code. The host activity stores language
 * and screen values through the setters, and page scripts read them back through the annotated
 * getters. callHostFunc finds a module class by name, creates an instance and invokes that
 * instance's own callHostFunc. Results and errors return to the page through callJsFunc, which
 * posts a callback script onto the supplied handler.
 */
package com.zallelix.xcahost.webview;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.zallelix.xcahost.R;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.module.system.SystemHandler;
import com.zallelix.xcahost.module.system.SystemHandlerListener;
import com.zallelix.xcahost.os.OS;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Instantiate this class and call addJavascriptInterface with an instance of this class for calling functions defined
 * in JavaScript. Those functions are able to call functions from this class.
 *
 * Every function decorated with @JavascriptInterface will be available from JavaScript.
 */

public class WebAppInterface implements ModuleCallback {

  /**
   * Module classes are looked up as this package name, a dot, then the upper-cased module name.
   */
  private static final String MODULE_PATH =
            com.zallelix.xcahost.module.Module.class.getPackage().getName();


  /**
   * Instance of the calling Activity.
   */
  private Activity mContext;

  /**
   * These hold 0 or null until the host calls the matching setters.
   */
  private String language;
  private int screenWidth;
  private int screenHeight;
  private int screenScale;

  private Handler handler;

  /**
   * WebAppInterface Constructor.
   *
   * @param context Calling Activity.
   * @param handler referenz to calling handler object.
   * @param handlerListener referenz to calling activity system callback object.
   */
  public WebAppInterface(final Activity context, final Handler handler,
              final SystemHandlerListener handlerListener) {
    super();
    mContext = context;
    SystemHandler.init(handlerListener);
    this.handler = handler;
  }

  public Activity getContext() {
    return mContext;
  }

  @JavascriptInterface
  public String getType() {
    return "Android";
  }

  @JavascriptInterface
  public String getDevice() {
    return OS.getDevice();
  }

  @JavascriptInterface
  public String getOSVersion() {
    return Build.VERSION.RELEASE;
  }

  @JavascriptInterface
  public String getVersion() {
    return "1.0";
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  @JavascriptInterface
  public String getLanguage() {
    return language;
  }

  public void setWidth(int width){
    screenWidth = width;
  }

  @JavascriptInterface
  public int getWidth() {
    return screenWidth;
  }

  public void setHeight(int height){
    screenHeight = height;
  }

  @JavascriptInterface
  public int getHeight() {
    return screenHeight;
  }

  public void setScale(int scale){
    screenScale = scale;
  }

  @JavascriptInterface
  public int getScale() {
    return screenScale;
  }

  @JavascriptInterface
  public String getDocumentsFolder() {
    return mContext.getFilesDir().getAbsolutePath();
  }

  @JavascriptInterface
  public void showToast(final String toast) {
      Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
  }

  @JavascriptInterface
  public void callHostFunc(final String module, final String function,
                final String params) {
    // The ID -1 means no callback, because callJsFunc acts only on IDs above zero.
    callHostFunc(module, function, params, -1);
  }

  @JavascriptInterface
  public void callHostFunc(final String module, final String function,
                final String params, int callbackID) {


    Log.d("XCAHost", "callHost: " + module + "." +function + " -> " + params + " with callbackID " + callbackID);


    try {
      // Resolve the module class by its upper-cased name inside the module package
      Class<?> clz = Class.forName(MODULE_PATH + "." + module.toUpperCase(Locale.US));
      // This creates a new instance on every call and needs an accessible no-argument constructor.
      Object obj = clz.newInstance();
      // getDeclaredMethod sees only methods declared in the module class itself, not inherited
      // ones. The parameter types must be exactly Activity, String, String and int.
      Method method = clz.getDeclaredMethod("callHostFunc", Activity.class, String.class, String.class, int.class);
      method.invoke(obj, mContext, function, params, callbackID);
      return;
    } catch (Exception e) {
      Log.e("XCAHost", "callHost: " + module + "." +function + " -> " + params + " with callbackID " + callbackID + " error", e);
      // invoke wraps the module's own exception. If a module throws
      // IllegalArgumentException("bad"), this loop unwraps it so the page receives "bad".
      Throwable cause = e;
      while (cause instanceof InvocationTargetException) {
        cause = ((InvocationTargetException) cause).getTargetException();
      }
      // When callbackID is zero or less, the failure is only logged.
      callJsFunc(callbackID, buildError(cause.getMessage()));
    }
  }

  @Override
  public void callJsFunc(final int callbackID, final String params) {
    if (callbackID > 0 && handler != null) {
      // JavascriptInterface methods run off the UI thread, so loadUrl is posted to the handler
      // instead of being called here.
      handler.post(new Runnable() {
        @Override
        public void run() {
          WebView engine = mContext.findViewById(R.id.web_view);
          // params is inserted as a raw JavaScript expression. For example, ID 7 with {error:"x"}
          // gives javascript:XC.callCallback(7, {error:"x"}).
          String func = String.format(Locale.US, "javascript:XC.callCallback(%d, %s)", callbackID, params);
          engine.loadUrl(func);
        }
      });
    }
  }

  private String buildError(final String message) {
    // Escape the message so it stays inside the JavaScript string literal
    final String escaped = message == null ? null
        : message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    // A message a"b becomes {error:"a\"b"}. A null message is formatted as the text null, giving
    // {error:"null"}.
    return String.format(Locale.US, "{error:\"%s\"}", escaped);
  }
}
