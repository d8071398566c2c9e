/*
 * Serializable pair of a reader's identifier and model, with package-private fields and no
 * accessors.
 */
package co.obvolio.payworks.model.identifierRequest;

import java.io.Serializable;

public class Reader implements Serializable {
    String identifier;
    String model;
}
