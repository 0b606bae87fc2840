/*
 * Declares an empty abstract class, which cannot be instantiated directly.
 */
package net.lanmenex.common.util;

public abstract class UtilityStubD {}
