/*
 * Holds an enum state and runs callbacks each time setState enters a state. Observers registered
 * with observe run on every entry, and one-shot callbacks registered with once run afterwards and
 * are then dropped. Every method except getPreviousState takes the instance lock, so callbacks run
 * on the thread calling setState while it holds that lock. once runs its callback immediately when
 * the state is already current.
 */
package io.jalvato.internal;

import androidx.annotation.NonNull;

import io.jalvato.internal.log.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ObserverListWithState<S extends Enum> {
    public interface Callback {
        void call();
    }

    protected volatile S currentState;
    protected volatile S previousState;
    private Map<S, List<Callback>> observers = new HashMap<S, List<Callback>>();
    private Map<S, List<Callback>> oneTimeCallbacks = new HashMap<S, List<Callback>>();

    public synchronized void observe(S state, Callback listener) {
        List<Callback> callbacks = observers.get(state);
        if (callbacks == null) {
            callbacks = new LinkedList<Callback>();
            observers.put(state, callbacks);
        }
        callbacks.add(listener);
    }

    public synchronized void once(S state, Callback callback) {
        // The check and the list update hold the same lock as setState, so the state cannot be
        // entered between them.
        if (currentState == state) {
            callback.call();
            return;
        }
        List<Callback> callbacks = oneTimeCallbacks.get(state);
        if (callbacks == null) {
            callbacks = new LinkedList<Callback>();
            oneTimeCallbacks.put(state, callbacks);
        }
        callbacks.add(callback);
    }

    public synchronized void setState(S state) {
        try {
            // previousState is overwritten on every call, so setting the same state twice makes
            // both fields equal and runs the observers again.
            previousState = currentState;
            currentState = state;

            // Persistent observers always run before the one-shot callbacks, each list in
            // registration order.
            if (observers.containsKey(state)) {
                List<Callback> callbacks = observers.get(state);
                for (Callback callback : callbacks) {
                    callback.call();
                }
            }

            if (oneTimeCallbacks.containsKey(state)) {
                List<Callback> callbacks = oneTimeCallbacks.get(state);
                for (Callback callback : callbacks) {
                    callback.call();
                }
                // Removal happens only after every one-shot callback has returned; if one throws,
                // the rest are skipped, the list is kept for the next entry, and the catch logs a
                // warning.
                oneTimeCallbacks.remove(state);
            }
            if (previousState != null) {
                Logger.i("%s state : %s -> %s", getClass().getSimpleName(), previousState.name(), currentState.name());
            } else {
                Logger.i("%s state : %s -> %s", getClass().getSimpleName(), "null", currentState.name());
            }
        } catch (Exception e) {
            Logger.w("Failed to change State", e);
        }
    }

    @NonNull
    public synchronized S getState() {
        return currentState;
    }

    /**
     * Not synchronized; it reads the volatile field directly.
     */
    public S getPreviousState () {
        return previousState;
    }
}
