/*
 * Builds an immutable filter: build copies the builder's identifier, so later builder calls do not
 * change an already built filter.
 */
package io.mpos.transactionprovider;

/**
 * Filters a transaction list query; without a custom identifier every transaction matches.
 */
public interface FilterParameters {

    String getCustomIdentifier();

    class Builder {
        private String customIdentifier;

        public Builder customIdentifier(String customIdentifier) {
            this.customIdentifier = customIdentifier;
            return this;
        }

        public FilterParameters build() {
            // The anonymous class captures this local copy, not the builder field; if
            // customIdentifier was never set, the filter returns null.
            final String customIdentifier = this.customIdentifier;
            return new FilterParameters() {
                @Override
                public String getCustomIdentifier() {
                    return customIdentifier;
                }
            };
        }
    }
}
