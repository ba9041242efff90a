package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The packages that React Native's autolinking would list in a Gradle build. This app links no
 * third-party native packages, so the list holds React Native's own core package.
 */
public class PackageList {
  /** The host is what autolinked packages read their settings from; the core package needs none. */
  public PackageList(ReactNativeHost reactNativeHost) {}

  /** A new, modifiable list: the caller adds the app's own packages to it. */
  public List<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage()));
  }
}
