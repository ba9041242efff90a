// Stand-in for Google Play services' Identity API (a sign-in service that can't run here): only
// what PhoneNumberHintModule calls.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
  private Identity() {}

  public static SignInClient getSignInClient(Activity activity) {
    return new SignInClient(activity);
  }
}
