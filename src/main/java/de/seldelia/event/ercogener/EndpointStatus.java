/*
 * Hands a statically stored worker pool to the base status class; setWorkerPool must run before
 * any instance is built, or the constructor passes null.
 */
package de.seldelia.event.ercogener;

import de.seldelia.event.util.raw.WorkerPool;
import de.seldelia.event.util.raw.tcp.AbstractEndpointStatus;

public class EndpointStatus extends AbstractEndpointStatus {

    private static WorkerPool workerPool;

    public static void setWorkerPool(WorkerPool pool) {
        workerPool = pool;
    }

    public EndpointStatus() {
        super(workerPool);
    }
}
