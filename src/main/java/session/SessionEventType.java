package session;

import D2.f_2;

/**
 * Types of session events.
 */
public enum SessionEventType implements f_2 {
  /** Default unknown event */
  EVENT_TYPE_UNKNOWN(0),
  /** Session started */
  SESSION_START(1);

  /**
   * c() returns this explicit number, not ordinal(), so reordering the constants leaves each
   * number unchanged.
   */
  private final int number;

  SessionEventType(int number) {
    this.number = number;
  }

  @Override
  public int c() {
    return number;
  }
}
