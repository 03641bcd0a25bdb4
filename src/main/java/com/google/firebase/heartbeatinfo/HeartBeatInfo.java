/*
 * Declares the heartbeat query and its fixed result codes.
 */
package com.google.firebase.heartbeatinfo;

/** Heartbeat interface. See {@code DefaultHeartBeatInfo} for the implementation. */
public interface HeartBeatInfo {

  /** Contains heartbeat result code. */
  enum HeartBeat {
    /**
     * SDK is 1 and GLOBAL is 2, so COMBINED, 3, is their sum.
     */
    NONE(0),
    SDK(1),
    GLOBAL(2),
    COMBINED(3);

    HeartBeat(int code) {
      this.code = code;
    }

    /**
     * This returns each constant's int from 0 to 3, for callers that need the number rather than
     * the enum.
     */
    public int getCode() {
      return code;
    }

    private final int code;
  }

  /**
   * Returns the heartbeat result for the given tag.
   *
   * @param heartBeatTag tag of the caller.
   */
  HeartBeatInfo.HeartBeat getHeartBeatCode(String heartBeatTag);
}
