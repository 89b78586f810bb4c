package co.ab180.AB.basic;

/**
 * A java.util.TimerTask that runs the given Runnable.
 */
public class TimerTask extends java.util.TimerTask {
    private final Runnable runnable;

    public TimerTask(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        // Lets a plain Runnable be scheduled wherever a java.util.TimerTask is required.
        runnable.run();
    }
}
