package io.mpos.a.e;

/**
 * The service code of an American Express card in ISO track format; its digits read as for every
 * other scheme.
 */
public class a extends b {

    public a(String code) {
        // Passes the code unchanged to b; this class adds nothing else.
        super(code);
    }
}
