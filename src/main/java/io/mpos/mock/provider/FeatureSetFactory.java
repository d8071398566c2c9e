/*
 * Builds a processing-options container from the features that the current mock configuration
 * lists as supported, translating each one and skipping any that has no processing-options
 * equivalent.
 */
package io.mpos.mock.provider;

import io.mpos.internal.options.ProcessingOptions;
import io.mpos.internal.options.ProcessingOptionsContainer;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.defaults.DefaultMockConfiguration;

public class FeatureSetFactory {

    /**
     * Only READ_LOYALTY_CARD has an equivalent; every other mock feature maps to null, which
     * createFeatureSet treats as skip.
     */
    private ProcessingOptions.Feature mapFeature(MockConfiguration.Feature feature) {
        switch (feature) {
            case READ_LOYALTY_CARD:
                return ProcessingOptions.Feature.READ_LOYALTY_CARD;
            default:
                return null;
        }
    }

    public ProcessingOptionsContainer createFeatureSet() {
        ProcessingOptionsContainer container = new ProcessingOptionsContainer();
        // The current configuration is looked up again on every call rather than kept in a field.
        for(MockConfiguration.Feature f : DefaultMockConfiguration.getCurrent().getSupportedFeatures()) {
            ProcessingOptions.Feature newFeature = mapFeature(f);
            if(newFeature != null) {
                container.addFeature(newFeature);
            }
        }
        return container;
    }
}
