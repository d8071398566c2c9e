package io.mpos.shared.accessories.modules.listener;

import io.mpos.errors.MposError;

/**
 * Result of an operation that can also be cancelled or bypassed.
 */
public interface GenericOperationSuccessCancelBypassFailureListener {
    /**
     * Source and result are plain Objects, so callers cast them. Bypass is an outcome of its own,
     * apart from cancel and failure.
     */
    void onOperationSuccess(Object source, Object result);

    void onOperationCancel(Object source);

    void onOperationBypass(Object source);

    void onOperationFailure(Object source, MposError error);
}
