/*
 * Starts the app as its manifest declares it and checks that its ReactNativeHost packages register
 * both native modules, with HeroesAlarm built as the expected class.
 */
package com.beldatec.hometownheroes;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
  @Test
  public void manifestStartsMainApplicationWhosePackagesGiveBothModules() throws Exception {
    Host host = new Host();
    assertTrue(host.modules.hasModule("HeroesAlarm"));
    assertTrue(host.modules.hasModule("PhoneNumberHint"));
    assertTrue(host.module("HeroesAlarm") instanceof HeroesAlarmModule);
  }
}
