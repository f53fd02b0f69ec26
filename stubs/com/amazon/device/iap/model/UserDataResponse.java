// Stand-in for Amazon's in-app purchasing SDK (not served here): the user data answer, unused by the app.
package com.amazon.device.iap.model;

public final class UserDataResponse {
}
