/*
 * Looks up per-scheme card data (AIDs, BIN ranges, gateway brand and method, magstripe flags)
 * loaded from a JSON asset. The scheme-to-key table and the parsed asset data are both static and
 * are filled lazily by init, which every public entry point calls first. An instance binds one
 * scheme to its key; when the scheme has no key, every getter returns its default (null, false or
 * an empty array) instead of reading the data.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.helper.AssetsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentDetailsSchemesContainer {

    static final String assetFile = "generic/schemes.json";
    /**
     * Maps each supported PaymentDetailsScheme to the string key under which its entry is stored
     * in mData.
     */
    static Map<PaymentDetailsScheme, String> mKeyLookupTable;

    String mKey;
    static Map<String, PaymentDetailsSchemeData> mData;

    public PaymentDetailsSchemesContainer(PaymentDetailsScheme scheme) {
        init();
        if (mKeyLookupTable.containsKey(scheme)) {
            mKey = mKeyLookupTable.get(scheme);
        }
    }

    static {
        // Starts with an empty map so that init's size check triggers the first asset load.
        mData = new HashMap<>();
    }

    public static List<PaymentDetailsScheme> getAllValidSchemes() {
        init();
        // Returns a new list, so callers can change it without touching the table; its order
        // follows the HashMap and is not fixed.
        return new ArrayList<>(mKeyLookupTable.keySet());
    }

    /**
     * Reloads the asset whenever mData is empty, so an asset that maps to an empty map is read
     * again on every call.
     */
    static void init() {
        if (mData.size() == 0) {
            mData = AssetsHandler.getInstance().mapJSONAsset(assetFile, PaymentDetailsSchemeData.class);
        }
        if(mKeyLookupTable == null) {
            initKeyLookupTable();
        }
    }

    static void initKeyLookupTable() {
        mKeyLookupTable = new HashMap<>();
        mKeyLookupTable.put(PaymentDetailsScheme.AMERICAN_EXPRESS, "AMERICAN_EXPRESS");
        mKeyLookupTable.put(PaymentDetailsScheme.DINERS, "DINERS");
        mKeyLookupTable.put(PaymentDetailsScheme.DISCOVER, "DISCOVER");
        mKeyLookupTable.put(PaymentDetailsScheme.JCB, "JCB");
        mKeyLookupTable.put(PaymentDetailsScheme.MAESTRO, "MAESTRO");
        mKeyLookupTable.put(PaymentDetailsScheme.MASTERCARD, "MASTERCARD");
        mKeyLookupTable.put(PaymentDetailsScheme.UNION_PAY, "UNION_PAY");
        mKeyLookupTable.put(PaymentDetailsScheme.VISA, "VISA");
        mKeyLookupTable.put(PaymentDetailsScheme.VISA_ELECTRON, "VISA_ELECTRON");
    }

    /**
     * Reverse lookup by a linear scan over the table; returns null when no value matches, e.g.
     * "VISA" gives VISA but "visa" gives null.
     */
    public static PaymentDetailsScheme schemeForKey(String key) {
        PaymentDetailsScheme scheme = null;
        init();

        for (Map.Entry entry : mKeyLookupTable.entrySet()) {
            if (entry.getValue().equals(key)) {
                scheme = (PaymentDetailsScheme) entry.getKey();
                break;
            }
        }
        return scheme;
    }

    /**
     * Returns a name only when the scheme has both a table entry and an asset entry for its key;
     * otherwise it returns null.
     */
    public static String schemeNameForScheme(PaymentDetailsScheme scheme) {
        init();
        String name = null;
        if (mKeyLookupTable.containsKey(scheme)) {
            String key = mKeyLookupTable.get(scheme);
            if(mData.containsKey(key)) {
                name = mData.get(key).name;
            }
        }

        return name;
    }

    /**
     * Assumes the asset holds an entry for mKey; unlike schemeNameForScheme, this getter and the
     * ones below do not check mData.containsKey first.
     */
    public String[] getAids() {
        String[] aids = null;
        if(mKey != null) {
            aids = mData.get(mKey).aids;
        }
        return aids;
    }

    /**
     * Returns null when the key is unset or the entry has no bins object.
     */
    public int[][] getBINNumberExcludes() {
        int[][] ranges = null;
        if(mKey != null) {
            if(mData.get(mKey).bins != null) {
                ranges = mData.get(mKey).bins.excluded;
            }
        }
        return ranges;
    }

    public int[][] getBINNumberRanges() {
        int[][] ranges = null;
        if(mKey != null) {
            if(mData.get(mKey).bins != null) {
                ranges = mData.get(mKey).bins.included;
            }
        }
        return ranges;
    }

    public String getBrand() {
        String ret = null;
        if(mKey != null) {
            ret = mData.get(mKey).gateway.brand;
        }
        return ret;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Returns the empty array only when the key is unset; with a key, the asset's value is
     * returned as it is.
     */
    public int[] getMagstripeCoBrandedBins() {
        int[] ret = new int[0];
        if(mKey != null) {
            ret = mData.get(mKey).magstripeCoBrandedBins;
        }
        return ret;
    }

    public String getMethod() {
        String ret = null;
        if(mKey != null) {
            ret = mData.get(mKey).gateway.method;
        }
        return ret;
    }

    public String getSchemeName() {
        String ret = null;
        if(mKey != null) {
            ret = mData.get(mKey).name;
        }
        return ret;
    }

    public boolean isMagstripeAllowPinBypass() {
        boolean ret = false;
        if(mKey != null) {
            ret = mData.get(mKey).magstripeAllowPinBypass;
        }
        return ret;
    }

    public boolean isMagstripeForcePin() {
        boolean ret = false;
        if(mKey != null) {
            ret = mData.get(mKey).magstripeForcePin;
        }
        return ret;
    }

    public boolean isMagstripeLimitServiceCodeChecks() {
        boolean ret = false;
        if(mKey != null) {
            ret = mData.get(mKey).magstripeLimitServiceCodeChecks;
        }
        return ret;
    }

    public boolean isMagstripeSupported() {
        boolean ret = false;
        if(mKey != null) {
            ret = mData.get(mKey).magstripeSupported;
        }
        return ret;
    }

    /**
     * One entry of the asset as returned by mapJSONAsset; the container's getters read its public
     * fields directly.
     */
    public static class PaymentDetailsSchemeData {

        public String[] aids;
        public PaymentDetailsSchemeDataBins bins;
        public PaymentDetailsSchemeDataGateway gateway;
        public int[] magstripeCoBrandedBins;
        public String name;
        public boolean magstripeAllowPinBypass;
        public boolean magstripeForcePin;
        public boolean magstripeLimitServiceCodeChecks;
        public boolean magstripeSupported;

        public PaymentDetailsSchemeData(){}
    }

    /**
     * Holds the excluded and included BIN ranges that getBINNumberExcludes and getBINNumberRanges
     * return.
     */
    public static class PaymentDetailsSchemeDataBins {

        public int[][] excluded;
        public int[][] included;

        public PaymentDetailsSchemeDataBins(){}
    }

    public static class PaymentDetailsSchemeDataGateway {

        public String brand;
        public String method;

        public PaymentDetailsSchemeDataGateway(){}
    }
}
