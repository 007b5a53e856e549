/*
 * Serves accepted TCP connections. handleConnection counts each connection's begin and end,
 * exposes the socket streams as in and out, and leaves reading to the subclass's processData. For
 * each decoded event the subclass calls handleRawEvent, which runs the Groovy parser named by
 * getParseEntryPoint and lets the subclass fill in unit ids. It then forwards the result to the
 * EFM monitoring facade, as a normal event or, with no unit ids, as an easy-install event.
 * Collaborators and counters come in through Lombok setters; none is checked for null, so all must
 * be set before the first connection.
 */
package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.RawEventResponse;
import de.seldelia.event.util.efm.groovy.EventParser;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.custom.ScriptLoader;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.UnitFacadeLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.logging.Log;

@Setter
public abstract class AbstractTCPConnectionHandler {

   /**
    * in and out are instance fields, so one handler must not serve two sockets at the same time.
    */
   protected InputStream in;
   protected OutputStream out;
   private final Log log;
   private EFMMonitoringFacadeLocal efmMonitoringFacade;
   /**
    * Device identity for the current connection, used in log prefixes and in the blocked check;
    * set it through its setter before either is used.
    */
   @Getter
   private String identification;
   private Properties eventMapping;
   @Getter(AccessLevel.PROTECTED)
   private UnitFacadeLocal unitFacade;
   private Map<String, List<Long>> unitSerialNumberCache;
   private CustomScriptFacadeLocal customScriptFacade;
   private MonitoringMBean tcpBeginConnectionMonitoringMBean;
   private MonitoringMBean tcpEndConnectionMonitoringMBean;
   private MonitoringMBean efmEventmonitoringMBean;
   private MonitoringMBean rawEventmonitoringMBean;
   @Getter(AccessLevel.PROTECTED)
   private EventInterfaceMBean eventInterfaceMBean;
   private MonitoringMBean groovyFailuresMontoringMBean;
   private int transmissionDelay;
   private TrafficMonitoringLocal trafficMonitoring;

   protected AbstractTCPConnectionHandler(EFMMonitoringFacadeLocal efmMonitoringFacade, Log log) {
      this.efmMonitoringFacade = efmMonitoringFacade;
      this.log = log;
   }

   public void setEFMMonitoringFacade(EFMMonitoringFacadeLocal efmMonitoringFacade) {
      this.efmMonitoringFacade = efmMonitoringFacade;
   }

   protected abstract String getParseEntryPoint();

   protected abstract ScriptLoader<EventParser> getParseEntryPointLoader();

   protected abstract void processData() throws IOException;

   protected abstract void lookupUnitId(Object event, Map<String, Object> parsedEventParameters,
                                        Map<String, Object> metaInfo);

   protected abstract Properties createEasyInstallEvent(Map<String, Object> parsedEventParameters,
                                                        Map<String, Object> metaInfo);

   public void handleConnection(Socket socket) throws IOException {
      // The begin counter moves before the streams are opened, and the end counter moves in
      // finally even when processData throws. Begin minus end is the number of connections in
      // progress; for example, 5 and 4 mean one is open.
      tcpBeginConnectionMonitoringMBean.increment();
      // The caller owns the socket and closes it; this method only uses its streams.
      try {
         in = socket.getInputStream();
         out = socket.getOutputStream();
         processData();
      } finally {
         tcpEndConnectionMonitoringMBean.increment();
      }
   }

   protected String getLogIdentification() {
      // For example, identification 356938035643809 gives "[356938035643809] "; while
      // identification is unset, this gives "[null] ".
      return "[" + identification + "] ";
   }

   protected void checkForBlockedDevice() throws IOException {
      if (trafficMonitoring.isBlocked(identification)) {
         // The IOException leaves handleConnection, so the connection is dropped after the end
         // counter moves.
         throw new IOException(getLogIdentification() + "device is blocked");
      }
   }

   protected RawEventResponse handleRawEvent(Object event, long eventReceiveTime,
                                             Map<String, Object> metaInfo) {
      // Counted for every event, including those whose parsing fails below.
      rawEventmonitoringMBean.increment();
      Map<String, Object> parsedEventParameters;
      try {
         // getScript compiles and caches the parser on first use for each entry point, so a
         // compile error also lands in this catch and counts as a Groovy failure.
         parsedEventParameters = getParseEntryPointLoader().getScript(getParseEntryPoint()).parseEvent(event);
      } catch(Exception ex) {
         log.error(getLogIdentification() + event, ex);
         groovyFailuresMontoringMBean.increment();
         // null tells the caller the event was not handled; neither the EFM event counter nor the
         // facade is touched.
         return null;
      }
      // A caller's map is changed in place; only a null one is replaced by a new map.
      if (metaInfo == null) {
         metaInfo = new HashMap<>();
      }
      metaInfo.put("efm.receiveTime", eventReceiveTime);
      lookupUnitId(event, parsedEventParameters, metaInfo);
      List<?> unitIds = (List<?>)metaInfo.get("efm.unitIds");
      // The branch depends on what lookupUnitId left under efm.unitIds. For example, a missing
      // entry or [] sends an easy-install event, while [42] sends a normal event and raises the
      // EFM event counter by one.
      if (unitIds == null || unitIds.isEmpty()) {
         efmMonitoringFacade.processEasyInstallEvent(createEasyInstallEvent(parsedEventParameters, metaInfo));
      } else {
         efmMonitoringFacade.processEvent(parsedEventParameters, metaInfo);
         efmEventmonitoringMBean.increment();
      }
      // Returned on both paths, so a non-null result means only that parsing succeeded.
      return new RawEventResponse();
   }
}
