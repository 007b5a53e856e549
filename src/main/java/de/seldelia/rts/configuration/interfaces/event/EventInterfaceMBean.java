/*
 * Management interface of an event endpoint: per-device messages that are fetched once, a switch
 * that disables the interface, and two failure-handling flags.
 */
package de.seldelia.rts.configuration.interfaces.event;

public interface EventInterfaceMBean {

   byte[] getAndClearMessage(String identification);

   void setMessage(String identification, String message);

   boolean isEventInterfaceDisabled();

   void setEventInterfaceDisabled(boolean disabled);

   void setAcceptFaultyEventsPersistent(boolean accept);

   void setReportFailuresToMonitoring(boolean report);
}
