/*
 * Sets up React Native for the app. It builds one ReactNativeHost that lists the autolinked
 * packages plus the two in-app packages, runs the old architecture on Hermes, and wraps that host
 * in a ReactHost. SoLoader must be initialised in onCreate before React loads its native
 * libraries.
 */
package com.beldatec.hometownheroes;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.PackageList;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import java.io.IOException;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
          // The two in-app packages are appended to the autolinked list, making the
          // "PhoneNumberHint" and "HeroesAlarm" modules reachable from JavaScript.
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // 자동 링크되지 않는 앱 내 네이티브 패키지를 직접 등록한다.
          packages.add(new PhoneNumberHintPackage());
          packages.add(new HeroesAlarmPackage());
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        public boolean getUseDeveloperSupport() {
          // Developer support is off, so the developer menu and bundle-server features are
          // disabled.
          return false;
        }

        @Override
        protected boolean isNewArchEnabled() {
          return false;
        }

        @Override
        protected Boolean isHermesEnabled() {
          return Boolean.TRUE;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public ReactHost getReactHost() {
    // The ReactHost is derived from the same mReactNativeHost, so both paths see the same packages
    // and settings.
    return DefaultReactHost.getDefaultReactHost(getApplicationContext(), mReactNativeHost);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
    } catch (IOException e) {
      // A failed native-library setup is rethrown unchecked, stopping application startup instead
      // of continuing without it.
      throw new RuntimeException(e);
    }
  }
}
