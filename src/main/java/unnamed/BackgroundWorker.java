/*
 * Base for background jobs that run doWork() on their own WorkerThread. start() launches a thread
 * only when the state is IDLE and at least intervalMillis have passed since the last run that
 * finished normally. The thread moves the state to ACTIVE, back to IDLE, and calls markRun() on
 * success. start() and stop() both lock lastRunTime, so launching and interrupting cannot
 * interleave, while the state itself is guarded by this object's monitor.
 */
package unnamed;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

public abstract class BackgroundWorker {
    protected final String name;
    private final long intervalMillis;
    private WorkerThread workerThread;
    private WorkerState state;
    private final AtomicLong lastRunTime;

    protected abstract void doWork() throws InterruptedException;

    public BackgroundWorker(String name) {
        // Default interval: 600000 ms, ten minutes between runs that finished normally.
        this(name, 600000);
    }

    public BackgroundWorker(String name, long intervalMillis) {
        this.state = WorkerState.IDLE;
        this.lastRunTime = new AtomicLong(0);
        this.name = name;
        this.intervalMillis = intervalMillis;
    }

    protected void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Throwable th) {
        }
    }

    void markRun() {
        this.lastRunTime.set(System.currentTimeMillis());
    }

    /**
     * Fixed 5-second pause that subclasses call between retries.
     */
    protected void waitRetryDelay() {
        sleep(5000);
    }

    public synchronized WorkerState getState() {
        return this.state;
    }

    public synchronized void setState(WorkerState state) {
        this.state = state;
    }

    public void stop() {
        synchronized (this.lastRunTime) {
            if (this.workerThread != null) {
                this.workerThread.interrupt();
                this.workerThread = null;
            }
            setState(WorkerState.IDLE);
        }
    }

    public boolean start() {
        synchronized (this.lastRunTime) {
            if (getState() == WorkerState.IDLE) {
                try {
                    // lastRunTime starts at 0, so the first start() passes; with a 60000 ms
                    // interval and a run that finished 30 s ago, 30000 < 60000 and false is
                    // returned.
                    if (System.currentTimeMillis() - this.lastRunTime.get() >= this.intervalMillis) {
                        setState(WorkerState.STARTING);
                        if (this.workerThread != null) {
                            this.workerThread.interrupt();
                        }
                        this.workerThread = new WorkerThread(this, this.name);
                        this.workerThread.start();
                        return true;
                    }
                } catch (Throwable t) {
                    Log.e(this.name, "Failed to launch worker thread!", t);
                    setState(WorkerState.IDLE);
                }
            }
            return false;
        }
    }
}
