/*
 * Drives the app's FCM service with messages built by Host.push and checks how it rewrites a
 * message's Android channel extra, which notifications it posts and which MyWorker runs it
 * schedules. setUp creates channel alarm_a and records it as the active channel, so each test
 * starts with a chosen channel.
 */
package com.beldatec.hometownheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
  /**
   * The extra in which an FCM message names its Android notification channel.
   */
  private static final String CHANNEL = "gcm.n.android_channel_id";
  private Host host;
  private HeroesAlarmModule alarm;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    alarm = host.module("HeroesAlarm");
    alarm.ensureChannel("alarm_a", "구조요청", null, true, new Settled());
    alarm.setActiveChannel("alarm_a", "alarm", new Settled());
  }

  private List<Notification> posted() {
    return shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  private boolean logged(String message) {
    // Matches the exact message, logged under the service's tag.
    return ShadowLog.getLogsForTag("PushFirebaseMsgService").stream().anyMatch(l -> l.msg.equals(message));
  }

  @Test
  public void aRescuePushIsShownOnTheChosenChannel() {
    // A locked screen puts the app in the background, where Firebase shows the notification.
    shadowOf(host.app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
    Intent push = host.push("상황발생: 화재", "출동 바랍니다", Map.of(CHANNEL, "fcm_default"));
    assertEquals("alarm_a", push.getStringExtra(CHANNEL));
    assertEquals("alarm_a", posted().get(0).getChannelId());

    // A message that carries its title under the gcm.notification.title key and has no channel
    // extra also gets the active channel.
    Intent older = host.push(null, "출동", Map.of("gcm.notification.title", "상황발생"));
    assertEquals("alarm_a", older.getStringExtra(CHANNEL));
  }

  @Test
  public void otherPushesKeepTheirChannel() {
    assertEquals("notice", host.push("공지", "안내", Map.of(CHANNEL, "notice")).getStringExtra(CHANNEL));
    // Deleting every alarm_ channel removes the recorded one, and the push still keeps notice.
    alarm.deleteChannels("alarm_", null, new Settled());
    assertEquals("notice", host.push("상황발생", "출동", Map.of(CHANNEL, "notice")).getStringExtra(CHANNEL));
    // With the preferences cleared no channel is active, even though alarm_a exists again.
    host.app.getSharedPreferences(HeroesAlarmModule.PREFS, 0).edit().clear().commit();
    alarm.ensureChannel("alarm_a", "구조요청", null, true, new Settled());
    assertEquals("notice", host.push("상황발생", "출동", Map.of(CHANNEL, "notice")).getStringExtra(CHANNEL));
  }

  @Test
  public void aDataMessageRunsTheWorkerAndTheBodyIsLogged() throws Exception {
    // WorkManager keeps runs from earlier tests, so only ids that are new since this list count.
    List<UUID> before = host.works();
    host.push("공지", "안내", Map.of("kind", "rescue"));
    List<UUID> after = host.works();
    after.removeAll(before);
    assertEquals(1, after.size());
    assertEquals(WorkInfo.State.SUCCEEDED, host.finished(after.get(0)).getState());
    assertTrue(logged("Message Notification Body: 안내"));

    host.push("공지", "안내", Collections.emptyMap());
    // Only the first push added a run, so the total is one more than before.
    assertEquals("a message without data schedules nothing", before.size() + 1, host.works().size());
  }

  @Test
  public void aFailingRewriteIsLoggedAndTheMessageStillHandled() throws Exception {
    // An int stored under the channel key makes reading it as a string fail with a
    // ClassCastException, so the rewrite throws; the message should still be handled and schedule
    // its run.
    host.app.getSharedPreferences(HeroesAlarmModule.PREFS, 0).edit()
        .putInt(HeroesAlarmModule.KEY_CHANNEL_ID, 7).commit();
    int before = host.works().size();
    host.push("상황발생", "출동", Map.of("kind", "rescue"));
    assertTrue(logged("applyAlarmChannel failed"));
    assertEquals(before + 1, host.works().size());
  }

  @Test
  public void aNewTokenIsLogged() {
    // Called directly on a new service with no setup, onNewToken still logs.
    new PushMessagingService().onNewToken("token");
    assertTrue(logged("Refreshed token received"));
  }
}
