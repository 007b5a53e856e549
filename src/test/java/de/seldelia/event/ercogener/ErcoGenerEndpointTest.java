/*
 * Starts the endpoint in an embedded Jetty server through RtsServer.start, sends position lines to
 * TCP port 5020 and checks the replies and JMX counters. Tests run in name order, because the
 * second test reuses and stops the server that the first one started; run alone, the second has no
 * server.
 */
package de.seldelia.event.ercogener;

import static org.junit.Assert.*;

import de.seldelia.event.util.raw.tcp.AbstractEndpointStatusMBean;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.util.service.ServiceFactory;

import java.net.Socket;

import org.junit.*;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ErcoGenerEndpointTest {

   /**
    * Shared between the tests: set by the first and stopped by the second.
    */
   static org.eclipse.jetty.server.Server server;

   static <T> T service(Class<T> type, String name) throws Exception {
      return ServiceFactory.getInstance().getService(type, "ErcoGener" + name);
   }

   static long count(String name) throws Exception {
      return service(MonitoringMBean.class, name).getCount();
   }

   static String send(String imei) throws Exception {
      try (Socket socket = new Socket("localhost", 5020)) {
         socket.getOutputStream().write(("POS," + imei + ",48.1\n").getBytes());
         // shutdownOutput marks the end of input while the socket can still read; readAllBytes
         // then waits until the endpoint closes the connection.
         socket.shutdownOutput();
         return new String(socket.getInputStream().readAllBytes());
      }
   }

   @Test
   public void eventsOfKnownUnitsAloneAreHandedOn() throws Exception {
      server = stubs.RtsServer.start();
      // The message is expected as the reply to this IMEI's next event.
      service(EventInterfaceMBean.class, "EventInterface").setMessage("356938035643809", "hi");
      assertEquals("hi", send("356938035643809"));
      assertEquals(1, count("EFMEvents"));
      send("111111111111111");
      // A line without an IMEI is expected to make the parser fail, giving an empty reply and one
      // Groovy failure.
      assertEquals("", send("no-imei"));
      assertEquals(1, count("GroovyFailures"));
      send("356938035643817");
      assertEquals(3, count("Events"));
      // The other IMEIs are expected to leave EFMEvents at one.
      assertEquals(1, count("EFMEvents"));
      // Sends two lines on one connection; exactly one more EFM event is expected.
      send("356938035643809\nPOS,356938035643809");
      assertEquals(2, count("EFMEvents"));
   }

   @Test
   public void stopEndsWorkersAndClosesPort() throws Exception {
      AbstractEndpointStatusMBean status = service(AbstractEndpointStatusMBean.class, "EndpointStatus");
      assertEquals(4, status.getWorkerCount());
      // Stopping the server is expected to end every worker and close port 5020, so the next
      // connect fails.
      server.stop();
      assertEquals(0, status.getWorkerCount());
      assertThrows(Exception.class, () -> new Socket("localhost", 5020));
   }
}
