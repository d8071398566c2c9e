package io.mpos.accessories.components.input;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.input.parameters.AskForTipParameters;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;

/**
 * Only families for which supportsComponent(TIPPING) is true expose this component.
 */
public interface TippingAccessoryComponent extends AccessoryComponent {

    /**
     * Prompt user via display or other means to enter a tip
     */
    void askForTip(final AskForTipParameters parameters, final AskForTipListener2 listener);

    /**
     * Deprecated. Please use corresponding method with added listener2 to receive actual input prompt canceled.
     */
    @Deprecated
    void askForTip(final BigDecimal transactionAmount, final Currency currency, final BigDecimal suggestedAmount);

    /**
     * Deprecated. Please use askForTip with an AskForTipListener2.
     */
    @Deprecated
    void addListener(final AskForTipListener listener);

    /**
     * Deprecated. Please use askForTip with an AskForTipListener2.
     */
    @Deprecated
    void removeListener(final AskForTipListener listener);
}
