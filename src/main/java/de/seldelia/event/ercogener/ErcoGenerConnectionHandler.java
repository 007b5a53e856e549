/*
 * Reads newline-delimited events from the connection's input stream and handles them one line at a
 * time. For each line it takes the IMEI as the connection identification, checks whether the
 * device is blocked, passes the line to the inherited raw-event handling, and then writes any
 * message queued for that device on the event interface bean. Parsing goes through one Groovy
 * script loader that all handlers share and that initScriptLoader creates only once. The public
 * constructor looks up the monitoring facade through JNDI and enables JMS on the loader; the test
 * constructor skips both. lookupUnitId maps the parsed imei to unit ids in the meta info.
 */
package de.seldelia.event.ercogener;

import de.seldelia.event.util.RawEventResponse;
import de.seldelia.event.util.efm.EFMEventUtil;
import de.seldelia.event.util.efm.groovy.EventParser;
import de.seldelia.event.util.raw.tcp.AbstractTCPConnectionHandler;
import de.seldelia.wwt.logic.ejb.general.custom.ScriptLoader;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ErcoGenerConnectionHandler extends AbstractTCPConnectionHandler{

   private static final Log log = LogFactory.getLog(ErcoGenerConnectionHandler.class);

   private static final String PARSE_ENTRY_POINT = "infoman.event.ercogener.parseEvent";

   private final EFMMonitoringFacadeLocal efmMonitoringFacade;

   /**
    * Shared by every handler instance; whichever constructor runs first decides the loader's
    * jmsEnabled flag.
    */
   private static ScriptLoader<EventParser> eventParserScriptLoader;

   @Override
   protected String getParseEntryPoint() {
      return PARSE_ENTRY_POINT;
   }

   @Override
   protected ScriptLoader<EventParser> getParseEntryPointLoader() {
      return eventParserScriptLoader;
   }

   public ErcoGenerConnectionHandler() {
      super(null, log);
      try {
         InitialContext context = new InitialContext();
         efmMonitoringFacade = (EFMMonitoringFacadeLocal)context.lookup(
                 "rts/EFMMonitoringFacade/local");
         super.setEFMMonitoringFacade(efmMonitoringFacade);
      } catch(Exception ex) {
         // A failed JNDI lookup aborts construction, so no handler exists without the monitoring
         // facade.
         throw new IllegalStateException(ex);
      }
      initScriptLoader(true);
   }

   /**
    * Builds a handler without JNDI, leaving the facade null and the script loader without JMS.
    */
   protected ErcoGenerConnectionHandler(boolean test) {
      super(null, log);
      initScriptLoader(false);
      efmMonitoringFacade = null;
   }

   /**
    * Synchronized with a null check so concurrent constructors create only one loader; later calls
    * ignore their jmsEnabled argument.
    */
   protected static synchronized void initScriptLoader(boolean jmsEnabled) {
      if (eventParserScriptLoader == null) {
         eventParserScriptLoader = new ScriptLoader<EventParser>("ErcoGenerConnectionHandler",
                 ErcoGenerConnectionHandler.class.getClassLoader(), jmsEnabled);
      }
   }

   @Override
   protected void processData() throws IOException {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      String event = null;
      do {
         event = reader.readLine();
         // handle read event (null = connection closed)
         if (event != null) {
            if (log.isTraceEnabled()) {
               log.trace(getLogIdentification() + "event(readLine): '" + event + "'");
            }
            // The identification is set from each line before the blocked-device check and the
            // response lookup, so both use this line's IMEI.
            setIdentification(getImei(event));
            // check if device is blocked
            checkForBlockedDevice();
            // process event
            long eventReceiveTime = System.currentTimeMillis();
            RawEventResponse eventResponse = handleRawEvent(event, eventReceiveTime, null);
            writeResponse(event, eventResponse);
         } else {
            // check for unsolicted response
            event = reader.readLine();
            // unsolicted response from device
            if (log.isWarnEnabled()) {
               // The line read in this branch is only logged and never handled as an event; if it
               // is non-null the loop keeps reading, and if it is null the loop ends.
               log.warn(getLogIdentification() + "unsolicted response: '" + event + "'");
            }
         }
      }
      // exit loop when input is closed
      while (event != null);
   }



   // the IMEI is the field between the first and the second comma (or the line end)
   protected String getImei(String event){
      // Example: "X,12345,foo" gives comma index 1 and substring "12345,foo"; the next comma in
      // "12345,foo," is at 5, so substring(2, 8) returns "12345". With no comma at all the index
      // is -1 and the whole line is returned.
      int startIndexOfImei = event.indexOf(",");
      String imei = event.substring(startIndexOfImei + 1);

      // The appended comma guarantees a terminator when the IMEI is the last field on the line.
      int endIndexOfImei   = (imei + ",").indexOf(",");
      imei                 = event.substring(startIndexOfImei + 1, startIndexOfImei + endIndexOfImei + 1);

      return imei;
   }



   private void writeResponse(String event, RawEventResponse eventResponse) throws IOException {
      if (log.isTraceEnabled()) {
         log.trace(getLogIdentification() + ": writeDataAcceptResponse");
      }


      // Takes and removes the message queued for this device; when none is queued, nothing is
      // written back.
      final byte[] message = getEventInterfaceMBean().getAndClearMessage(getIdentification());

      if (message != null) {
         if (log.isTraceEnabled()) {
            log.trace(getLogIdentification() + ": send '" + new String(message) + "'");
         }
         // write response
         out.write(message);
         // Flushed at once so the device gets the reply without waiting for more output.
         out.flush();

      }
   }

   @Override
   protected void lookupUnitId(Object event, Map<String, Object> parsedEventParameters,
                               Map<String, Object> metaInfo) {
      // When parsing yields no imei, no unit ids are put into the meta info.
      Object imeiObj = parsedEventParameters.get("imei");
      if (imeiObj != null) {
         List<Long> unitIds = getUnitFacade().findByIMEI(imeiObj.toString() );
         metaInfo.put("efm.unitIds", unitIds);
      }
   }

   @Override
   protected Properties createEasyInstallEvent(Map<String, Object> parsedEventParameters,
                                               Map<String, Object> metaInfo) {
      Properties easyInstallEvent = new Properties();
      EFMEventUtil.addZeroConfParameters(easyInstallEvent,parsedEventParameters,metaInfo);
      return easyInstallEvent;
   }
}
