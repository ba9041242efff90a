package com.beldatec.hometownheroes;

import android.app.Application;

import com.facebook.react.A_2;
import com.facebook.react.C_2;
import com.facebook.react.Q_2;
import com.facebook.react.S_2;
import com.facebook.react.m_2;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import java.io.IOException;
import java.util.List;

public class MainApplication extends Application implements A_2 {

  private final Q_2 mReactNativeHost =
      new com.facebook.react.defaults.f_2(this) {
        @Override
        protected List<S_2> getPackages() {
          // The returned list is appended to below, so it must accept add().
          List<S_2> packages = new m_2(this).a();
          // 자동 링크되지 않는 앱 내 네이티브 패키지를 직접 등록한다.
          packages.add(new PhoneNumberHintPackage());
          packages.add(new HeroesAlarmPackage());
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          // JavaScript entry module, index.js.
          return "index";
        }

        @Override
        public boolean getUseDeveloperSupport() {
          // With developer support off, the bundled JavaScript is loaded rather than a development
          // server.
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
  public Q_2 getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public C_2 getReactHost() {
    return com.facebook.react.defaults.c_2.b(getApplicationContext(), mReactNativeHost);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      // An IOException is rethrown unchecked, so startup stops here instead of continuing.
      SoLoader.l(this, OpenSourceMergedSoMapping.a);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
