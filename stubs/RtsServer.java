// Stand-in for the RTS application server: the EJBs and MBeans the ErcoGener endpoint uses, and
// the container that deploys it.
package stubs;

import de.seldelia.event.ercogener.EndpointStatus;
import de.seldelia.event.ercogener.ErcoGenerEndpointInitServlet;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;
import de.seldelia.wwt.logic.ejb.general.unit.UnitFacadeLocal;

import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.naming.InitialContext;

import lombok.Getter;
import lombok.Setter;

import org.eclipse.jetty.jndi.NamingUtil;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class RtsServer implements UnitFacadeLocal, TrafficMonitoringLocal, EFMMonitoringFacadeLocal,
   CustomScriptFacadeLocal, EventInterfaceMBean {

   public static class Counter extends AtomicLong implements MonitoringMBean {
      public void increment() { incrementAndGet(); }
      public long getCount() { return get(); }
   }

   private final Properties units = new Properties();
   private final Map<String, byte[]> messages = new ConcurrentHashMap<>();
   @Getter @Setter
   private volatile boolean eventInterfaceDisabled;
   @Setter
   private boolean acceptFaultyEventsPersistent, reportFailuresToMonitoring;

   public List<Long> findByIMEI(String imei) {
      return units.containsKey(imei) ? List.of(Long.valueOf(units.getProperty(imei))) : List.of();
   }

   public boolean isBlocked(String imei) { return imei.equals(units.getProperty("blocked")); }

   public void processEvent(Map<String, Object> event, Map<String, Object> metaInfo) {
      System.out.println("EFM event " + event + " " + metaInfo);
   }

   public void processEasyInstallEvent(Properties event) { System.out.println("easy install event " + event); }

   public void setMessage(String imei, String message) { messages.put(imei, message.getBytes()); }

   public byte[] getAndClearMessage(String imei) { return messages.remove(imei); }

   public static Server start() throws Exception {
      RtsServer rts = new RtsServer();
      try (FileReader reader = new FileReader("stubs/units.properties")) {
         rts.units.load(reader);
      }
      for (String name : new String[] {"UnitFacade", "TrafficMonitoring", "EFMMonitoringFacade", "CustomScriptFacade"}) {
         NamingUtil.bind(new InitialContext(), "rts/" + name + "/local", rts);
      }
      MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
      mbeanServer.registerMBean(new StandardMBean(rts, EventInterfaceMBean.class),
         new ObjectName("rts:service=ErcoGenerEventInterface"));
      for (String name : new String[] {"BeginTCPConnections", "EndTCPConnections", "Events", "EFMEvents", "GroovyFailures"}) {
         mbeanServer.registerMBean(new StandardMBean(new Counter(), MonitoringMBean.class),
            new ObjectName("rts:service=ErcoGener" + name));
      }
      Server server = new Server();
      ServletContextHandler context = new ServletContextHandler();
      context.addServlet(ErcoGenerEndpointInitServlet.class, "/").setInitOrder(1);
      server.setHandler(context);
      server.start();
      mbeanServer.registerMBean(new EndpointStatus(), new ObjectName("rts:service=ErcoGenerEndpointStatus"));
      ServerStartedUtil.getInstance().setServerStarted();
      return server;
   }

   public static void main(String[] args) throws Exception {
      start().join();
   }
}
