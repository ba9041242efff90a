package com.beldatec.hometownheroes;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.auth.api.identity.SignInClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: the app in Robolectric, with this class playing the JavaScript side. The steps come
 * from -Dsteps, separated by ';' or new lines, or from the UTF-8 file that it names:
 * <ul>
 *   <li>{@code HeroesAlarm.ensureChannel(alarm_a, 구조요청, null, true)}: a module call; the
 *       promise comes last and is left out; prints how it settles.
 *   <li>{@code push(title, body, key=value, ...)}: an FCM message for PushMessagingService, the
 *       app in the background; prints its channel and the notification or work it leads to.
 *   <li>{@code answer(value)}, {@code cancel()}: answer the activity that the last call started,
 *       with a sound URI for the ringtone picker or a number for the hint sheet.
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  private static final Pattern STEP = Pattern.compile("\\s*(\\w+)(?:\\.(\\w+))?\\((.*)\\)\\s*");

  private final Map<String, Settled> waiting = new LinkedHashMap<>();
  private final Set<UUID> works = new HashSet<>();
  private final Set<Notification> notifications = new HashSet<>();
  private Host host;
  private ShadowActivity.IntentForResult started;

  @Test
  public void run() throws Exception {
    String steps = System.getProperty("steps", "");
    if (new File(steps).isFile()) steps = new String(Files.readAllBytes(new File(steps).toPath()), UTF_8);
    host = new Host();
    // Pushes come as to a locked phone, the app in the background: Firebase posts notifications.
    shadowOf(host.app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
    for (String step : steps.split("[;\n]")) {
      if (step.isBlank()) continue;
      Matcher m = STEP.matcher(step);
      if (!m.matches()) throw new IllegalArgumentException("not a step: " + step);
      List<String> args = new ArrayList<>();
      if (!m.group(3).isBlank()) for (String a : m.group(3).split(",")) args.add(a.trim());
      System.out.println("> " + step.trim());
      if (m.group(2) != null) {
        call(m.group(1), m.group(2), args);
      } else if (m.group(1).equals("push")) {
        push(args);
      } else {
        answer(m.group(1).equals("answer") ? args.get(0) : null);
      }
      // Steps come a second apart, so that Firebase tags each notification with its own time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      report();
    }
  }

  private void call(String moduleName, String methodName, List<String> args) throws Exception {
    Object module = host.module(moduleName);
    Method method = Arrays.stream(module.getClass().getMethods())
        .filter(x -> x.getName().equals(methodName) && x.isAnnotationPresent(ReactMethod.class))
        .findFirst().orElseThrow(() -> new IllegalArgumentException("no method " + methodName));
    Class<?>[] types = method.getParameterTypes();
    Object[] values = new Object[types.length];
    for (int i = 0; i < args.size(); i++) {
      values[i] = types[i] == boolean.class ? Boolean.parseBoolean(args.get(i)) : value(args, i);
    }
    Settled promise = new Settled();
    values[types.length - 1] = promise;
    method.invoke(module, values);
    waiting.put(moduleName + "." + methodName, promise);
  }

  private void push(List<String> args) throws Exception {
    Map<String, String> extras = new LinkedHashMap<>();
    for (String a : args.subList(Math.min(2, args.size()), args.size())) {
      extras.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
    }
    Intent intent = host.push(value(args, 0), value(args, 1), extras);
    System.out.println("  channel: " + intent.getStringExtra("gcm.n.android_channel_id"));
  }

  private static String value(List<String> args, int i) {
    return i < args.size() && !args.get(i).equals("null") ? args.get(i) : null;
  }

  /** Answers what the last call started for a result: a cancel when value is null. */
  private void answer(String value) {
    if (started == null) throw new IllegalStateException("nothing was started for a result");
    Intent data = value == null ? null
        : SignInClient.ACTION_PHONE_NUMBER_HINT.equals(started.intent.getAction())
            ? new Intent().putExtra(SignInClient.EXTRA_PHONE_NUMBER, value)
            : new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(value));
    host.context.onActivityResult(host.activity, started.requestCode,
        value == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
  }

  /** Prints what the step started, posted, ran and settled. */
  private void report() throws Exception {
    ShadowActivity activity = shadowOf(host.activity);
    for (ShadowActivity.IntentForResult f; (f = activity.getNextStartedActivityForResult()) != null; ) {
      System.out.println("  started: " + f.intent.getAction() + (f.intent.getData() == null ? "" : " " + f.intent.getData())
          + (f.requestCode >= 0 ? " for result" : ""));
      if (f.requestCode >= 0) started = f;
    }
    for (Notification n : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      if (notifications.add(n)) {
        System.out.println("  notification on " + n.getChannelId() + ": "
            + n.extras.getCharSequence(Notification.EXTRA_TITLE));
      }
    }
    for (UUID id : host.works()) {
      if (works.add(id)) System.out.println("  work MyWorker: " + host.finished(id).getState());
    }
    waiting.entrySet().removeIf(e -> {
      if (e.getValue().times == 0) return false;
      System.out.println("  " + e.getKey() + " " + e.getValue());
      return true;
    });
    waiting.forEach((call, promise) -> System.out.println("  " + call + " pending"));
  }
}
