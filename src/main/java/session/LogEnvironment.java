package session;

import com.google.firebase.encoders.json.NumberedEnum;

/**
 * Logging environments.
 */
public enum LogEnvironment implements NumberedEnum {
  /** Unknown environment */
  LOG_ENVIRONMENT_UNKNOWN(0),
  /** Autopush environment */
  LOG_ENVIRONMENT_AUTOPUSH(1),
  /** Staging environment */
  LOG_ENVIRONMENT_STAGING(2),
  /** Prod environment */
  LOG_ENVIRONMENT_PROD(3);

  private final int number;

  LogEnvironment(int number) {
    this.number = number;
  }

  /**
   * Returns the explicit number, not ordinal(), so reordering the constants leaves each value
   * unchanged.
   */
  @Override
  public int getNumber() {
    return number;
  }
}
