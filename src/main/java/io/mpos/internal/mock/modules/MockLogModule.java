package io.mpos.internal.mock.modules;

import io.mpos.mock.accessory.MockPaymentAccessory;
import io.mpos.shared.accessories.modules.AbstractLogModule;

/**
 * Log of the mock reader, which keeps none.
 */
public class MockLogModule extends AbstractLogModule {

    public MockLogModule(MockPaymentAccessory accessory) {
        super(accessory);
    }
}
