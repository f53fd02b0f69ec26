/*
 * Carries a result string back to the script call identified by callbackID.
 */
package com.zallelix.xcahost.module;

public interface ModuleCallback {

    public void callJsFunc(int callbackID, String result);

}
