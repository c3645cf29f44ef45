/*
 * Runs a worker's doWork() once: sets ACTIVE first, calls markRun() only if doWork() returns
 * normally, logs an interruption or any other error, and always restores IDLE in finally so
 * start() can launch again.
 */
package unnamed;

import android.util.Log;

class WorkerThread extends Thread {
    final BackgroundWorker worker;

    public WorkerThread(BackgroundWorker worker, String name) {
        super(name);
        this.worker = worker;
    }

    public void run() {
        worker.setState(WorkerState.ACTIVE);
        try {
            worker.doWork();
            worker.markRun();
        } catch (InterruptedException e) {
            Log.e(worker.name, "Worker thread has been interrupted!", e);
        } catch (Throwable t) {
            Log.e(worker.name, "Unexpected error occurred!", t);
        } finally {
            worker.setState(WorkerState.IDLE);
        }
    }
}
