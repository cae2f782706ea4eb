/*
 * Reader states, each carrying a stop flag and a reason code. The two static transition methods
 * map a current state to the next one after a cancel or a non-fatal exception. withReason sets the
 * reason on the enum constant itself, so the single shared constant holds the latest reason and
 * every reference to it sees that reason.
 */
package nl.galtatia.mrtd;

public enum ReaderStatus {

  /** Reader not yet started. */
  INIT(false), 
  /** Reader is currently processing a document. */
  READING(false), 
  /** Reader processed the document but a non-fatal error occurred. */
  FAILED_CAN_CONTINUE(false), 
  /** Reader terminated on a fatal error. */
  FAILED_FATAL(true),
  /** Internal temporary state after cancel. */
  STOP_REQUESTED(true);
  
  public enum ReasonCode {
    UNKNOWN,
    FINE,
    TAG_LOST,
    ACCESS_DENIED,
    COULD_NOT_SELECT_AID,
    COULD_NOT_READ_SOD;
  }

  /**
   * True only for FAILED_FATAL and STOP_REQUESTED.
   */
  private boolean stopReading;
  private ReasonCode reasonCode;

  private ReaderStatus(boolean stopReading) {
    this.stopReading = stopReading;
    reasonCode = ReasonCode.UNKNOWN;
  }

  public boolean shouldStopReading() {
    return stopReading;
  }
  
  /**
   * INIT, FAILED_FATAL and STOP_REQUESTED come back unchanged. READING and FAILED_CAN_CONTINUE
   * become STOP_REQUESTED with reason UNKNOWN. A null argument throws NullPointerException at the
   * switch.
   */
  public static ReaderStatus nextStateAfterCancel(ReaderStatus currentState) {
    switch (currentState) {
    case INIT:
    case FAILED_FATAL:
    case STOP_REQUESTED:
      break;
    default:
      currentState = STOP_REQUESTED.withReason(ReasonCode.UNKNOWN);
      break;
    }
    return currentState;
  }

  /**
   * Only INIT and READING move to FAILED_CAN_CONTINUE with reason UNKNOWN; the fatal,
   * stop-requested and already-failed states are returned as they are.
   */
  public static ReaderStatus nextStateAfterNonFatalException(ReaderStatus currentState) {
    switch (currentState) {
    case INIT:
    case READING:
      currentState = FAILED_CAN_CONTINUE.withReason(ReasonCode.UNKNOWN);
      break;
    case FAILED_FATAL:
    case STOP_REQUESTED:
    case FAILED_CAN_CONTINUE:
      break;
    default:
      currentState = FAILED_CAN_CONTINUE.withReason(ReasonCode.UNKNOWN);
      break;
    }
    return currentState;
  }

  public ReasonCode getReason() {
    return reasonCode;
  }
  
  /**
   * Mutates the shared constant and returns it, so the reason persists until the next withReason
   * call on that constant.
   */
  protected ReaderStatus withReason(ReasonCode reason) {
    this.reasonCode = reason;
    return this;
  }
}
