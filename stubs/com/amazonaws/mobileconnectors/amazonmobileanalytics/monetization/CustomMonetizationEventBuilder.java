/*
 * Stand-in for Amazon Mobile Analytics (aws-android-sdk-mobileanalytics, served in no version):
 * only what AnalyticsAmazon calls. It delivers to the log; there is no AWS server here.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics.monetization;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;

/** Builds a purchase event that carries the store, product, price, quantity and currency. */
public class CustomMonetizationEventBuilder {
	private final EventClient eventClient;
	private String store;
	private String productId;
	private double itemPrice;
	private double quantity;
	private String currency;

	private CustomMonetizationEventBuilder(EventClient eventClient) {
		this.eventClient = eventClient;
	}

	public static CustomMonetizationEventBuilder create(EventClient eventClient) {
		return new CustomMonetizationEventBuilder(eventClient);
	}

	public CustomMonetizationEventBuilder withStore(String store) {
		this.store = store;
		return this;
	}

	public CustomMonetizationEventBuilder withProductId(String productId) {
		this.productId = productId;
		return this;
	}

	public CustomMonetizationEventBuilder withItemPrice(double itemPrice) {
		this.itemPrice = itemPrice;
		return this;
	}

	public CustomMonetizationEventBuilder withQuantity(double quantity) {
		this.quantity = quantity;
		return this;
	}

	public CustomMonetizationEventBuilder withCurrency(String currency) {
		this.currency = currency;
		return this;
	}

	public AnalyticsEvent build() {
		return eventClient.createEvent("monetization_purchase")
				.withAttribute("store", store)
				.withAttribute("product_id", productId)
				.withAttribute("item_price", String.valueOf(itemPrice))
				.withAttribute("quantity", String.valueOf(quantity))
				.withAttribute("currency", currency);
	}
}
