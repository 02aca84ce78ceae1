/*
 * Holds a validation outcome in which a null error means valid; valid() returns one shared
 * instance, and invalid(null) also reads as valid.
 */
package org.renvano.internal.mcp.utils;

/**
 * Outcome of a validation: valid, or refused with a reason.
 */
public class ValidationResult {
    /**
     * Shared because a valid result carries no state.
     */
    private static final ValidationResult VALID = new ValidationResult(null);

    private final String error;

    private ValidationResult(String error) {
        this.error = error;
    }

    public static ValidationResult valid() {
        return VALID;
    }

    public static ValidationResult invalid(String error) {
        return new ValidationResult(error);
    }

    public boolean isValid() {
        return error == null;
    }

    public String getError() {
        return error;
    }
}
