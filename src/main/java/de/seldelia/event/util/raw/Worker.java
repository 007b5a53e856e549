/*
 * Thread base class for pool workers, each created inside a given thread group.
 */
package de.seldelia.event.util.raw;

public abstract class Worker extends Thread {

   protected Worker(ThreadGroup group, String name) {
      super(group, name);
   }
}
