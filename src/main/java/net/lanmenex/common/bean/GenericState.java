package net.lanmenex.common.bean;

/**
 * Three-valued state that adds UNKNOWN to YES and NO.
 */
public enum GenericState {
    YES, NO, UNKNOWN
}
