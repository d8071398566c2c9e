package io.mpos.shared.accessories.modules;

import java.util.Map;

/**
 * Typed access to the key material a reader hands out for key generation (its suggested IKSN and
 * its product-signing, terminal and temporary key-loading certificates), kept in a plain map so it
 * can pass through the generic encryption listeners.
 */
public class AccessoryKeysWrapper {

    /**
     * Map keys: the reader's data must use these exact names, or the getters return null.
     */
    private static final String KEY_IKSN = "iksn";
    private static final String KEY_PRODUCT_SIGNING = "productSigning";
    private static final String KEY_TERMINAL = "terminal";
    private static final String KEY_TEMPORARY_KEY_LOADING = "temporaryKeyLoading";

    private final Map<String, Object> wrappedData;

    /**
     * Wraps the given map itself, so the setters write into it.
     */
    @SuppressWarnings("unchecked")
    public AccessoryKeysWrapper(Map<String, ?> wrappedData) {
        // The cast is unchecked. The setters store Strings regardless, but a getter throws
        // ClassCastException if its key holds something else.
        this.wrappedData = (Map<String, Object>) wrappedData;
    }

    /**
     * Returns the same map, not a copy, so changes through it and through the setters are seen by
     * both.
     */
    public Map<String, Object> getWrappedData() {
        return wrappedData;
    }

    public String getIksn() {
        return (String) wrappedData.get(KEY_IKSN);
    }

    public void setIksn(String iksn) {
        wrappedData.put(KEY_IKSN, iksn);
    }

    public String getProductSigning() {
        return (String) wrappedData.get(KEY_PRODUCT_SIGNING);
    }

    public void setProductSigning(String productSigning) {
        wrappedData.put(KEY_PRODUCT_SIGNING, productSigning);
    }

    public String getTerminal() {
        return (String) wrappedData.get(KEY_TERMINAL);
    }

    public void setTerminal(String terminal) {
        wrappedData.put(KEY_TERMINAL, terminal);
    }

    public String getTemporaryKeyLoading() {
        return (String) wrappedData.get(KEY_TEMPORARY_KEY_LOADING);
    }

    public void setTemporaryKeyLoading(String temporaryKeyLoading) {
        wrappedData.put(KEY_TEMPORARY_KEY_LOADING, temporaryKeyLoading);
    }
}
