// Stand-in for the Google Play Billing Library: the result of a billing call (a response code and a debug
// message). The builder lets the stand-in, and a test's own code, make one.
package com.android.billingclient.api;

public final class BillingResult {
	private final int iResponseCode;
	private final String iDebugMessage;

	private BillingResult(int responseCode, String debugMessage) {
		iResponseCode = responseCode;
		iDebugMessage = debugMessage;
	}

	public int getResponseCode() { return iResponseCode; }

	public String getDebugMessage() { return iDebugMessage; }

	public static Builder newBuilder() { return new Builder(); }

	public static final class Builder {
		private int iResponseCode = BillingClient.BillingResponseCode.OK;
		private String iDebugMessage = "";

		private Builder() { }

		public Builder setResponseCode(int responseCode) {
			iResponseCode = responseCode;
			return this;
		}

		public Builder setDebugMessage(String debugMessage) {
			iDebugMessage = debugMessage;
			return this;
		}

		public BillingResult build() { return new BillingResult(iResponseCode, iDebugMessage); }
	}
}
