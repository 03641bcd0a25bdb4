package com.google.firebase.heartbeatinfo;

/** A consumer of heartbeats: {@link DefaultHeartBeatInfo}'s component asks for the set of them. */
public interface HeartBeatConsumer {}
