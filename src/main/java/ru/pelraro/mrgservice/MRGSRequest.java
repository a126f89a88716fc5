/*
 * Builds a request description from three maps that subclasses fill: GET parameters, POST body,
 * and sending parameters that control how the request is dispatched. build nests them under the
 * GET, POST and SENDING_PARAMS keys. BankCheckReceipt presets the action, platform, stat-only flag
 * and dispatch flags in its constructor. Each of its setters writes one or more keys into these
 * maps, or into a nested product map, and returns this so calls can be chained in any order.
 */
package ru.pelraro.mrgservice;

/**
 * MRGSRequest describes how to create different requests.
 * There may be special API calls for tracking purchases, events, reports and so on.
 * Each track may have differ requests build pattern
 */
public abstract class MRGSRequest {
    protected final MRGSMap mGet = new MRGSMap();

    protected final MRGSMap mPost = new MRGSMap();

    protected final MRGSMap mSendingParams = new MRGSMap();

    /**
     * Create and return request
     * @return built request
     */
    public MRGSMap build() {
         return new MRGSMap()
                 .addObject("GET", mGet)
                 .addObject("POST", mPost)
                 .addObject("SENDING_PARAMS", mSendingParams);
     }

    /**
     * Describes how to check bank receipt
     */
    final static class BankCheckReceipt extends MRGSRequest {
        /**
         * Stored in mPost under product at construction; the product setters fill it afterwards
         * instead of writing to mPost directly.
         */
        private final MRGSMap mProduct = new MRGSMap();

        BankCheckReceipt(boolean statOnly) {
            mGet.put("action", "BankCheckReceipt");

            mPost.put("product", mProduct);
            mPost.put("platform", "Android");
            // The same flag is sent to the server as 1 or 0 but kept as a boolean in the sending
            // params.
            mPost.put("stat_only", statOnly ? 1 : 0);

            // These sending flags are set for every receipt check and are not changed by any
            // setter.
            mSendingParams.put("NOT_STORE", true);
            mSendingParams.put("SEND_NOW", true);
            mSendingParams.put("SECURE", true);
            mSendingParams.put("PAYMENT_STAT_ONLY", statOnly);
        }

        BankCheckReceipt setBilling(String billing) {
            mPost.put("billing", billing);
            return this;
        }

        BankCheckReceipt setTransactionId(String transactionId) {
            mPost.put("transactionId", transactionId);
            return this;
        }

        BankCheckReceipt setTransactionReceipt(String receipt) {
            mPost.put("transactionReceipt", receipt);
            return this;
        }

        BankCheckReceipt setProductSku(String sku) {
            // One SKU is written to three places: sq in GET, transactionIdentifier in POST, and
            // productIdentifier in the product map.
            mGet.put("sq", sku);
            mPost.put("transactionIdentifier", sku);
            mProduct.put("productIdentifier", sku);
            return this;
        }

        BankCheckReceipt setProductTitle(String title) {
            mProduct.put("localizedTitle", title);
            return this;
        }

        BankCheckReceipt setProductDescription(String description) {
            mProduct.put("localizedDescription", description);
            return this;
        }

        /**
         * Both price overloads write the same price key, so the last call wins.
         */
        BankCheckReceipt setPrice(double price, String currencyCode) {
            mProduct.put("price", price);
            mProduct.put("localeIdentifier", currencyCode);
            return this;
        }

        /**
         * Unlike the numeric overload, this sets no localeIdentifier; a value left by an earlier
         * numeric call stays.
         */
        BankCheckReceipt setPrice(String price) {
            mProduct.put("price", price);
            return this;
        }

        /**
         * Each call replaces any offerPrice set before, whichever overload set it.
         */
        BankCheckReceipt addOfferPrice(double price, String currencyCode) {
            MRGSMap offerPrice = new MRGSMap();
            offerPrice.put("price", price);
            offerPrice.put("localeIdentifier", currencyCode);
            mProduct.put("offerPrice", offerPrice);
            return this;
        }

        BankCheckReceipt addOfferPrice(String price) {
            MRGSMap offerPrice = new MRGSMap();
            offerPrice.put("price", price);
            mProduct.put("offerPrice", offerPrice);
            return this;
        }

        BankCheckReceipt setUserId(String userId) {
            mPost.put("userId", userId);
            return this;
        }

        BankCheckReceipt setPromoFlag(boolean isPromo) {
            mPost.put("promo", isPromo);
            return this;
        }

        BankCheckReceipt setProductType(String type) {
            mPost.put("productType", type);
            return this;
        }

        BankCheckReceipt setDeveloperPayload(String payload) {
            mPost.put("developerPayload", payload);
            return this;
        }

        /**
         * These three values go into the sending params, not the POST body.
         */
        BankCheckReceipt setGooglePurchaseInfo(String googleItem, String googleData, String googleSignature) {
            mSendingParams.put("GOOGLE_ITEM", googleItem);
            mSendingParams.put("GOOGLE_DATA", googleData);
            mSendingParams.put("GOOGLE_SIGNATURE", googleSignature);
            return this;
        }

    }
}
