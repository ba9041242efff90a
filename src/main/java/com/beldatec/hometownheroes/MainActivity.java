package com.beldatec.hometownheroes;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.r_2;

import com.facebook.react.u_2;
import com.facebook.react.y_2;

public class MainActivity extends u_2 {

  /**
   * Registered as a field so the launcher exists before the activity starts. The grant result is
   * ignored.
   */
  private final d.c_2<String> requestPermissionLauncher =
      registerForActivityResult(new e.c_2(), isGranted -> {});

  private void askNotificationPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // POST_NOTIFICATIONS is a runtime permission only from Android 13. No request is made when
      // the system asks for a rationale first.
      if (androidx.core.content.a_2.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED
          && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
        requestPermissionLauncher.a(Manifest.permission.POST_NOTIFICATIONS);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    r_2.a(this);
    super.onCreate(savedInstanceState);
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    // Must match the component name registered from the JavaScript entry, or nothing renders.
    return "secuwareheroes";
  }

  /**
   * Returns the instance of the ReactActivityDelegate.
   */
  @Override
  protected y_2 createReactActivityDelegate() {
    return new com.facebook.react.defaults.a_2(this, getMainComponentName(), false);
  }
}
