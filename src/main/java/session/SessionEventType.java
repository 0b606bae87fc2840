package session;

import com.google.firebase.encoders.json.NumberedEnum;

/**
 * Types of session events.
 */
public enum SessionEventType implements NumberedEnum {
  /** Default unknown event */
  EVENT_TYPE_UNKNOWN(0),
  /** Session started */
  SESSION_START(1);

  /**
   * getNumber() returns this explicit number, not ordinal(), so reordering the constants leaves
   * each number unchanged.
   */
  private final int number;

  SessionEventType(int number) {
    this.number = number;
  }

  @Override
  public int getNumber() {
    return number;
  }
}
