/*
 * Mode constants that AuthorizationCommand reads for its instruction byte and PIN item.
 */
package io.mpos.accessories.miura.messages.commands;

public final class TransactionMode {

    public static final int MODE_ONLINE = 0x01;
    public static final int MODE_OFFLINE = 0x02;

    protected TransactionMode() {
    }
}
