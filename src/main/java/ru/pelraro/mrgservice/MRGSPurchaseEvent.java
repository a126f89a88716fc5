/*
 * Turns one purchase into a BankCheckReceipt request, using the billing name and stat-only flag
 * fixed at construction. The SKU details and purchase data JSON strings are parsed into maps, and
 * product fields, a transaction id and a price are drawn from them. The data and its signature are
 * wrapped together as the receipt. The built request is returned in an Optional, which is empty
 * when any of the three inputs is empty.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

// Utility class to create request to store purchase event
class MRGSPurchaseEvent {

    private final String billing;
    private final boolean statOnly;

    MRGSPurchaseEvent(String billing, boolean statOnly) {
        this.billing = billing;
        this.statOnly = statOnly;
    }

    Optional<? extends MRGSRequest> createPurchaseRequest(String skuDetails, String purchaseData, String dataSignature) {
        if (MRGSStringUtils.isEmpty(skuDetails) ||
                MRGSStringUtils.isEmpty(purchaseData) || MRGSStringUtils.isEmpty(dataSignature)) {
            MRGSLog.error("MRGSMetrics.addPurchase some input params are null or empty");
            return Optional.empty();
        }

        MRGSMap purchaseInfo = MRGSJson.mapWithString(purchaseData);
        MRGSMap skuInfo = MRGSJson.mapWithString(skuDetails);
        // Missing product fields fall back to an empty string rather than null.
        String sku = (String)skuInfo.get("productId", "");
        String title = (String)skuInfo.get("title", "");
        String description = (String)skuInfo.get("description", "");
        String type = (String)skuInfo.get("type", "");

        String transactionId = getTransactionId(sku, purchaseInfo);
        Optional<Double> priceDouble = getPriceDouble(skuInfo);
        Optional<String> priceCurrency = getCurrency(skuInfo);
        String formattedPrice = (String) skuInfo.get("price", "");

        String receipt = MRGSJson.stringWithMap(new MRGSMap()
                .addObject("signature", dataSignature)
                .addObject("data", purchaseData)
        );

        MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(statOnly);
        request.setProductSku(sku)
                .setProductDescription(description)
                .setProductTitle(title)
                .setProductType(type)
                .setUserId(getUserId())
                .setTransactionId(transactionId)
                .setTransactionReceipt(receipt)
                .setBilling(billing)
                .setGooglePurchaseInfo(skuDetails, purchaseData, dataSignature);
        // A numeric price with currency is used only when both price_amount_micros and
        // price_currency_code exist; otherwise the display string under price is sent.
        if (priceDouble.isPresent() && priceCurrency.isPresent()) {
            request.setPrice(priceDouble.get(), priceCurrency.get());
        } else {
            request.setPrice(formattedPrice);
        }

        return Optional.of(request);
    }

    private String getTransactionId(String sku, MRGSMap purchaseInfo) {
        // The two test SKUs get a generated id plus the Unix time, so repeated test purchases
        // still get distinct ids.
        if ("android.test.purchased".equals(sku) || "android.test.reward".equals(sku)) {
            return MRGS.generateUniqueId() + MRGS.timeUnix();
        } else if (!purchaseInfo.containsKey("orderId")) {
            // Without orderId, the id is the MD5 of productId, purchaseTime and purchaseToken
            // joined as text; a missing field contributes the text "null" rather than failing.
            return MRGS.md5(
                    String.valueOf(purchaseInfo.get("productId")) +
                    purchaseInfo.get("purchaseTime") +
                    purchaseInfo.get("purchaseToken")
            );
        } else {
            return purchaseInfo.valueForKey("orderId").toString();
        }
    }


    private String getUserId() {
        // Sends an empty string when no current user id is available.
        return MRGSUsers.instance().getCurrentUserIdOptional().orElse("");
    }

    private Optional<Double> getPriceDouble(MRGSMap skuInfo) {
        Object micros = skuInfo.get("price_amount_micros");
        if (micros != null) {
            // Micros are millionths of the currency unit, e.g. 990000 × 0.000001 gives about 0.99.
            Double price = Double.parseDouble(micros.toString()) * 0.000001;
            return Optional.of(price);
        }
        return Optional.empty();
    }

    private Optional<String> getCurrency(MRGSMap skuInfo) {
        Object code = skuInfo.get("price_currency_code");
        if (code != null) {
            // The cast throws ClassCastException if the code is not a String.
            return Optional.of((String)code);
        }
        return Optional.empty();
    }

}
