/*
 * Management interface that reports how many workers an endpoint currently has.
 */
package de.seldelia.event.util.raw.tcp;

public interface AbstractEndpointStatusMBean {

   int getWorkerCount();
}
