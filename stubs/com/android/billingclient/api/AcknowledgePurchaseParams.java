// Stand-in for the Google Play Billing Library: parameters of an acknowledgement (the purchase token).
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
	final String purchaseToken;

	private AcknowledgePurchaseParams(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public static Builder newBuilder() { return new Builder(); }

	public static final class Builder {
		private String iPurchaseToken;

		private Builder() { }

		public Builder setPurchaseToken(String purchaseToken) {
			iPurchaseToken = purchaseToken;
			return this;
		}

		public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(iPurchaseToken); }
	}
}
