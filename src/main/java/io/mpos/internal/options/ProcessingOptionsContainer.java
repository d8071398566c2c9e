/*
 * Resolves processing rules from three levels of ProcessingOptions: a default, per-source entries
 * from putSourceOptions and per-scheme-and-source entries from putSchemeOptions. getPermission and
 * getCvm take the most specific level present. isSchemeSupported and usesDefaultCvm turn those
 * lookups into yes/no answers with trace logging. A scheme is usable only if it is also in the
 * static set of valid schemes. Features and accessory behaviours are kept in separate enum sets.
 */
package io.mpos.internal.options;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class ProcessingOptionsContainer {

    /**
     * Filled once at class load from PaymentDetailsSchemesContainer.getAllValidSchemes() and
     * shared by all instances. No method shown changes it.
     */
    static final EnumSet<PaymentDetailsScheme> supportedSchemes = EnumSet.noneOf(PaymentDetailsScheme.class);

    static {
        supportedSchemes.addAll(PaymentDetailsSchemesContainer.getAllValidSchemes());
    }

    /**
     * Last fallback when neither scheme nor source has an entry. It is created in the constructor
     * and never replaced, so its values are the ProcessingOptions defaults.
     */
    ProcessingOptions defaultOptions;
    Map<PaymentDetailsSource, ProcessingOptions> sourceOptions;
    /**
     * Two-level map keyed by scheme, then by source. A scheme key can exist with only some of its
     * sources filled.
     */
    Map<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOptions>> schemeOptions;
    EnumSet<ProcessingOptions.AccessoryBehavior> accessoryBehaviors;
    EnumSet<ProcessingOptions.Feature> features;


    public ProcessingOptionsContainer() {
        defaultOptions = new ProcessingOptions();
        sourceOptions = new HashMap<PaymentDetailsSource, ProcessingOptions>();
        schemeOptions = new HashMap<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOptions>>();
        accessoryBehaviors = EnumSet.noneOf(ProcessingOptions.AccessoryBehavior.class);
        features = EnumSet.noneOf(ProcessingOptions.Feature.class);
    }

    public EnumSet<ProcessingOptions.AccessoryBehavior> getAccessoryBehaviors() {
        // Returns the live set, so changes the caller makes to it change this container.
        return accessoryBehaviors;
    }

    public void addAccessoryBehavior(ProcessingOptions.AccessoryBehavior accessoryBehavior) {
        this.accessoryBehaviors.add(accessoryBehavior);
    }

    /**
     * Creates the inner map on the first put for a scheme. A later put for the same scheme and
     * source replaces the earlier options.
     */
    public void putSchemeOptions(PaymentDetailsScheme scheme, PaymentDetailsSource source, ProcessingOptions options){
        Map<PaymentDetailsSource, ProcessingOptions> sourceOption;
        if (!schemeOptions.containsKey(scheme)) {
            sourceOption = new HashMap<PaymentDetailsSource, ProcessingOptions>();
            schemeOptions.put(scheme, sourceOption);
        }else{
            sourceOption = schemeOptions.get(scheme);
        }

        sourceOption.put(source, options);
    }

    public void putSourceOptions(PaymentDetailsSource source, ProcessingOptions options){
        sourceOptions.put(source, options);
    }

    public boolean hasFeature(ProcessingOptions.Feature feature) {
        return this.features.contains(feature);
    }

    /**
     * Checks run in order: the scheme must be in supportedSchemes whatever the options say, then
     * the resolved permission must be ALLOWED. Example: for a valid scheme with no scheme entry,
     * NFC set BLOCKED at source level and defaults ALLOWED, NFC gives false.
     */
    public boolean isSchemeSupported(PaymentDetailsScheme scheme, PaymentDetailsSource source) {
        boolean result = false;

        if (!supportedSchemes.contains(scheme)) {
            Log.t("ProcessingOptionsContainer", "The SDK currently does not support the respective scheme: " + scheme);
        }
        else {
            if (getPermission(scheme, source) != ProcessingOptions.Permission.ALLOWED) {
                Log.t("ProcessingOptionsContainer", "The server has blocked the usage of scheme " + scheme + " for source " + source);
            } else {
                result = true;
                Log.t("ProcessingOptionsContainer", "The scheme " + scheme + " using source " + source + " is supported");
            }
        }
        return result;
    }

    /**
     * Skips scheme-level entries and looks only at source options, then the defaults. So a source
     * blocked at source level gives false here even if some scheme allows it.
     */
    public boolean isSourceAllowed(PaymentDetailsSource source) {
        boolean result = false;

        if (this.sourceOptions.containsKey(source)) {
            result = ProcessingOptions.Permission.ALLOWED.equals(this.sourceOptions.get(source).getPermission());
        }else {
            result = ProcessingOptions.Permission.ALLOWED.equals(this.defaultOptions.getPermission());
        }
        return result;
    }

    public void addFeature(ProcessingOptions.Feature feature) {
        this.features.add(feature);
    }

    /**
     * True only when the resolved CVM is DEFAULT. For example, a source-level PIN makes this false
     * for every scheme that has no scheme-level entry for that source.
     */
    public boolean usesDefaultCvm(PaymentDetailsScheme scheme, PaymentDetailsSource source) {
        boolean result = false;

        if(getCvm(scheme, source) != ProcessingOptions.CvmType.DEFAULT) {
            Log.t("ProcessingOptionsContainer", "The scheme " + scheme + " using source " + source + " should use non-default CVM");
        }
        else {
            result = true;
            Log.t("ProcessingOptionsContainer", "The scheme " + scheme + " using source " + source + " should use default CVM");
        }

        return result;
    }

    /**
     * Most specific level wins: a scheme-and-source entry, then a source entry, then the defaults.
     */
    public ProcessingOptions.Permission getPermission(PaymentDetailsScheme scheme, PaymentDetailsSource source){
        // Sources without their own entry under a scheme use the source options, then the
        // defaults. For example, with VISA set only for ICC, VISA with NFC uses the NFC source
        // permission when one is set.
        if(this.schemeOptions.containsKey(scheme) && this.schemeOptions.get(scheme).containsKey(source)) {
            return this.schemeOptions.get(scheme).get(source).getPermission();
        } else if (this.sourceOptions.containsKey(source)){
            return this.sourceOptions.get(source).getPermission();
        }
        return this.defaultOptions.getPermission();
    }

    /**
     * Same lookup order as getPermission, applied to the CVM type.
     */
    public ProcessingOptions.CvmType getCvm(PaymentDetailsScheme scheme, PaymentDetailsSource source){
        if(this.schemeOptions.containsKey(scheme) && this.schemeOptions.get(scheme).containsKey(source)) {
            return this.schemeOptions.get(scheme).get(source).getCvm();
        } else if (this.sourceOptions.containsKey(source)){
            return this.sourceOptions.get(source).getCvm();
        }
        return this.defaultOptions.getCvm();
    }


    @Override
    public String toString() {
        return "ProcessingOptionsContainer{" +
                ", mDefaultsOptions=" + sourceOptions +
                ", mData=" + schemeOptions +
                ", mAccessoryBehaviors=" + accessoryBehaviors +
                ", mFeatures=" + features +
                '}';
    }
}
