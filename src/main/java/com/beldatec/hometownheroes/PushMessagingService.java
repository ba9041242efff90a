package com.beldatec.hometownheroes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushMessagingService extends FirebaseMessagingService {

  private static final String TAG = "PushFirebaseMsgService";

  /**
   * 알림 소리는 채널에 고정되므로, 기본 처리로 넘기기 전에 상황발생 알림의 페이로드 채널 ID 를
   * 고른 알림음 채널로 바꾼다.
   */
  @Override
  public void handleIntent(Intent intent) {
    // Runs for every incoming intent. Errors are caught so a prefs or channel problem never drops
    // the message.
    try {
      applyAlarmChannel(intent);
    } catch (Exception e) {
      Log.w(TAG, "applyAlarmChannel failed", e);  // 실패해도 푸시 수신 경로는 계속된다
    }
    // Must run after the extras are rewritten, because the default handling reads the channel and
    // sound keys from this intent.
    super.handleIntent(intent);
  }

  private void applyAlarmChannel(Intent intent) {
    if (intent == null || intent.getExtras() == null) return;
    // 알림 제목은 gcm.n.title 또는 gcm.notification.title 로 들어온다
    String title = intent.getStringExtra("gcm.n.title");
    if (title == null) title = intent.getStringExtra("gcm.notification.title");
    // Only titles containing "상황발생" are rerouted. Every other message keeps the channel it was
    // sent with.
    if (title == null || !title.contains("상황발생")) return;  // 상황발생 알림만 채널을 바꾼다

    SharedPreferences prefs =
        getSharedPreferences(HeroesAlarmModule.PREFS, MODE_PRIVATE);
    String channelId = prefs.getString(HeroesAlarmModule.KEY_CHANNEL_ID, null);
    // Nothing is stored until setActiveChannel has run at least once.
    if (channelId == null) return;  // 기록된 채널이 없으면 손대지 않음

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // 아직 채널이 없으면 건드리지 않는다
      if (manager == null || manager.getNotificationChannel(channelId) == null) return;
      // Replaces the sender's channel. A channel removed by deleteChannels fails the check above,
      // so the original is kept.
      intent.putExtra("gcm.n.android_channel_id", channelId);
    } else {
      // Android 7 이하(채널 개념 없음): 페이로드의 sound2 키만 갱신
      String soundName = prefs.getString(HeroesAlarmModule.KEY_SOUND_NAME, null);
      // With no stored soundName, the payload's own sound is used.
      if (soundName != null) intent.putExtra("gcm.n.sound2", soundName);
    }
  }

  /**
   * Called when message is received.
   *
   * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
   */
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Log.d(TAG, "From: " + remoteMessage.getFrom());

    // Check if message contains a data payload.
    if (remoteMessage.getData().size() > 0) {
      Log.d(TAG, "Message data payload: " + remoteMessage.getData());
      // Every message with a non-empty data payload enqueues one MyWorker run.
      scheduleJob();
    }

    // Check if message contains a notification payload.
    if (remoteMessage.getNotification() != null) {
      Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
    }
  }

  /**
   * Called when the FCM registration token is generated or updated.
   */
  @Override
  public void onNewToken(String token) {
    Log.d(TAG, "Refreshed token received");
    sendRegistrationToServer(token);
  }

  private void sendRegistrationToServer(String token) {
  }

  private void handleNow() {
    Log.d(TAG, "Short lived task is done.");
  }

  /**
   * Schedule async work using WorkManager.
   */
  private void scheduleJob() {
    OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class).build();
    WorkManager.getInstance(this).beginWith(work).enqueue();
  }

  /**
   * Create and show a simple notification containing the given message body.
   *
   * @param messageBody FCM message body received.
   */
  private void sendNotification(String messageBody) {
    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Request code 0 makes
    // every call reuse the same PendingIntent.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
            PendingIntent.FLAG_IMMUTABLE);

    String channelId = "fcm_default_channel";
    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("FCM Message")
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

    NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Since android Oreo notification channel is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
              channelId,
              "Channel human readable title",
              NotificationManager.IMPORTANCE_DEFAULT);
      notificationManager.createNotificationChannel(channel);
    }

    // The fixed ID 0 replaces the previous notification instead of adding another.
    notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
  }

  public static class MyWorker extends Worker {

    public MyWorker(Context context, WorkerParameters workerParams) {
      super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
      return ListenableWorker.Result.success();
    }
  }
}
