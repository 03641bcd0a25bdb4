/*
 * Keeps one lazily created AdEventBus per process, reached through getInstance or the companion,
 * and holds a list of EventHolder listeners that callers add and remove. The list is an ArrayList,
 * so registration order is kept and the same listener may be added more than once.
 */
package ads.player;

import java.util.ArrayList;
import java.util.List;

public final class AdEventBus {
    private AdEventBus() {
    }

    public static final AdEventBus.Companion companion = new AdEventBus.Companion();

    public static AdEventBus getInstance() {
        return companion.getInstance();
    }
    private List<EventHolder> listeners = new ArrayList<>();
    private static AdEventBus instance;

    public interface EventHolder {
        Companion companion = Companion.INSTANCE;

        final class Companion {
            static final Companion INSTANCE = new Companion();

            private Companion() {
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public final AdEventBus getInstance() {
            // The bus is created on the first call only, and later calls return that same object.
            if (AdEventBus.instance == null) {
                AdEventBus.instance = new AdEventBus();
            }

            return AdEventBus.instance;
        }
    }
    public final void addListener(EventHolder event) {
        // Throws when event is null, so this method never puts null into the list.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(event, "event");
        List<EventHolder> currentListeners = this.listeners;
        if (currentListeners != null) {
            currentListeners.add(event);
        }

    }

    public final void removeListener(EventHolder listener) {
        List<EventHolder> currentListeners = this.listeners;
        if (currentListeners != null && listener != null) {
            // ArrayList.remove drops only the first equal entry, so a listener added twice is
            // still registered once after one remove. An absent or null listener leaves the list
            // unchanged.
            currentListeners.remove(listener);
        }

    }
}
