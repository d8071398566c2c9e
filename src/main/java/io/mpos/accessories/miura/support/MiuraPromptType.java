package io.mpos.accessories.miura.support;

/**
 * Prompts the reader shows for number entry, by their index in the reader's prompt list. Index 0
 * shows nothing.
 */
public enum MiuraPromptType {
    EMPTY(0),
    ASK_FOR_AMOUNT(1),
    ASK_FOR_TIP_AMOUNT(2),
    ASK_FOR_MOBILE_NUMBER(3),
    ASK_FOR_TABLE_NUMBER(4);

    private final int index;

    MiuraPromptType(int index) {
        this.index = index;
    }

    /**
     * The index is the position in the reader's prompt list, not ordinal(). The two match now but
     * must stay separate if constants are reordered.
     */
    public int getIndex() {
        return index;
    }
}
