// Stand-in for the Google Play Billing Library: parameters of a purchase flow (the SKU details).
package com.android.billingclient.api;

public class BillingFlowParams {
	final SkuDetails skuDetails;

	private BillingFlowParams(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder {
		private SkuDetails iSkuDetails;

		private Builder() { }

		public Builder setSkuDetails(SkuDetails skuDetails) {
			iSkuDetails = skuDetails;
			return this;
		}

		public BillingFlowParams build() { return new BillingFlowParams(iSkuDetails); }
	}
}
