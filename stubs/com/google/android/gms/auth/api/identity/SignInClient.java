// Stand-in for Google Play services' SignInClient: the phone-number hint sheet is an activity of
// this app's package with the action below, and it answers with the picked number in
// EXTRA_PHONE_NUMBER. The task is the real play-services-tasks one.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SignInClient {
  public static final String ACTION_PHONE_NUMBER_HINT =
      "com.google.android.gms.auth.api.identity.PHONE_NUMBER_HINT";
  public static final String EXTRA_PHONE_NUMBER = "phone_number";

  private final Activity activity;

  SignInClient(Activity activity) {
    this.activity = activity;
  }

  public Task<PendingIntent> getPhoneNumberHintIntent(GetPhoneNumberHintIntentRequest request) {
    Intent sheet = new Intent(ACTION_PHONE_NUMBER_HINT).setPackage(activity.getPackageName());
    return Tasks.forResult(
        PendingIntent.getActivity(activity, 0, sheet, PendingIntent.FLAG_IMMUTABLE));
  }

  public String getPhoneNumberFromIntent(Intent data) {
    String number = data == null ? null : data.getStringExtra(EXTRA_PHONE_NUMBER);
    if (number == null || number.isEmpty()) {
      throw new IllegalArgumentException("The hint result carries no phone number.");
    }
    return number;
  }
}
