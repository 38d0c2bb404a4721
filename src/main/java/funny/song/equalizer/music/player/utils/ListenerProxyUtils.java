package funny.song.equalizer.music.player.utils;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands a live listener to another screen through an Intent: register gives a Serializable proxy,
 * itself a Listener, that reaches the registered listener by key until it is unregistered.
 */
public class ListenerProxyUtils {
    private static final Map<Integer, Listener> listeners = new ConcurrentHashMap<>();
    private static final AtomicInteger nextKey = new AtomicInteger();

    public interface Listener {
        void action(String s);
    }

    public static class Proxy implements Listener, Serializable {
        private final int key;

        Proxy(int key) {
            this.key = key;
        }

        @Override
        public void action(String s) {
            Listener listener = listeners.get(key);
            if (listener != null) {
                listener.action(s);
            }
        }
    }

    public static Proxy register(Listener listener) {
        int key = nextKey.incrementAndGet();
        listeners.put(key, listener);
        return new Proxy(key);
    }

    public static void unregister(Listener listener) {
        listeners.values().remove(listener);
    }
}
