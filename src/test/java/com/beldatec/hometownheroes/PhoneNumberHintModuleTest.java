/*
 * Checks the PhoneNumberHint module. A request starts a sheet for a result from the current
 * activity, and the result, delivered through the React context's onActivityResult, settles the
 * promise with the number or with a rejection code. Only one request can wait at a time.
 */
package com.beldatec.hometownheroes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.identity.SignInClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberHintModuleTest {
  private Host host;
  private PhoneNumberHintModule hint;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    hint = host.module("PhoneNumberHint");
  }

  /** Asks for a number; returns the request code of the sheet started, or -1 for none. */
  private int request(Settled promise) {
    hint.requestPhoneNumber(promise);
    // Idles the main looper so that work posted by the request runs, and the sheet has been
    // started before the test looks for it.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult sheet = shadowOf(host.activity).getNextStartedActivityForResult();
    return sheet == null ? -1 : sheet.requestCode;
  }

  private void answer(int requestCode, int resultCode, String number) {
    // Without a number the data intent is still sent, only with no number extra.
    Intent data = new Intent();
    if (number != null) data.putExtra(SignInClient.EXTRA_PHONE_NUMBER, number);
    host.context.onActivityResult(host.activity, requestCode, resultCode, data);
  }

  @Test
  public void theNumberPickedOnTheSheetResolves() {
    Settled promise = new Settled();
    answer(request(promise), Activity.RESULT_OK, "01012345678");
    assertEquals(1, promise.times);
    assertEquals("01012345678", promise.value);
  }

  @Test
  public void aSheetWithoutANumberRejects() {
    Settled cancelled = new Settled();
    int code = request(cancelled);
    // The code + 1 result belongs to another request and must leave the promise pending.
    answer(code + 1, Activity.RESULT_OK, "01099999999");
    assertEquals("a result for another request is ignored", 0, cancelled.times);
    answer(code, Activity.RESULT_CANCELED, null);
    assertEquals("CANCELED", cancelled.code);

    Settled empty = new Settled();
    // An OK result without a number extra rejects rather than resolving an empty value.
    answer(request(empty), Activity.RESULT_OK, null);
    assertEquals("NO_PHONE_NUMBER", empty.code);
  }

  @Test
  public void aSecondRequestWhileTheSheetIsOpenIsRefused() {
    Settled first = new Settled();
    Settled second = new Settled();
    int code = request(first);
    // The second request is refused while the first sheet waits, and the first request still takes
    // the later result.
    request(second);
    assertEquals("BUSY", second.code);
    answer(code, Activity.RESULT_OK, "01012345678");
    assertEquals(1, first.times);
    assertEquals("01012345678", first.value);
  }

  @Test
  public void noSheetCanBeShownWithoutAScreenOrWhenItFailsToStart() {
    // Robolectric makes starting the sheet throw, so no activity is started, request returns -1
    // and the promise rejects exactly once.
    shadowOf(host.activity).setThrowIntentSenderException(true);
    Settled unavailable = new Settled();
    assertEquals(-1, request(unavailable));
    assertEquals("UNAVAILABLE", unavailable.code);
    assertEquals(1, unavailable.times);

    // With the host destroyed there is no current activity to start the sheet from.
    host.context.onHostDestroy();
    Settled noActivity = new Settled();
    request(noActivity);
    assertEquals("NO_ACTIVITY", noActivity.code);
  }
}
