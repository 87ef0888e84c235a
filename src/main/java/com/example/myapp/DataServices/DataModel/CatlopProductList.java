/*
 * Holds a payment catalog that Jackson deserializes as one product list per provider key, and
 * turns it into the per-user lists the app shows. The annotated setters fill a map keyed by
 * provider name. handleProductAvailabilities can then mark listed ids as always available or
 * unavailable. generateFilteredProducts runs each provider list through filterProducts and hands
 * the resulting map to DataCachingManager. Filtering reads the current user from
 * DataCachingManager, so it yields empty lists while no user is set. Sale flags gathered during
 * filtering are kept per instance and copied into the static fields at the end of each generation.
 */
package com.example.myapp.DataServices.DataModel;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import text.StringUtils;
import app.util.Logger2;
import app.util.Utils;

/**
 * Unknown JSON keys are skipped during deserialization; only the provider keys bound by the
 * annotated setters are stored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CatlopProductList implements Serializable {

    /**
     * Orders products by ascending contingent value, so contingents 30, 10, 20 sort to 10, 20, 30;
     * equal values keep their relative order because List.sort is stable.
     */
    public static final Comparator<CatlopProduct> COMPARATOR = (product1, product2) -> Integer.valueOf(product1.getContingent()).compareTo(product2.getContingent());
    /**
     * Maps a provider name to that provider's list as set by the JSON setters below; a key absent
     * from the JSON stays absent, so its getter returns null.
     */
    private final HashMap<String, ArrayList<CatlopProduct>> products;
    /**
     * Sale flags gathered across all providers during one generateFilteredProducts run;
     * filterProducts only ever turns them from false to true, and they are reset at the start of
     * each run.
     */
    private boolean hasGoogleProductInSale;
    private boolean hasProductInSale;
    private boolean hasMPInSale;
    private boolean hasBottomDecoInSale;
    /**
     * User gender and upper-cased country, read from the current user on the first filter call
     * that finds them and then reused on later calls without being read again.
     */
    private GenderIdentifier userGenderIdentifier;
    private String userCountry;
    private boolean needsToRefreshCards;
    /**
     * Static copies of the instance sale flags, written at the end of generateFilteredProducts, so
     * they reflect whichever instance generated last.
     */
    public static boolean HAS_GOOGLE_PRODUCT_IN_SALE;
    public static boolean HAS_PRODUCT_IN_SALE;
    public static boolean HAS_MP_IN_SALE;
    public static boolean HAS_BOTTOM_DECO_IN_SALE;
    /**
     * Counts completed generateFilteredProducts runs.
     */
    private int freshTimes;
    /**
     * Set before parsing, so handleProductAvailabilities acts at most once per instance even if
     * parsing then throws.
     */
    private boolean handledProductAvailabilities;

    {
        // Created in the initializer so that the map exists before Jackson invokes any setter.
        products = new HashMap<>();
    }

    /**
     * Builds the displayable list for one provider. It keeps products that match the user's gender
     * or are marked for neither gender, prefers those whose country equals the user's, falls back
     * to country-less ones, sorts by contingent and copies the available products. When an
     * available sale product exists, it also drops replaced products and clears featured marks on
     * non-sale entries. Returns an empty list when the input or the current user is missing.
     */
    private ArrayList<CatlopProduct> filterProducts(ArrayList<CatlopProduct> products) {
        ArrayList<CatlopProduct> filteredProducts = new ArrayList<>();

        // Only the first element is checked for null here; later null entries are skipped inside
        // the loop.
        if (products != null && !products.isEmpty() && products.get(0) != null && DataCachingManager.getInstance().getCurrentUser() != null) {
            // Both sides of the country comparison are upper-cased with Locale.US, so 'de' and
            // 'DE' match regardless of the device locale.
            if (userCountry == null && StringUtils.isNotEmpty(DataCachingManager.getInstance().getCurrentUser().getCountry())) {
                userCountry = DataCachingManager.getInstance().getCurrentUser().getCountry().toUpperCase(Locale.US);
            }

            if (userGenderIdentifier == null) {
                userGenderIdentifier = DataCachingManager.getInstance().getCurrentUser().getGenderIdentifier();
            }

            ArrayList<CatlopProduct> notForCountryProducts = new ArrayList<>();
            ArrayList<CatlopProduct> forCountryProducts = new ArrayList<>();
            String productCountry;
            boolean foundForCountryProducts = false;

            for (CatlopProduct product : products) {
                if (product == null) {
                    continue;
                }

                productCountry = null;

                if (StringUtils.isNotEmpty(product.getCountry())) {
                    productCountry = product.getCountry().toUpperCase(Locale.US);
                }

                // Example: a female user keeps products flagged for females and those flagged for
                // neither gender, while a product flagged only for males is dropped. A product
                // flagged for both genders is kept for male or female users but not for a user
                // with any other identifier.
                if ((userGenderIdentifier == GenderIdentifier.FEMALE && product.isForFemales())
                        || (userGenderIdentifier == GenderIdentifier.MALE && product.isForMales())
                        || (!product.isForFemales() && !product.isForMales())) {
                    // Example with user country DE: a product with country 'de' goes to the
                    // country list, one with no country goes to the default list, and one with
                    // country 'AT' goes to neither, so it never appears.
                    if (userCountry != null && userCountry.equals(productCountry)) {
                        foundForCountryProducts = true;
                        forCountryProducts.add(product);
                    } else if (productCountry == null) {
                        notForCountryProducts.add(product);
                    }
                }
            }

            ArrayList<CatlopProduct> sortedProducts = null;

            // Country-specific products replace the defaults entirely rather than being merged;
            // when DE products exist, the country-less products are left out.
            if (!forCountryProducts.isEmpty()) {
                sortedProducts = sortProducts(forCountryProducts);

                Logger2.debug("PaymentDebug", "added specificProducts. size: " + sortedProducts.size());
            } else if (!foundForCountryProducts) {
                sortedProducts = sortProducts(notForCountryProducts);

                Logger2.debug("PaymentDebug", "added defaultProducts. size: " + sortedProducts.size());
            } else {
                Logger2.debug("PaymentDebug", "added nothing");
            }

            if (sortedProducts != null && !sortedProducts.isEmpty() && sortedProducts.get(0) != null) {
                Logger2.debug("PaymentDebug", "getFilteredProducts size: " + sortedProducts.size());
                boolean isOnSale = false;

                // Only available products are copied into the result and counted toward the sale
                // flags; unavailable ones are only logged.
                for (CatlopProduct product : sortedProducts) {
                    if (product.isProductAvailable()) {
                        filteredProducts.add(new CatlopProduct(product));

                        if (filteredProducts.size() == 1) {
                            Logger2.debug("PaymentDebug", "getFilteredProducts added. provider: " + product.getProvider());
                        }

                        // Any sale product whose provider is not google counts toward hasMPInSale.
                        if (product.isSaleProduct()) {
                            hasProductInSale = true;

                            if ("google".equals(product.getProvider())) {
                                hasGoogleProductInSale = true;
                            } else {
                                hasMPInSale = true;
                            }

                            // A bottom decoration counts when its URL ends in .json or .lottie or
                            // Utils.isImageUrl accepts it; the bundled product's URL is consulted
                            // only if no decoration was found yet.
                            if (product.getMediaBottomUrl() != null
                                    && (product.getMediaBottomUrl().endsWith(".json")
                                    || product.getMediaBottomUrl().endsWith(".lottie")
                                    || Utils.isImageUrl(product.getMediaBottomUrl()))) {
                                hasBottomDecoInSale = true;
                            }

                            if (!hasBottomDecoInSale
                                    && product.bundlesProduct() != null
                                    && product.getBundledMediaBottomUrl() != null
                                    && (product.getBundledMediaBottomUrl().endsWith(".json")
                                    || product.getBundledMediaBottomUrl().endsWith(".lottie")
                                    || Utils.isImageUrl(product.getBundledMediaBottomUrl()))) {
                                hasBottomDecoInSale = true;
                            }

                            Logger2.debug("PaymentDebug", "getFilteredProducts isOnSale: " + product.getProductId());

                            if (product.replacesProduct() != null && !product.replacesProduct().isEmpty()) {
                                Logger2.debug("PaymentDebug", "getFilteredProducts replacesProduct found: " + product.replacesProduct());
                            }

                            isOnSale = true;
                        }
                    } else {
                        Logger2.debug("PaymentDebug", "getFilteredProducts not available: " + product.getProductId());
                    }
                }

                // The replacement and featured passes run only if at least one available product
                // was on sale.
                if (isOnSale) {
                    Logger2.debug("PaymentDebug", "getFilteredProducts isOnSale.");

                    // This pass walks the sorted source list, so a sale product's replacesProduct
                    // is honored even when that sale product itself was unavailable. For each such
                    // product, the first product whose getProductOrProductId equals the replaced
                    // value is removed from the result; ArrayList.remove matches by equals, so
                    // removal depends on CatlopProduct equality between the source object and its
                    // copy.
                    for (CatlopProduct product : sortedProducts) {
                        if (product != null && product.isSaleProduct() && product.replacesProduct() != null && !product.replacesProduct().isEmpty()) {
                            for (CatlopProduct product2 : sortedProducts) {
                                if (product2 != null && product.replacesProduct().equals(product2.getProductOrProductId())) {
                                    filteredProducts.remove(product2);

                                    Logger2.debug("PaymentDebug", "getFilteredProducts replacesProduct removed: " + product2.getProductId());

                                    break;
                                }
                            }
                        }
                    }

                    // While a sale is active, only sale products stay featured; the flag is
                    // cleared on the result entries, which are distinct objects from those in the
                    // source lists.
                    for (int i = 0; i < filteredProducts.size(); i++) {
                        if (filteredProducts.get(i) != null && filteredProducts.get(i).isFeatured() && !filteredProducts.get(i).isSaleProduct()) {
                            filteredProducts.get(i).setIsFeatured(false);
                        }
                    }
                }
            } else {
                Logger2.debug("PaymentDebug", "getFilteredProducts invalid");
            }
        } else {
            Logger2.debug("PaymentDebug", "getFilteredProducts invalid");
        }

        return filteredProducts;
    }

    /**
     * Recomputes the filtered map for the eight providers it names. Each provider list is filtered
     * independently, but the sale flags accumulate across them: a sale in paypal and none in
     * google leaves hasProductInSale and hasMPInSale true and hasGoogleProductInSale false. The
     * samsung list is not part of this map.
     */
    public void generateFilteredProducts() {
        Logger2.debug("PaymentDebug", "generateFilteredCards..");
        // Reset first so that flags from an earlier run cannot carry into this one.
        hasGoogleProductInSale = false;
        hasProductInSale = false;
        hasMPInSale = false;
        hasBottomDecoInSale = false;

        HashMap<String, ArrayList<CatlopProduct>> filteredProducts = new HashMap<>();

        filteredProducts.put("google", filterProducts(getGoogleProducts()));
        filteredProducts.put("paypal", filterProducts(getPaypalProducts()));
        filteredProducts.put("paysafecard", filterProducts(getPaysafecardProducts()));
        filteredProducts.put("sofort", filterProducts(getSofortProducts()));
        filteredProducts.put("call2pay", filterProducts(getCall2payProducts()));
        filteredProducts.put("creditcard", filterProducts(getCreditcardProducts()));
        filteredProducts.put("handypay", filterProducts(getHandypayProducts()));
        filteredProducts.put("prepay", filterProducts(getPrepayProducts()));

        // Published only after every provider was filtered, so the static flags never reflect a
        // partial run.
        HAS_GOOGLE_PRODUCT_IN_SALE = hasGoogleProductInSale;
        HAS_PRODUCT_IN_SALE = hasProductInSale;
        HAS_MP_IN_SALE = hasMPInSale;
        HAS_BOTTOM_DECO_IN_SALE = hasBottomDecoInSale;

        DataCachingManager.getInstance().setFilteredProducts(filteredProducts);

        freshTimes++;
    }

    public ArrayList<CatlopProduct> getCall2payProducts() {
        return products.get("call2pay");
    }

    public ArrayList<CatlopProduct> getCreditcardProducts() {
        return products.get("creditcard");
    }

    public ArrayList<CatlopProduct> getGoogleProducts() {
        return products.get("google");
    }

    public ArrayList<CatlopProduct> getHandypayProducts() {
        return products.get("handypay");
    }

    public ArrayList<CatlopProduct> getPaypalProducts() {
        return products.get("paypal");
    }

    public ArrayList<CatlopProduct> getPaysafecardProducts() {
        return products.get("paysafecard");
    }

    public ArrayList<CatlopProduct> getPrepayProducts() {
        return products.get("prepay");
    }

    /**
     * Looks up a product by id in the named provider's list; an unknown provider key yields null.
     */
    public CatlopProduct getProduct(String productId, String providerKey) {
        return getProduct(productId, products.get(providerKey));
    }

    public ArrayList<CatlopProduct> getSamsungProducts() {
        return products.get("samsung");
    }

    public ArrayList<CatlopProduct> getSofortProducts() {
        return products.get("sofort");
    }

    /**
     * Applies server-side availability overrides once per instance. The content is parsed into a
     * tree, and findPath locates the first field named product_always_available or
     * product_always_unavailable at any depth. Each is read as a CatlopProductIdList, and its
     * per-provider numeric ids are applied to the matching stored lists. Products receive
     * overrides only if their lists were set before this call, since null lists are skipped.
     */
    public void handleProductAvailabilities(ObjectMapper mapper, String content) {
        try {
            if (mapper != null && content != null && !content.isEmpty() && !handledProductAvailabilities) {
                handledProductAvailabilities = true;
                Logger2.debug("PaymentDebug", "handleProductAvailabilities..");
                JsonNode rootNode = mapper.readValue(content, JsonNode.class);
                JsonNode typeNode = rootNode.findPath("product_always_available");

                if (!typeNode.isMissingNode()) {
                    CatlopProductIdList idListAvailable = mapper.readValue(typeNode.toString(), CatlopProductIdList.class);

                    if (idListAvailable != null) {
                        Logger2.debug("PaymentDebug", "handleProductAvailabilities. handle productIdListAvailable");

                        setProductsAlwaysAvailable(getGoogleProducts(), idListAvailable.getGoogleProductIds(), true);
                        setProductsAlwaysAvailable(getPaypalProducts(), idListAvailable.getPaypalProductIds(), true);
                        setProductsAlwaysAvailable(getPaysafecardProducts(), idListAvailable.getPaysafecardProductIds(), true);
                        setProductsAlwaysAvailable(getSofortProducts(), idListAvailable.getSofortProducts(), true);
                        setProductsAlwaysAvailable(getCall2payProducts(), idListAvailable.getCall2payProductIds(), true);
                        setProductsAlwaysAvailable(getCreditcardProducts(), idListAvailable.getCreditcardProductIds(), true);
                        setProductsAlwaysAvailable(getHandypayProducts(), idListAvailable.getHandypayProductIds(), true);
                        setProductsAlwaysAvailable(getPrepayProducts(), idListAvailable.getPrepayProductIds(), true);
                        setProductsAlwaysAvailable(getSamsungProducts(), idListAvailable.getSamsungProductIds(), true);
                    }
                }

                // The unavailable list is applied after the available one, so for an id present in
                // both, setAlwaysUnavailable is the later call.
                typeNode = rootNode.findPath("product_always_unavailable");

                if (!typeNode.isMissingNode()) {
                    CatlopProductIdList idListAlwaysUnavailable = mapper.readValue(typeNode.toString(), CatlopProductIdList.class);

                    if (idListAlwaysUnavailable != null) {
                        Logger2.debug("PaymentDebug", "handleProductAvailabilities. handle productIdListAlwaysUnavailable");

                        setProductsAlwaysAvailable(getGoogleProducts(), idListAlwaysUnavailable.getGoogleProductIds(), false);
                        setProductsAlwaysAvailable(getPaypalProducts(), idListAlwaysUnavailable.getPaypalProductIds(), false);
                        setProductsAlwaysAvailable(getPaysafecardProducts(), idListAlwaysUnavailable.getPaysafecardProductIds(), false);
                        setProductsAlwaysAvailable(getSofortProducts(), idListAlwaysUnavailable.getSofortProducts(), false);
                        setProductsAlwaysAvailable(getCall2payProducts(), idListAlwaysUnavailable.getCall2payProductIds(), false);
                        setProductsAlwaysAvailable(getCreditcardProducts(), idListAlwaysUnavailable.getCreditcardProductIds(), false);
                        setProductsAlwaysAvailable(getHandypayProducts(), idListAlwaysUnavailable.getHandypayProductIds(), false);
                        setProductsAlwaysAvailable(getPrepayProducts(), idListAlwaysUnavailable.getPrepayProductIds(), false);
                        setProductsAlwaysAvailable(getSamsungProducts(), idListAlwaysUnavailable.getSamsungProductIds(), false);
                    }
                }
            } else {
                Logger2.debug("PaymentDebug", "handleProductAvailabilities skipped");
            }
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
    }

    public boolean needsToRefreshCards() {
        return needsToRefreshCards;
    }

    /**
     * Each annotated setter stores the deserialized list under its JSON key and replaces any
     * earlier list. A JSON null is stored as a null entry, which filterProducts turns into an
     * empty list.
     */
    @JsonProperty("call2pay")
    public void setCall2payProducts(ArrayList<CatlopProduct> call2payProducts) {
        products.put("call2pay", call2payProducts);
    }

    @JsonProperty("creditcard")
    public void setCreditcardProducts(ArrayList<CatlopProduct> creditcardProducts) {
        products.put("creditcard", creditcardProducts);
    }

    @JsonProperty("google")
    public void setGoogleProducts(ArrayList<CatlopProduct> googleProducts) {
        products.put("google", googleProducts);
    }

    @JsonProperty("handypay")
    public void setHandypayProducts(ArrayList<CatlopProduct> handypayProducts) {
        products.put("handypay", handypayProducts);
    }

    public void setNeedsToRefreshCards(boolean needsToRefreshCards) {
        this.needsToRefreshCards = needsToRefreshCards;
    }

    /**
     * Same as the other setters, but also logs the list size or that the list was null.
     */
    @JsonProperty("paypal")
    public void setPaypalProducts(ArrayList<CatlopProduct> paypalProducts) {
        products.put("paypal", paypalProducts);

        if (paypalProducts != null) {
            Logger2.debug("PaymentDebug", "paypalProducts size: " + paypalProducts.size());
        } else {
            Logger2.debug("PaymentDebug", "paypalProducts null!");
        }
    }

    @JsonProperty("paysafecard")
    public void setPaysafecardProducts(ArrayList<CatlopProduct> paysafecardProducts) {
        products.put("paysafecard", paysafecardProducts);
    }

    @JsonProperty("prepay")
    public void setPrepayProducts(ArrayList<CatlopProduct> prepayProducts) {
        products.put("prepay", prepayProducts);
    }

    @JsonProperty("samsung")
    public void setSamsungProducts(ArrayList<CatlopProduct> samsungProducts) {

    }

    @JsonProperty("sofort")
    public void setSofortProducts(ArrayList<CatlopProduct> sofortProducts) {
        products.put("sofort", sofortProducts);
    }

    /**
     * Matches on the string product field when it is non-empty, and otherwise on the numeric
     * productId rendered as text. Example: a product with an empty product field and productId 42
     * matches '42', one with product 'gold' and productId 42 does not, and productId 0 never
     * matches.
     */
    private CatlopProduct getProduct(String productId, ArrayList<CatlopProduct> products) {
        if (productId != null && !productId.isEmpty() && products != null && !products.isEmpty()) {
            for (CatlopProduct product : products) {
                if (product != null) {
                    if (product.getProduct() != null && !product.getProduct().isEmpty()) {
                        if (product.getProduct().equals(productId)) {
                            return product;
                        }
                    } else if (product.getProductId() != 0 && String.valueOf(product.getProductId()).equals(productId)) {
                        return product;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Sorts the given list in place and returns that same list. filterProducts passes only its own
     * local lists, so the stored provider lists keep their order.
     */
    private ArrayList<CatlopProduct> sortProducts(ArrayList<CatlopProduct> products) {
        if (products != null && !products.isEmpty()) {
            products.sort(COMPARATOR);
        }

        return products;
    }

    /**
     * Marks every product whose numeric id appears in productIds, comparing each product against
     * every id. A null list or a null id array leaves everything unchanged, and a duplicated id
     * just repeats the call on the same product.
     */
    private void setProductsAlwaysAvailable(ArrayList<CatlopProduct> products, int[] productIds, boolean isAlwaysAvailable) {
        if (products != null) {
            for (CatlopProduct product : products) {
                if (product != null && productIds != null) {
                    for (int id : productIds) {
                        if (product.getProductId() == id) {
                            if (isAlwaysAvailable) {
                                product.setAlwaysAvailable();
                                Logger2.debug("PaymentDebug", "setProductsAlwaysAvailable. setAlwaysAvailable for id " + product.getProductId());
                            } else {
                                product.setAlwaysUnavailable();
                                Logger2.debug("PaymentDebug", "setProductsAlwaysAvailable. setAlwaysUnavailable for id " + product.getProductId());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-provider arrays of numeric product ids. Jackson fills them from the JSON keys named in
     * the setter annotations, and handleProductAvailabilities reads them.
     */
    public static class CatlopProductIdList {

        private int[] googleProductIds;
        private int[] paypalProductIds;
        private int[] call2payProductIds;
        private int[] paysafeProductIds;
        private int[] creditcardProductIds;
        private int[] handypayProductIds;
        private int[] prepayProductIds;
        private int[] samsungProductIds;
        private int[] sofortProductIds;

        public int[] getCall2payProductIds() {
            return call2payProductIds;
        }

        public int[] getCreditcardProductIds() {
            return creditcardProductIds;
        }

        public int[] getGoogleProductIds() {
            return googleProductIds;
        }

        public int[] getHandypayProductIds() {
            return handypayProductIds;
        }

        public int[] getPaypalProductIds() {
            return paypalProductIds;
        }

        public int[] getPaysafecardProductIds() {
            return paysafeProductIds;
        }

        public int[] getPrepayProductIds() {
            return prepayProductIds;
        }

        public int[] getSamsungProductIds() {
            return samsungProductIds;
        }

        public int[] getSofortProducts() {
            return sofortProductIds;
        }

        /**
         * Each setter binds one JSON key to its array; a key absent from the JSON leaves that
         * array null, which setProductsAlwaysAvailable treats as no ids.
         */
        @JsonProperty("call2pay")
        public void setCall2payProductIds(int[] call2payProductIds) {
            this.call2payProductIds = call2payProductIds;
        }

        @JsonProperty("creditcard")
        public void setCreditcardProductIds(int[] creditcardProductIds) {
            this.creditcardProductIds = creditcardProductIds;
        }

        @JsonProperty("google")
        public void setGoogleProductIds(int[] googleProductIds) {
            this.googleProductIds = googleProductIds;
        }

        @JsonProperty("handypay")
        public void setHandypayProductIds(int[] handypayProductIds) {
            this.handypayProductIds = handypayProductIds;
        }

        @JsonProperty("paypal")
        public void setPaypalProductIds(int[] paypalProductIds) {
            this.paypalProductIds = paypalProductIds;
        }

        /**
         * The paysafecard key fills the field named paysafeProductIds, which
         * getPaysafecardProductIds returns.
         */
        @JsonProperty("paysafecard")
        public void setPaysafecardProductIds(int[] paysafeProductIds) {
            this.paysafeProductIds = paysafeProductIds;
        }

        @JsonProperty("prepay")
        public void setPrepayProductIds(int[] prepayProductIds) {
            this.prepayProductIds = prepayProductIds;
        }

        @JsonProperty("samsung")
        public void setSamsungProductIds(int[] samsungProductIds) {
            this.samsungProductIds = samsungProductIds;
        }

        /**
         * The sofort key fills sofortProductIds, which is read back through getSofortProducts.
         */
        @JsonProperty("sofort")
        public void setSofortProductIds(int[] sofortProductIds) {
            this.sofortProductIds = sofortProductIds;
        }
    }
}
