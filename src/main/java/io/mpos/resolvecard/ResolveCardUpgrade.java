/*
 * Kinds of upgrade that card resolution can report instead of a card.
 */
package io.mpos.resolvecard;

public enum ResolveCardUpgrade {
    CONTACTLESS,
}
