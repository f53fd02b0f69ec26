/*
 * Common entry point every host module implements, so the page can call any module by function
 * name.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

public interface Module {

    /**
     * Runs the named function of this module with its JSON params; the reply, if any, goes to
     * callbackID.
     */
    public void callHostFunc(Activity activity, String function, String params, int callbackID) throws Exception;

}
