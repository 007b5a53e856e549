/*
 * Starts poolSize workers made by the subclass and keeps them in a copy-on-write list, which
 * status readers can iterate while start or stop changes it.
 */
package de.seldelia.event.util.raw;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.logging.Log;

public abstract class WorkerPool {

   private final Log log;

   @Setter
   private int poolSize;

   @Getter
   private final List<Worker> workers = new CopyOnWriteArrayList<>();

   public WorkerPool(Log log) {
      this.log = log;
   }

   protected abstract Worker createWorker();

   public synchronized void start() {
      // poolSize must be set before start; while it is zero, no worker is started.
      for (int i = 0; i < poolSize; i++) {
         Worker worker = createWorker();
         worker.start();
         workers.add(worker);
      }
      log.info("started " + poolSize + " workers");
   }

   public synchronized void stop() {
      // Only sets each worker's interrupt flag and does not wait, so workers may still be running
      // when stop returns.
      workers.forEach(Worker::interrupt);
      workers.clear();
   }
}
