/*
 * Receives events: parsed parameters with meta information go to processEvent, and flat properties
 * go to processEasyInstallEvent.
 */
package de.seldelia.wwt.logic.ejb.general.monitoring;

import java.util.Map;
import java.util.Properties;

public interface EFMMonitoringFacadeLocal {

   void processEvent(Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo);

   void processEasyInstallEvent(Properties easyInstallEvent);
}
