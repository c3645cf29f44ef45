/*
 * BackgroundWorker states: STARTING between start() and thread launch, ACTIVE during doWork(),
 * IDLE otherwise.
 */
package unnamed;

public enum WorkerState {
    STARTING,
    ACTIVE,
    IDLE
}
