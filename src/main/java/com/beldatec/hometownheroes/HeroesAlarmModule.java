/*
 * Exposes to JavaScript, as the HeroesAlarm module, the native steps for choosing and applying a
 * rescue-alert sound. pickSound opens the system ringtone picker, and the activity-result listener
 * settles its promise. preview and stopPreview play one sound at a time through previewRingtone.
 * ensureChannel, deleteChannels and setActiveChannel manage notification channels and record the
 * chosen one in the heroes_alarm preferences, which is the state shared with PushMessagingService.
 * That service only redirects to a channel that already exists, so callers should ensure a channel
 * before making it active. Two further methods report and request the battery-optimization
 * exemption.
 */
package com.beldatec.hometownheroes;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

/**
 * 알람 사운드/채널 설정 모듈.
 *
 * Android 8+ 에서는 알림 소리가 채널에 고정되므로, 소리마다 채널을 따로 만들고
 * heroes_alarm 프리퍼런스에 활성 채널을 기록한다 — PushMessagingService 가 그 채널을
 * 페이로드에 주입한다. Android 7 이하에서는 페이로드의 gcm.n.sound2 만 갱신한다.
 *
 * 소리 선택은 RingtoneManager.ACTION_RINGTONE_PICKER 로 한다.
 */
public class HeroesAlarmModule extends ReactContextBaseJavaModule {
    /**
     * Every activity result delivered to this React context reaches the listener, so this code is
     * how it picks out results from its own picker.
     */
    private static final int PICK_SOUND_REQUEST = 7301;
    /**
     * Public so that PushMessagingService reads the same file and keys that setActiveChannel
     * writes.
     */
    public static final String PREFS = "heroes_alarm";
    public static final String KEY_CHANNEL_ID = "channelId";
    public static final String KEY_SOUND_NAME = "soundName";

    /**
     * Holds at most one caller waiting for the picker; pickSound settles any older one before
     * replacing it.
     */
    private Promise pickPromise;
    private Ringtone previewRingtone;

