/*
 * Reports the current number of workers in the given pool through JMX; the count falls to zero
 * once stop clears the list.
 */
package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.raw.WorkerPool;

public abstract class AbstractEndpointStatus implements AbstractEndpointStatusMBean {

   private final WorkerPool workerPool;

   protected AbstractEndpointStatus(WorkerPool workerPool) {
      this.workerPool = workerPool;
   }

   @Override
   public int getWorkerCount() {
      return workerPool.getWorkers().size();
   }
}
