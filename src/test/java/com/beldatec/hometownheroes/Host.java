package com.beldatec.hometownheroes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModuleRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The app as a device runs it for its JavaScript side: the application that Robolectric created
 * from the manifest, the start-up provider started, a React context with a resumed activity as
 * the current one, and the native modules built from the app's own ReactNativeHost packages as
 * React Native's bridge builds them. The start and the tests both use it.
 */
final class Host {
  final MainApplication app;
  final BridgeReactContext context;
  final Activity activity;
  final NativeModuleRegistry modules;
  /** The android.resource:// URI of the sound bundled as raw/alarm. */
  final String bundledSound;

  Host() throws Exception {
    app = (MainApplication) RuntimeEnvironment.getApplication();
    // Android starts the declared providers before the app runs; Robolectric leaves that to us.
    Robolectric.setupContentProvider(InitializationProvider.class);
    // A device plays the bundled sound; Robolectric's MediaPlayer plays what it is told exists.
    bundledSound = "android.resource://" + app.getPackageName() + "/" + R.raw.alarm;
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(bundledSound)),
        new ShadowMediaPlayer.MediaInfo(400, 0));
    context = new BridgeReactContext(app);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    context.onHostResume(activity);
    // getPackages is protected: React Native calls it from its own package.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(context, null);
    for (Object reactPackage : (List<?>) getPackages.invoke(app.getReactNativeHost())) {
      builder.processPackage((ReactPackage) reactPackage);
    }
    modules = builder.build();
  }

  /**
   * An FCM message as Google Play services hands it to the app's messaging service: a RECEIVE
   * intent whose extras carry the notification (gcm.n.*) and the data payload. Returns the intent
   * as the service left it.
   */
  Intent push(String title, String body, Map<String, String> extras) {
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
        .setPackage(app.getPackageName())
        .putExtra("from", "rescue-requests")
        .putExtra("google.message_id", "message-" + System.nanoTime());
    if (title != null || body != null) intent.putExtra("gcm.n.e", "1");
    if (title != null) intent.putExtra("gcm.n.title", title);
    if (body != null) intent.putExtra("gcm.n.body", body);
    extras.forEach(intent::putExtra);
    Robolectric.setupService(PushMessagingService.class).handleIntent(intent);
    return intent;
  }

  /** Waits for a WorkManager run, which goes on WorkManager's own threads, to finish. */
  WorkInfo finished(UUID id) throws Exception {
    WorkManager workManager = WorkManager.getInstance(app);
    WorkInfo info = workManager.getWorkInfoById(id).get();
    for (int i = 0; i < 200 && !info.getState().isFinished(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      info = workManager.getWorkInfoById(id).get();
    }
    return info;
  }

  /** The MyWorker runs so far: WorkManager, once started, stays for all the tests of a run. */
  List<UUID> works() throws Exception {
    return WorkManager.getInstance(app)
        .getWorkInfosByTag(PushMessagingService.MyWorker.class.getName()).get()
        .stream().map(WorkInfo::getId).collect(Collectors.toList());
  }

  @SuppressWarnings("unchecked")
  <T> T module(String name) {
    return (T) modules.getModule(name);
  }
}
