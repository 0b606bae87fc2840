package net.lanmenex.common;

/**
 * Possible availability of the biometric support
 */
public enum BiometricAvailability {
    AVAILABLE("AVAILABLE"),
    NOT_AVAILABLE("NOT_AVAILABLE");

    /**
     * Mirrors the constant name and is never read, since there is no getter.
     */
    private String state;
    BiometricAvailability(String state){this.state = state;};
}
