// Stand-in for Google Play services' phone-number hint request: the sheet takes no options here.
package com.google.android.gms.auth.api.identity;

public final class GetPhoneNumberHintIntentRequest {
  private GetPhoneNumberHintIntentRequest() {}

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    public GetPhoneNumberHintIntentRequest build() {
      return new GetPhoneNumberHintIntentRequest();
    }
  }
}
