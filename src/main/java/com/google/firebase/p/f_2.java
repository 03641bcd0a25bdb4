package com.google.firebase.p;

/** Heartbeat interface. See {@code d_2} for the implementation. */
public interface f_2 {

  /** Contains heartbeat result code. */
  enum a_2 {
    /**
     * SDK is 1 and GLOBAL is 2, so COMBINED, 3, is their sum.
     */
    NONE(0),
    SDK(1),
    GLOBAL(2),
    COMBINED(3);

    a_2(int code) {
      this.code = code;
    }

    public int b() {
      return code;
    }

    private final int code;
  }

  /**
   * Returns the heartbeat result for the given tag.
   *
   * @param heartBeatTag tag of the caller.
   */
  f_2.a_2 a(String heartBeatTag);
}
