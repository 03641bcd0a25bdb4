package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.u;
import com.google.firebase.components.z;
import com.google.firebase.q.b_2;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements f_2 {

  /**
   * Naming each worker thread lets heartbeat work be told apart in thread dumps.
   */
  private static final ThreadFactory a =
      (Runnable r) -> new Thread(r, "heartbeat-information-executor");

  private b_2<g_2> b;

  private final Set<e_2> c;

  private final Executor d;

  public static n<f_2> b() {
    return n.a(f_2.class)
        .b(u.j(Context.class))
        .b(u.k(e_2.class))
        .f(c -> new d_2(c.a(Context.class), c.d(e_2.class)))
        .d();
  }

  d_2(
      b_2<g_2> controllerProvider,
      Set<e_2> consumers,
      Executor executor) {
    this.b = controllerProvider;
    this.c = consumers;
    this.d = executor;
  }

  /** Creates an instance of {@link d_2} with a single-thread executor. */
  private d_2(Context context, Set<e_2> consumers) {
    // At most one thread with core size 0, so tasks run one at a time and the thread exits after
    // 30 idle seconds. The unbounded queue means submitted tasks are never rejected.
    this(
        new z<>(
            () -> g_2.a(context)),
        consumers,
        new ThreadPoolExecutor(
            /* corePoolSize= */ 0,
            /* maximumPoolSize= */ 1,
            /* keepAliveTime= */ 30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            a));
  }

  @Override
  public f_2.a_2 a(String heartBeatTag) {
    // Reading the clock once gives the SDK and global checks the same instant.
    long currentTimeMillis = System.currentTimeMillis();
    boolean isSdkBeatRegistered = b.get().d(heartBeatTag, currentTimeMillis);
    boolean isGlobalBeatRegistered = b.get().c(currentTimeMillis);
    // Both registered gives COMBINED. Otherwise GLOBAL wins over SDK, and neither gives NONE.
    return isSdkBeatRegistered && isGlobalBeatRegistered
        ? f_2.a_2.COMBINED
        : isGlobalBeatRegistered
            ? f_2.a_2.GLOBAL
            : isSdkBeatRegistered
                ? f_2.a_2.SDK
                : f_2.a_2.NONE;
  }
}
