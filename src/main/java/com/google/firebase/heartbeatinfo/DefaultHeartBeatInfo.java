/*
 * Tells a caller which kind of heartbeat to report. component() sets up the Firebase component so
 * its factory builds the instance from the app Context and the set of HeartBeatConsumer
 * components. The private constructor wraps HeartBeatInfoStorage in a Lazy provider, so the
 * storage is not created until the first storageProvider.get(). getHeartBeatCode asks the storage
 * whether the tag's own heartbeat and the global one are due at the same instant, then folds the
 * two answers into one HeartBeat value. Each storage check records a due heartbeat as sent, so
 * every call changes stored state.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultHeartBeatInfo implements HeartBeatInfo {

  /**
   * Naming each worker thread lets heartbeat work be told apart in thread dumps.
   */
  private static final ThreadFactory THREAD_FACTORY =
      (Runnable r) -> new Thread(r, "heartbeat-information-executor");

  private Provider<HeartBeatInfoStorage> storageProvider;

  private final Set<HeartBeatConsumer> consumers;

  private final Executor backgroundExecutor;

  public static Component<HeartBeatInfo> component() {
    // Context is declared required and HeartBeatConsumer a set dependency, and the factory reads
    // both from the container.
    return Component.builder(HeartBeatInfo.class)
        .add(Dependency.required(Context.class))
        .add(Dependency.setOf(HeartBeatConsumer.class))
        .factory(
            c -> new DefaultHeartBeatInfo(c.get(Context.class), c.setOf(HeartBeatConsumer.class)))
        .build();
  }

  /**
   * Takes the storage provider and executor exactly as given, and the private constructor below
   * routes through it.
   */
  DefaultHeartBeatInfo(
      Provider<HeartBeatInfoStorage> storageProvider,
      Set<HeartBeatConsumer> consumers,
      Executor executor) {
    this.storageProvider = storageProvider;
    this.consumers = consumers;
    this.backgroundExecutor = executor;
  }

  /** Creates an instance of {@link DefaultHeartBeatInfo} with a single-thread executor. */
  private DefaultHeartBeatInfo(Context context, Set<HeartBeatConsumer> consumers) {
    // At most one thread with core size 0, so tasks run one at a time and the thread exits after
    // 30 idle seconds. The unbounded queue means submitted tasks are never rejected.
    this(
        new Lazy<>(
            () -> HeartBeatInfoStorage.getInstance(context)),
        consumers,
        new ThreadPoolExecutor(
            /* corePoolSize= */ 0,
            /* maximumPoolSize= */ 1,
            /* keepAliveTime= */ 30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            THREAD_FACTORY));
  }

  @Override
  public HeartBeatInfo.HeartBeat getHeartBeatCode(String heartBeatTag) {
    // Reading the clock once gives the SDK and global checks the same instant.
    long currentTimeMillis = System.currentTimeMillis();
    // The first same-day call for a tag returns true and stores the time, so a second call for
    // that tag on the same UTC day gets NONE.
    boolean isSdkBeatRegistered =
        storageProvider.get().shouldSendSdkHeartBeat(heartBeatTag, currentTimeMillis);
    // This check runs even when the SDK check was false, so the global record is kept apart from
    // the tags: tag A at day D gives COMBINED, then tag B the same day gives SDK.
    boolean isGlobalBeatRegistered = storageProvider.get().shouldSendGlobalHeartBeat(currentTimeMillis);
    // Both registered gives COMBINED. Otherwise GLOBAL wins over SDK, and neither gives NONE.
    return isSdkBeatRegistered && isGlobalBeatRegistered
        ? HeartBeatInfo.HeartBeat.COMBINED
        : isGlobalBeatRegistered
            ? HeartBeatInfo.HeartBeat.GLOBAL
            : isSdkBeatRegistered
                ? HeartBeatInfo.HeartBeat.SDK
                : HeartBeatInfo.HeartBeat.NONE;
  }
}