    private final ActivityEventListener activityEventListener =
        new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // Results for other requests, or those arriving with no waiting caller, are left
                // untouched.
                if (requestCode != PICK_SOUND_REQUEST || pickPromise == null) return;
                Promise promise = pickPromise;
                // Cleared before resolving so that a pickSound call made from the resolution
                // starts from an empty slot.
                pickPromise = null;
                if (resultCode != Activity.RESULT_OK || data == null) {
                    promise.resolve(null);  // 취소 시 null
                    return;
                }
                // A missing extra resolves with null, just like a cancel, so JavaScript sees one
                // "nothing chosen" value for both cases.
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri == null) {
                    promise.resolve(null);  // 선택된 소리 없음
                    return;
                }
                WritableMap res = Arguments.createMap();
                res.putString("uri", uri.toString());
                // titleOf falls back to a fixed label when the ringtone can't be loaded, so the
                // map always carries both keys.
                res.putString("title", titleOf(uri));
                promise.resolve(res);
            }
        };

    public HeroesAlarmModule(ReactApplicationContext context) {
        super(context);
        // Registering in the constructor means results are routed here for the whole life of the
        // module instance.
        context.addActivityEventListener(activityEventListener);
    }

    @Override
    public String getName() {
        return "HeroesAlarm";
    }

    /** 시스템 피커를 띄워 소리를 고른다. promise 결과: {uri,title} / 취소·무음 시 null. */
    @ReactMethod
    public void pickSound(String currentUri, Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "화면이 준비되지 않았습니다.");
            return;
        }
        // A second call supersedes the first, which resolves with null as though it had been
        // cancelled, rather than being rejected.
        if (pickPromise != null) pickPromise.resolve(null);  // 이전 대기 피커는 취소 처리
        pickPromise = promise;

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // The two type flags are OR-ed, so the picker lists both notification and alarm sounds.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
            RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "구조요청 알림음 선택");
        // Silent is hidden and Default is shown, so a successful pick always returns a non-null
        // URI to play.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        if (currentUri != null) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentUri));
        }
        try {
            activity.startActivityForResult(intent, PICK_SOUND_REQUEST);
        } catch (Exception e) {
            // If no activity can handle the picker intent, the slot is freed so the failed promise
            // is not settled a second time later.
            pickPromise = null;
            promise.reject("PICKER_UNAVAILABLE", e);
        }
    }

    /** 시험 재생. */
    @ReactMethod
    public void preview(String uri, Promise promise) {
        // The previous preview is stopped first, so only one test sound plays at a time.
        stopPreviewInternal();
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(getReactApplicationContext(), Uri.parse(uri));
            if (ringtone == null) {
                promise.reject("UNPLAYABLE", "재생할 수 없는 소리입니다.");
                return;
            }
            // On Android 9 and later the preview is played with notification usage, so it plays as
            // an alert rather than as media.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            }
            ringtone.play();
            // The reference is saved only after play() returns, so a failed attempt leaves nothing
            // for stopPreviewInternal to stop.
            previewRingtone = ringtone;
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("UNPLAYABLE", e);
        }
    }

    @ReactMethod
    public void stopPreview(Promise promise) {
        stopPreviewInternal();
        promise.resolve(null);
    }

    /** raw 리소스의 android.resource:// URI 를 돌려준다. */
    @ReactMethod
    public void rawSoundUri(String rawName, Promise promise) {
        Context context = getReactApplicationContext();
        int resId = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
        if (resId == 0) {
            promise.reject("NOT_FOUND", "raw/" + rawName + " 이 없습니다.");
            return;
        }
        promise.resolve("android.resource://" + context.getPackageName() + "/" + resId);
    }

    /**
     * 알림음/진동 조합에 맞는 채널을 보장한다 — 없으면 만든다.
     * Android 8 미만에서는 채널이 없으므로 channelId 만 돌려준다.
     */
    @ReactMethod
    public void ensureChannel(String channelId, String channelName, String soundUri, boolean vibrate, Promise promise) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            promise.resolve(channelId);  // 채널 없음 — 페이로드의 gcm.n.sound2 만으로 처리
            return;
        }
        Context context = getReactApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is returned unchanged, even if soundUri or vibrate differ, because
        // its settings are fixed once it is created. Each sound and vibration combination
        // therefore needs its own channel ID.
        if (manager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(
                channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("우리동네히어로즈 구조요청 알림");
            if (soundUri != null) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
                channel.setSound(Uri.parse(soundUri), attrs);
            } else {
                // A null soundUri produces a channel with no sound, rather than one that uses the
                // default sound.
                channel.setSound(null, null);  // 무음 조합 채널
            }
            channel.enableVibration(vibrate);
            if (vibrate) {
                // The pattern alternates off and on durations: wait 0 ms, buzz 500, pause 250,
                // buzz 500, pause 250, buzz 800, about 2.3 s in all.
                channel.setVibrationPattern(new long[]{0, 500, 250, 500, 250, 800});
            }
            manager.createNotificationChannel(channel);
        }
        promise.resolve(channelId);
    }

    /** prefix 로 시작하는 채널 중 keepChannelId 를 뺀 나머지를 지우고, 지운 개수를 돌려준다. */
    @ReactMethod
    public void deleteChannels(String prefix, String keepChannelId, Promise promise) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            promise.resolve(0);
            return;
        }
        Context context = getReactApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int deleted = 0;
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            // For example, with prefix "alarm_", keep "alarm_b" and channels alarm_a, alarm_b and
            // other, only alarm_a is deleted and 1 is returned. A null keepChannelId removes every
            // channel that matches the prefix.
            if (channel.getId().startsWith(prefix) && !channel.getId().equals(keepChannelId)) {
                manager.deleteNotificationChannel(channel.getId());
                deleted++;
            }
        }
        promise.resolve(deleted);
    }

    /**
     * 현재 선택된 채널을 기록한다 — 푸시 수신 시 PushMessagingService 가 페이로드에 주입한다.
     * soundName 은 API<26 전용.
     */
    @ReactMethod
    public void setActiveChannel(String channelId, String soundName, Promise promise) {
        Context context = getReactApplicationContext();
        SharedPreferences.Editor editor = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CHANNEL_ID, channelId);
        // A null soundName removes the old value, so a sound left over from an earlier choice is
        // not written into later pushes.
        if (soundName != null) {
            editor.putString(KEY_SOUND_NAME, soundName);
        } else {
            editor.remove(KEY_SOUND_NAME);
        }
        // apply() writes asynchronously, so the promise can resolve before the value reaches disk.
        editor.apply();
        promise.resolve(channelId);
    }

    /** 배터리 최적화 예외 상태를 확인한다. */
    @ReactMethod
    public void isIgnoringBatteryOptimizations(Promise promise) {
        Context context = getReactApplicationContext();
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as exempt (true), so callers won't prompt for the
        // exemption.
        promise.resolve(power == null
            || power.isIgnoringBatteryOptimizations(context.getPackageName()));
    }

    /** 배터리 최적화 예외(설정)를 요청한다. */
    @ReactMethod
    public void requestIgnoreBatteryOptimizations(Promise promise) {
        Context appContext = getReactApplicationContext();
        Context activity = getCurrentActivity();
        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, which is why the
        // flag is added only when no activity is present.
        Context startContext = activity != null ? activity : appContext;
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + appContext.getPackageName()));
            if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startContext.startActivity(intent);
            // true means a settings screen opened, not that the user granted the exemption.
            promise.resolve(true);
        } catch (Exception e) {
            // 요청 화면을 띄우지 못하면 목록 화면으로 대체
            try {
                // The list screen takes no package URI, so the user must find the app there
                // themselves.
                Intent fallback = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                if (activity == null) fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startContext.startActivity(fallback);
                promise.resolve(true);
            } catch (Exception e2) {
                promise.reject("E_BATTERY_SETTINGS", e2);
            }
        }
    }

    private void stopPreviewInternal() {
        if (previewRingtone != null) {
            // Any error from stop() is ignored, and the reference is cleared either way so the
            // next preview starts fresh.
            try { previewRingtone.stop(); } catch (Exception ignored) {}
            previewRingtone = null;
        }
    }

    private String titleOf(Uri uri) {
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(getReactApplicationContext(), uri);
            if (ringtone != null) return ringtone.getTitle(getReactApplicationContext());
        } catch (Exception ignored) {}
        return "사용자 지정";
    }
}
