package io.jalvato.internal.tasks;

/**
 * A value that one thread completes and others wait for. Once completed it stays completed.
 */
public class CompletableFuture<T> {
    private boolean completed = false;
    private T value;

    public synchronized void complete(T value) {
        this.value = value;
        completed = true;
        notifyAll();
    }

    /**
     * Returns the value, or null when it is not completed within the given time.
     */
    public synchronized T await(long millis) {
        long end = System.currentTimeMillis() + millis;
        long left = millis;
        // Loops because wait can return early. left is recomputed from the deadline, and millis ≤
        // 0 returns without waiting.
        while (!completed && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            left = end - System.currentTimeMillis();
        }
        // A value completed as null looks the same as a timeout.
        return completed ? value : null;
    }
}
