package io.mpos.core.workflows;

import io.mpos.shared.provider.DefaultProvider;

/**
 * Base of the workflows that run on a connected accessory outside a transaction (update check,
 * update, information, authentication). The provider's ResourceHandler tracks them per accessory
 * so the accessory counts as busy while one runs.
 */
public abstract class AbstractWorkflow {

    /**
     * Fixed for the life of the workflow; subclasses reach the provider through it.
     */
    protected final DefaultProvider provider;

    public AbstractWorkflow(DefaultProvider provider) {
        this.provider = provider;
    }
}
