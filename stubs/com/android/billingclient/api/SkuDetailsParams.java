// Stand-in for the Google Play Billing Library: parameters of a SKU details query (type and SKU ids).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
	final String type;
	final List<String> skus;

	private SkuDetailsParams(String type, List<String> skus) {
		this.type = type;
		this.skus = skus;
	}

	public static Builder newBuilder() { return new Builder(); }

	public static class Builder {
		private String iType;
		private List<String> iSkus = new ArrayList<>();

		private Builder() { }

		public Builder setType(String type) {
			iType = type;
			return this;
		}

		public Builder setSkusList(List<String> skus) {
			iSkus = (skus == null) ? new ArrayList<String>() : new ArrayList<>(skus);
			return this;
		}

		public SkuDetailsParams build() { return new SkuDetailsParams(iType, iSkus); }
	}
}
