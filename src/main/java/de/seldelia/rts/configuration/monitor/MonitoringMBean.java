/*
 * A counter that is read and incremented through JMX.
 */
package de.seldelia.rts.configuration.monitor;

public interface MonitoringMBean {

   void increment();

   long getCount();
}
