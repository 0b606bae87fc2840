package session;

import h2.g_2;

/**
 * Final and empty: it declares no fields, constructors or methods of its own.
 */
public final class NoOpSessionCallback implements g_2 {
}
