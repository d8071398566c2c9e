package io.mpos.ui.shared.model;

import java.util.EnumSet;

import io.mpos.accessories.parameters.AccessoryParameters;

/**
 * Stand-in for the card-reader SDK's UI configuration (its UI library is not served): the summary
 * features and the terminal that a charge started through MposUi uses.
 */
public class MposUiConfiguration {

    public enum SummaryFeature {
        SEND_RECEIPT_VIA_EMAIL
    }

    private EnumSet<SummaryFeature> summaryFeatures = EnumSet.noneOf(SummaryFeature.class);
    private AccessoryParameters terminalParameters;

    public MposUiConfiguration setSummaryFeatures(EnumSet<SummaryFeature> summaryFeatures) {
        this.summaryFeatures = summaryFeatures;
        return this;
    }

    public EnumSet<SummaryFeature> getSummaryFeatures() {
        return summaryFeatures;
    }

    public MposUiConfiguration setTerminalParameters(AccessoryParameters terminalParameters) {
        this.terminalParameters = terminalParameters;
        return this;
    }

    public AccessoryParameters getTerminalParameters() {
        return terminalParameters;
    }
}
