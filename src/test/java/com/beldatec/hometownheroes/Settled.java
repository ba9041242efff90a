/*
 * Every resolve and reject overload funnels into settle, which counts the calls and keeps only the
 * last outcome. A count above one shows that a promise was settled twice, and toString prints the
 * outcome for reports.
 */
package com.beldatec.hometownheroes;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/** A promise as JavaScript sees it: how it settled, and how many times. */
final class Settled implements Promise {
  int times;
  Object value;
  String code;
  String message;

  private void settle(Object value, String code, String message) {
    times++;
    this.value = value;
    this.code = code;
    this.message = message;
  }

  private static String messageOf(Throwable e) {
    // String.valueOf gives the throwable's class name and message; with no throwable the message
    // is null.
    return e == null ? null : String.valueOf(e);
  }

  @Override public void resolve(Object value) { settle(value, null, null); }
  @Override public void reject(String code, String message) { settle(null, code, message); }
  @Override public void reject(String code, Throwable e) { settle(null, code, messageOf(e)); }
  /**
   * When both a message and a throwable come, the message is kept and the throwable dropped.
   */
  @Override public void reject(String code, String message, Throwable e) { settle(null, code, message); }
  /**
   * Rejections made without a code get EUNSPECIFIED.
   */
  @Override public void reject(Throwable e) { settle(null, "EUNSPECIFIED", messageOf(e)); }
  @Override public void reject(Throwable e, WritableMap userInfo) { reject(e); }
  @Override public void reject(String code, WritableMap userInfo) { settle(null, code, null); }
  @Override public void reject(String code, Throwable e, WritableMap userInfo) { reject(code, e); }
  @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message); }
  @Override public void reject(String code, String message, Throwable e, WritableMap userInfo) { reject(code, message); }
  @Override public void reject(String message) { settle(null, "EUNSPECIFIED", message); }

  @Override
  public String toString() {
    if (times == 0) return "pending";
    return code == null ? "resolved " + value : "rejected " + code + ": " + message;
  }
}
