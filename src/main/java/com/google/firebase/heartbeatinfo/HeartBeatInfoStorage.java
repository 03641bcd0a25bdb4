/*
 * Keeps one last-sent time in milliseconds per tag in a private preferences file. It answers
 * whether a heartbeat is due and writes the new time whenever it answers yes. The global heartbeat
 * shares the file under its own key.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records in SharedPreferences when each heartbeat was last sent, so that each is due at most once
 * per calendar day (UTC).
 */
class HeartBeatInfoStorage {

  private static final String PREFERENCES_NAME = "heartbeat-storage";

  /** Key of the global heartbeat, kept beside the SDK tags. */
  private static final String GLOBAL_TAG = "fire-global";

  private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

  private final SharedPreferences sharedPreferences;

  private HeartBeatInfoStorage(SharedPreferences preferences) {
    this.sharedPreferences = preferences;
  }

  static HeartBeatInfoStorage getInstance(Context context) {
    // Each call builds a new wrapper, and synchronized only orders calls on one instance.
    return new HeartBeatInfoStorage(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
  }

  /**
   * Whether the heartbeat of {@code heartBeatTag} is due at {@code millis}: it is unless one was
   * already sent on the same day. A due heartbeat is recorded as sent.
   */
  synchronized boolean shouldSendSdkHeartBeat(String heartBeatTag, long millis) {
    // Days come from integer division of epoch milliseconds: 1_000 and 86_399_999 are both day 0,
    // while 86_400_000 is day 1. The contains guard stops the default 0 from passing for a day-0
    // send.
    if (sharedPreferences.contains(heartBeatTag)
        && sharedPreferences.getLong(heartBeatTag, 0) / DAY_MILLIS == millis / DAY_MILLIS) {
      return false;
    }
    // apply() updates the in-memory map at once and writes to disk later, so the next check in
    // this process already sees the new time.
    sharedPreferences.edit().putLong(heartBeatTag, millis).apply();
    return true;
  }

  /** Whether the global heartbeat is due at {@code millis}, as {@link #shouldSendSdkHeartBeat} for the global tag. */
  synchronized boolean shouldSendGlobalHeartBeat(long millis) {
    return shouldSendSdkHeartBeat(GLOBAL_TAG, millis);
  }
}
