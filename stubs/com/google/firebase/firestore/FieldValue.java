// Stand-in for com.google.firebase.firestore.FieldValue (firebase-firestore is not served here).
// Written from the app's callers: only increment(n) is used.
package com.google.firebase.firestore;

/**
 * A value worked out by the store when it is written, in place of a literal value.
 */
public final class FieldValue {

    private final long amount;

    private FieldValue(long amount) {
        this.amount = amount;
    }

    /** Adds amount to the stored number; a missing or non-numeric field becomes amount. */
    public static FieldValue increment(long amount) {
        return new FieldValue(amount);
    }

    /** The value to store in place of current. */
    Object applyTo(Object current) {
        if (current instanceof Long) {
            return (Long) current + amount;
        }
        if (current instanceof Double) {
            return (Double) current + amount;
        }
        return amount;
    }
}
