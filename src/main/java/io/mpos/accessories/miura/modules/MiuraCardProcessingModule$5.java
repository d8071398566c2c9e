package io.mpos.accessories.miura.modules;

import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;

/**
 * Holds the removal listener for MiuraCardProcessingModule.detectCardRemoval, which builds one
 * but reports through MiuraCardProcessingModule$4 only.
 */
final class MiuraCardProcessingModule$5 {

    private final MiuraCardProcessingModule module;
    private final CardProcessingRemoveCardListener listener;

    MiuraCardProcessingModule$5(MiuraCardProcessingModule module, CardProcessingRemoveCardListener listener) {
        this.module = module;
        this.listener = listener;
    }
}
