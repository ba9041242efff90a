/*
 * Lets JavaScript ask the user to pick a phone number through the Google Identity phone-number
 * hint sheet. requestPhoneNumber fetches a PendingIntent, starts it for a result, and stores the
 * caller in pendingPromise. The activity-result listener, or rejectPending on failure, later
 * settles and clears that promise. Only one request can be open at a time.
 */
package com.beldatec.hometownheroes;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;

/**
 * 전화번호 힌트 시트로 SIM 번호를 고르게 하고 고른 번호를 promise 로 돌려준다.
 */
public class PhoneNumberHintModule extends ReactContextBaseJavaModule {

  private static final int REQUEST_PHONE_NUMBER_HINT = 9311;

  private Promise pendingPromise;

  private final ActivityEventListener activityEventListener =
      new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
          // Every activity result in the context arrives here, so other request codes, and results
          // with no open request, are skipped.
          if (requestCode != REQUEST_PHONE_NUMBER_HINT || pendingPromise == null) {
            return;
          }
          Promise promise = pendingPromise;
          // The field is cleared before settling, so a new request can start from inside the
          // resolution.
          pendingPromise = null;
          if (resultCode != Activity.RESULT_OK) {
            // Unlike the sound picker, a cancel rejects with CANCELED rather than resolving with
            // null.
            promise.reject("CANCELED", "사용자가 번호 선택을 취소했습니다.");
            return;
          }
          try {
            // getPhoneNumberFromIntent extracts the chosen number from the result intent; if it
            // throws, the message is passed on as NO_PHONE_NUMBER.
            promise.resolve(Identity.getSignInClient(activity).getPhoneNumberFromIntent(data));
          } catch (Exception e) {
            promise.reject("NO_PHONE_NUMBER", e.getMessage());
          }
        }
      };

  public PhoneNumberHintModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContext.addActivityEventListener(activityEventListener);
  }

  @Override
  public String getName() {
    return "PhoneNumberHint";
  }

  /**
   * SIM 번호 선택 시트를 띄운다.
   */
  @ReactMethod
  public void requestPhoneNumber(Promise promise) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "화면을 찾을 수 없습니다.");
      return;
    }
    if (pendingPromise != null) {
      // A second request is rejected while one is open; the first is left waiting.
      promise.reject("BUSY", "이미 번호 선택창이 열려 있습니다.");
      return;
    }
    // The promise is stored before the asynchronous call, so the success and failure listeners can
    // reach it through rejectPending.
    pendingPromise = promise;
    Identity.getSignInClient(activity)
        .getPhoneNumberHintIntent(GetPhoneNumberHintIntentRequest.builder().build())
        .addOnSuccessListener(
            (PendingIntent pendingIntent) -> {
              try {
                // REQUEST_PHONE_NUMBER_HINT routes the sheet's result back to the listener above.
                activity.startIntentSenderForResult(
                    pendingIntent.getIntentSender(), REQUEST_PHONE_NUMBER_HINT, null, 0, 0, 0);
              } catch (Exception e) {
                rejectPending("UNAVAILABLE", e.getMessage());
              }
            })
        .addOnFailureListener(e -> rejectPending("NO_PHONE_NUMBER", e.getMessage()));
  }

  private void rejectPending(String code, String message) {
    // The null check and clear make this settle the promise at most once, even if both a failure
    // and a later result arrive.
    if (pendingPromise != null) {
      pendingPromise.reject(code, message);
      pendingPromise = null;
    }
  }
}
