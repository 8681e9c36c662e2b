/*
 * One payment order and the catalogue it is sold from. GGPaymentBuilder writes each setter
 * straight into a single GGPayment, and build() hands back that same object. Setters called after
 * build therefore still change the returned order, and a second build returns the same instance.
 * PaymentChannel groups Denominations; a Denomination's price and priceCode can be overwritten
 * later with Play's values.
 */
package com.ixtefen.pay.android.data;

import java.util.List;
import java.util.Locale;

/**
 * One payment order: the buyer, the game server and how prices are shown.
 */
public class GGPayment {
    /**
     * Sent with token to BillingService.getPaymentChannels to fetch the channel list.
     */
    private String appId;
    private String buyerId;
    private String token;
    private int platform;
    private int serverId;
    private int roleId;
    private String virtualCurrencyName;
    /**
     * Read by getPaymentChannelList; false keeps the server's prices without asking Play.
     */
    private boolean convertGooglePlayPrices;
    private boolean isOfferPersonalized;
    private Locale locale;

    public String getAppId() {
        return appId;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public String getToken() {
        return token;
    }

    public int getPlatform() {
        return platform;
    }

    public int getServerId() {
        return serverId;
    }

    public boolean isConvertGooglePlayPrices() {
        return convertGooglePlayPrices;
    }

    public static class GGPaymentBuilder {
        /**
         * Created once per builder; every setter mutates this object.
         */
        private final GGPayment payment = new GGPayment();

        public GGPaymentBuilder setAppId(String appId) {
            payment.appId = appId;
            return this;
        }

        public GGPaymentBuilder setBuyerId(String buyerId) {
            payment.buyerId = buyerId;
            return this;
        }

        public GGPaymentBuilder setToken(String token) {
            payment.token = token;
            return this;
        }

        public GGPaymentBuilder setPlatform(int platform) {
            payment.platform = platform;
            return this;
        }

        public GGPaymentBuilder setServerId(int serverId) {
            payment.serverId = serverId;
            return this;
        }

        public GGPaymentBuilder setRoleId(int roleId) {
            payment.roleId = roleId;
            return this;
        }

        public GGPaymentBuilder setVirtualCurrencyName(String virtualCurrencyName) {
            payment.virtualCurrencyName = virtualCurrencyName;
            return this;
        }

        /**
         * With true, getPaymentChannelList shows Play's prices in place of the list's when Play
         * answers.
         */
        public GGPaymentBuilder setConvertGooglePlayPrices(boolean convertGooglePlayPrices) {
            payment.convertGooglePlayPrices = convertGooglePlayPrices;
            return this;
        }

        public GGPaymentBuilder setIsOfferPersonalized(boolean isOfferPersonalized) {
            payment.isOfferPersonalized = isOfferPersonalized;
            return this;
        }

        public GGPaymentBuilder setLocale(Locale locale) {
            payment.locale = locale;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy.
         */
        public GGPayment build() {
            return payment;
        }
    }

    /**
     * A way to pay, with the items it sells.
     */
    public static class PaymentChannel {
        private final String channelId;
        private final String name;
        private final String description;
        /**
         * Stored as passed, so later changes to the caller's list show through getItems.
         */
        private final List<Denomination> items;

        public PaymentChannel(String channelId, String name, String description,
                              List<Denomination> items) {
            this.channelId = channelId;
            this.name = name;
            this.description = description;
            this.items = items;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public List<Denomination> getItems() {
            return items;
        }
    }

    /**
     * An item for sale: its id is also its Google Play product id; price is shown in the currency
     * priceCode names; appPoints is what the buyer is credited.
     */
    public static class Denomination {
        /**
         * Used as the Play product id and as the key when Play prices are matched. If two channels
         * hold the same id, only the item put into the map last receives Play's price.
         */
        private final String itemId;
        private final String name;
        /**
         * Non-final so convertGooglePlayPrices can replace it with Play's formatted price.
         */
        private String price;
        /**
         * Public and written directly with Play's currency code, next to setPrice.
         */
        public String priceCode;
        /**
         * Fixed at construction; the points reported after a purchase come from the server's
         * CommitResp, not from here.
         */
        private final int appPoints;

        public Denomination(String itemId, String name, String price, String priceCode,
                            int appPoints) {
            this.itemId = itemId;
            this.name = name;
            this.price = price;
            this.priceCode = priceCode;
            this.appPoints = appPoints;
        }

        public String getItemId() {
            return itemId;
        }

        public String getName() {
            return name;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public int getAppPoints() {
            return appPoints;
        }
    }
}
