package co.obvolio.model;

/**
 * A currency offered in the currency pickers: ISO code and display name.
 */
public class Currency {

    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Text of a drop-down row, e.g. "EUR - Euro". */
    @Override
    public String toString() {
        // A null name prints as text, e.g. "EUR - null".
        return code + " - " + name;
    }
}
