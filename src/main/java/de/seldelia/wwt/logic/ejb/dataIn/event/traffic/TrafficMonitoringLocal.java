/*
 * Tells whether a device, given by its identification, is blocked.
 */
package de.seldelia.wwt.logic.ejb.dataIn.event.traffic;

public interface TrafficMonitoringLocal {

   boolean isBlocked(String identification);
}
