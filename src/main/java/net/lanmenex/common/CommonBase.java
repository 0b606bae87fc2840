/*
 * Abstract base class with no fields or methods of its own.
 */
package net.lanmenex.common;

public abstract class CommonBase {
}
