// Robolectric shadow standing in for React Native's native maps: Arguments.createMap gives React
// Native's own Java map, as a JVM can't create the native WritableNativeMap.
package com.beldatec.hometownheroes.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
