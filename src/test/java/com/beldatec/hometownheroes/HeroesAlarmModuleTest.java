/*
 * Checks the HeroesAlarm native module the way its JavaScript side uses it. Each test builds a
 * fresh Host, takes the module from the React registry, calls its methods with a Settled promise
 * and then reads back what Android recorded: the activities started, the notification channels,
 * the shared preferences and Robolectric's media players. Results for started activities are
 * delivered through the React context's onActivityResult, as a device would deliver them when the
 * picker or a settings screen closes. Work the module posts to the main looper runs only when a
 * test idles it, which the call helper does.
 */
package com.beldatec.hometownheroes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class HeroesAlarmModuleTest {
  /**
   * Rebuilt by setUp before every test, so each test starts from a new application and React
   * context.
   */
  private Host host;
  private HeroesAlarmModule alarm;
  /**
   * The android.resource URI of raw/alarm, which Host registered with Robolectric's MediaPlayer as
   * a playable 400 ms sound; it is the only sound these tests can preview.
   */
  private String bundled;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    alarm = host.module("HeroesAlarm");
    bundled = host.bundledSound;
  }

  /** Calls a method as JavaScript does, and lets the main thread run what it posted. */
  private Settled call(Consumer<Settled> method) {
    Settled promise = new Settled();
    method.accept(promise);
    // Idling runs everything posted to the main thread, so a promise that the module settles from
    // a posted task has settled before the test reads it.
    shadowOf(Looper.getMainLooper()).idle();
    return promise;
  }

  /**
   * Starts the ringtone picker without idling, so the test can deliver or withhold its result;
   * returns the intent started for a result, or null when none was started.
   */
  private ShadowActivity.IntentForResult pick(Settled promise) {
    alarm.pickSound(bundled, promise);
    return shadowOf(host.activity).getNextStartedActivityForResult();
  }

  private NotificationManager notifications() {
    return host.app.getSystemService(NotificationManager.class);
  }

  @Test
  public void pickSoundOpensThePickerAndResolvesThePickedSound() {
    Settled promise = new Settled();
    ShadowActivity.IntentForResult started = pick(promise);
    Intent picker = started.intent;
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
    // The picker is asked for notification and alarm sounds together, with the default entry
    // offered and the silent entry hidden.
    assertEquals(RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM,
        picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
    assertEquals("구조요청 알림음 선택", picker.getStringExtra(RingtoneManager.EXTRA_RINGTONE_TITLE));
    // The current sound is passed so that the picker opens with it selected.
    assertEquals(Uri.parse(bundled), picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
    assertTrue(picker.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false));
    assertFalse(picker.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true));

    // Answers the picker as Android would, with the request code it was started with; the promise
    // should settle once, with a map holding the picked URI and a title.
    host.context.onActivityResult(host.activity, started.requestCode, Activity.RESULT_OK,
        new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(bundled)));
    assertEquals(1, promise.times);
    assertEquals(bundled, ((ReadableMap) promise.value).getString("uri"));
    assertTrue(((ReadableMap) promise.value).hasKey("title"));
  }

  @Test
  public void pickSoundSettlesNullOrRejectsWhenNothingIsPicked() {
    Settled cancelled = new Settled();
    // The later picks reuse this request code, so the test expects pickSound to start every picker
    // with the same code.
    int code = pick(cancelled).requestCode;
    // A result carrying another code, here code + 1, must leave the promise pending.
    host.context.onActivityResult(host.activity, code + 1, Activity.RESULT_OK, new Intent());
    assertEquals("a result for another request is ignored", 0, cancelled.times);
    // A cancel settles with null rather than a rejection.
    host.context.onActivityResult(host.activity, code, Activity.RESULT_CANCELED, null);
    assertEquals(1, cancelled.times);
    assertNull(cancelled.value);

    Settled silent = new Settled();
    pick(silent);
    // An OK result with no picked URI also settles as null.
    host.context.onActivityResult(host.activity, code, Activity.RESULT_OK, new Intent());
    assertEquals(1, silent.times);
    assertNull(silent.value);

    Settled first = new Settled();
    Settled second = new Settled();
    // Starting a second picker while one is open settles the first with null at once, so only the
    // latest call waits for the result.
    pick(first);
    pick(second);
    assertEquals("the earlier call settles as null", 1, first.times);
    assertNull(first.value);
    // The single result then settles only the second call; the first stays at one settle.
    host.context.onActivityResult(host.activity, code, Activity.RESULT_CANCELED, null);
    assertEquals(1, first.times);
    assertEquals(1, second.times);

    // With activity checks on, Robolectric refuses intents that no installed activity resolves, so
    // the picker can't start and the call is expected to reject at once.
    shadowOf(host.app).checkActivities(true);
    Settled unavailable = new Settled();
    pick(unavailable);
    assertEquals("PICKER_UNAVAILABLE", unavailable.code);
    // A late result for that request must not settle the rejected promise a second time.
    host.context.onActivityResult(host.activity, code, Activity.RESULT_CANCELED, null);
    assertEquals(1, unavailable.times);

    // Destroying the host leaves the React context with no current activity, so no picker can be
    // shown.
    host.context.onHostDestroy();
    assertEquals("NO_ACTIVITY", call(p -> alarm.pickSound(null, p)).code);
  }

  @Test
  public void previewPlaysOneSoundAtATime() {
    // Robolectric starts with the notification volume at 0, where a ringtone stays silent.
    host.app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
    // Every MediaPlayer the module creates is recorded here; the last one in the list is the
    // newest.
    List<ShadowMediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
    assertEquals(1, call(p -> alarm.preview(bundled, p)).times);
    ShadowMediaPlayer first = players.get(players.size() - 1);
    assertEquals(ShadowMediaPlayer.State.STARTED, first.getState());

    // A second preview is expected to stop the first player before it starts its own.
    assertEquals(1, call(p -> alarm.preview(bundled, p)).times);
    assertFalse(first.getState() == ShadowMediaPlayer.State.STARTED);
    ShadowMediaPlayer second = players.get(players.size() - 1);
    assertEquals(ShadowMediaPlayer.State.STARTED, second.getState());

    assertEquals(1, call(alarm::stopPreview).times);
    assertFalse(second.getState() == ShadowMediaPlayer.State.STARTED);
  }

  @Test
  public void previewRejectsSoundsThatCantBePlayed() {
    // A URI that Robolectric holds no media info for fails to play, as does a null URI; both
    // reject with the same code.
    assertEquals("UNPLAYABLE", call(p -> alarm.preview("android.resource://nowhere/1", p)).code);
    assertEquals("UNPLAYABLE", call(p -> alarm.preview(null, p)).code);
  }

  @Test
  public void rawSoundUriFindsTheBundledSoundOnly() {
    // Only the name of raw/alarm resolves, to the same URI that Host built; any other name
    // rejects.
    assertEquals(bundled, call(p -> alarm.rawSoundUri("alarm", p)).value);
    assertEquals("NOT_FOUND", call(p -> alarm.rawSoundUri("siren", p)).code);
  }

  @Test
  public void ensureChannelCreatesAChannelPerSoundAndKeepsAnExistingOne() {
    // The call resolves with the channel id it was given.
    assertEquals("alarm_a", call(p -> alarm.ensureChannel("alarm_a", "구조요청", bundled, true, p)).value);
    NotificationChannel channel = notifications().getNotificationChannel("alarm_a");
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    assertEquals(Uri.parse(bundled), channel.getSound());
    assertTrue(channel.shouldVibrate());
    // The pattern gives off and on times in milliseconds: wait 0, vibrate 500, pause 250, vibrate
    // 500, pause 250, vibrate 800, about 2.3 s in all.
    assertArrayEquals(new long[] {0, 500, 250, 500, 250, 800}, channel.getVibrationPattern());

    // A second call for an existing id resolves the same id but leaves the channel as first
    // created: its name and sound stay those of the first call.
    assertEquals("alarm_a", call(p -> alarm.ensureChannel("alarm_a", "다른 이름", null, false, p)).value);
    channel = notifications().getNotificationChannel("alarm_a");
    assertEquals("구조요청", channel.getName().toString());
    assertEquals(Uri.parse(bundled), channel.getSound());

    // A null sound with vibration off gives a channel that has no sound and does not vibrate.
    call(p -> alarm.ensureChannel("alarm_silent", "무음", null, false, p));
    channel = notifications().getNotificationChannel("alarm_silent");
    assertNull(channel.getSound());
    assertFalse(channel.shouldVibrate());
  }

  @Test
  public void deleteChannelsDeletesThePrefixedOnesButTheKeptOne() {
    // Three of these channels share the prefix alarm_ and one does not.
    for (String id : new String[] {"alarm_a", "alarm_b", "alarm_c", "notice"}) {
      call(p -> alarm.ensureChannel(id, id, null, false, p));
    }
    // Of the three prefixed channels the kept one survives, so two are deleted and that count
    // resolves; the unprefixed channel is untouched.
    assertEquals(2, call(p -> alarm.deleteChannels("alarm_", "alarm_b", p)).value);
    assertNull(notifications().getNotificationChannel("alarm_a"));
    assertTrue(notifications().getNotificationChannel("alarm_b") != null);
    assertTrue(notifications().getNotificationChannel("notice") != null);
  }

  @Test
  public void setActiveChannelRecordsWherePushMessagingServiceReadsIt() {
    // Mode 0 is MODE_PRIVATE; the test reads the same preference file that the module writes to.
    SharedPreferences prefs = host.app.getSharedPreferences(HeroesAlarmModule.PREFS, 0);
    assertEquals("alarm_a", call(p -> alarm.setActiveChannel("alarm_a", "alarm", p)).value);
    assertEquals("alarm_a", prefs.getString(HeroesAlarmModule.KEY_CHANNEL_ID, null));
    assertEquals("alarm", prefs.getString(HeroesAlarmModule.KEY_SOUND_NAME, null));

    // A null sound name removes the stored key rather than storing a value.
    call(p -> alarm.setActiveChannel("alarm_b", null, p));
    assertEquals("alarm_b", prefs.getString(HeroesAlarmModule.KEY_CHANNEL_ID, null));
    assertFalse(prefs.contains(HeroesAlarmModule.KEY_SOUND_NAME));
  }

  @Test
  public void batteryOptimizationIsCheckedAndItsExemptionRequested() {
    // Robolectric's PowerManager reports whatever exemption the test sets for the app's package.
    shadowOf(host.app.getSystemService(PowerManager.class))
        .setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
    assertEquals(true, call(alarm::isIgnoringBatteryOptimizations).value);

    // With an activity present, the request screen is started from that activity and addressed to
    // this package by a package: URI, and the call resolves true.
    assertEquals(true, call(alarm::requestIgnoreBatteryOptimizations).value);
    Intent request = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
    assertEquals(Uri.parse("package:" + host.app.getPackageName()), request.getData());

    // Without an activity the screen is started from the application, which Android allows only
    // with FLAG_ACTIVITY_NEW_TASK set.
    host.context.onHostDestroy();
    assertEquals(true, call(alarm::requestIgnoreBatteryOptimizations).value);
    Intent fromApp = shadowOf(host.app).getNextStartedActivity();
    assertTrue((fromApp.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void batteryExemptionRejectsWithNoScreenAndFallsBackToTheList() {
    // No activity resolves either settings screen here, so the call rejects.
    shadowOf(host.app).checkActivities(true);
    assertEquals("E_BATTERY_SETTINGS", call(alarm::requestIgnoreBatteryOptimizations).code);

    // Registering an activity for the battery optimization list lets that intent resolve; the
    // direct request still can't resolve, so the module falls back to the list and resolves true.
    ResolveInfo list = new ResolveInfo();
    list.activityInfo = new ActivityInfo();
    list.activityInfo.packageName = "com.android.settings";
    list.activityInfo.name = "BatteryList";
    shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), list);
    assertEquals(true, call(alarm::requestIgnoreBatteryOptimizations).value);
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        shadowOf(host.activity).getNextStartedActivity().getAction());
  }
}
