/*
 * Hosts the React Native root component and, on Android 13 and later, asks for the notification
 * permission once at creation.
 */
package com.beldatec.hometownheroes;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

public class MainActivity extends ReactActivity {

  /**
   * The launcher is registered when the field is initialised, before the activity starts, which
   * registerForActivityResult requires. The result is ignored.
   */
  private final ActivityResultLauncher<String> requestPermissionLauncher =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {});

  private void askNotificationPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The prompt is shown only while the permission is missing and no rationale is due. Once a
      // rationale is due, nothing is asked here.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED
          && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Edge-to-edge drawing is set up before super.onCreate creates the React view.
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);
    askNotificationPermission();
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    // This must match the component name the JavaScript bundle registers, or nothing renders.
    return "secuwareheroes";
  }

  /**
   * Returns the instance of the ReactActivityDelegate.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // The third argument turns Fabric off, which matches isNewArchEnabled returning false in
    // MainApplication.
    return new DefaultReactActivityDelegate(this, getMainComponentName(), false);
  }
}
