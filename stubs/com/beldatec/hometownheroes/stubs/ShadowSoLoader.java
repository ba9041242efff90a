// Robolectric shadow standing in for SoLoader's native library loading: React Native's native
// libraries are Android binaries that a JVM can't load, so init puts SoLoader in its test mode.
package com.beldatec.hometownheroes.stubs;

import android.content.Context;

import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, ExternalSoMapping externalSoMapping) {
    SoLoader.setInTestMode();
  }
}
