package com.google.firebase.p;

/** A consumer of heartbeats: {@link d_2}'s component asks for the set of them. */
public interface e_2 {}
