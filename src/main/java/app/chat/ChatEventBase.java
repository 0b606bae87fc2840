/*
 * Empty abstract base class declaring no fields, methods or constructors.
 */
package app.chat;

public abstract class ChatEventBase {}
