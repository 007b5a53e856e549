/*
 * Starts a raw TCP endpoint, but only if the configuration enables it. init opens the server
 * socket, sizes the worker pool, and looks up the monitoring beans, the event interface and
 * traffic monitoring. It then starts the workers, which share the socket and each get their own
 * ErcoGenerConnectionHandler. The event interface stays disabled until the application server has
 * started, so it is enabled either at once in init or later through appplicationServerStarted.
 * destroy stops the pool and closes the socket.
 */
package de.seldelia.event.ercogener;

import de.seldelia.event.util.raw.AbstractRawEndpointInitServlet;
import de.seldelia.event.util.raw.Worker;
import de.seldelia.event.util.raw.WorkerPool;
import de.seldelia.event.util.raw.tcp.StreamWorker;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.util.service.ServiceFactory;
import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;

import java.io.IOException;
import java.net.ServerSocket;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ErcoGenerEndpointInitServlet extends AbstractRawEndpointInitServlet{

   private static final Log log = LogFactory.getLog(ErcoGenerEndpointInitServlet.class);

   private MonitoringMBean tcpBeginConnectionMonitoringMBean;
   private MonitoringMBean tcpEndConnectionMonitoringMBean;
   private MonitoringMBean rawEventMonitoringMBean;
   private MonitoringMBean efmEventMonitoringMBean;
   /**
    * Volatile so the value set in init is seen by other threads that read it, such as worker
    * creation and the server-started callback.
    */
   private volatile EventInterfaceMBean eventInterfaceMBean;
   private MonitoringMBean groovyFailuresMontoringMBean;
   private TrafficMonitoringLocal trafficMonitoring;

   /**
    * Created in init and given to every worker thread; it stays null when the endpoint is
    * disabled.
    */
   private ThreadGroup threadGroup;

   @SuppressWarnings("unused")
   public ErcoGenerEndpointInitServlet() {
      super(log);
   }

   /**
    * createWorker reads the servlet fields when each worker is built, so init must assign them all
    * before calling workerPool.start.
    */
   private final WorkerPool workerPool = new WorkerPool(log) {
      // Suffix for worker thread names, giving names like prefix-0 and prefix-1.
      int index = 0;

      @Override
      protected Worker createWorker() {
         // All workers accept connections from the same server socket.
         final StreamWorker worker = new StreamWorker(threadGroup, getThreadNamePrefix()
            + "-" + index++, serverSocket);
         worker.setSocketTimeout(socketTimeout);
         worker.setEventInterfaceMBean(eventInterfaceMBean);
         // Each worker gets its own handler, whose constructor does a JNDI lookup and throws
         // IllegalStateException if it fails.
         ErcoGenerConnectionHandler handler = new ErcoGenerConnectionHandler();
         handler.setEventMapping(getEventMapping());
         handler.setUnitFacade(getUnitFacade());
         handler.setUnitSerialNumberCache(getUnitSerialNumberCache());
         handler.setCustomScriptFacade(getCustomScriptFacade());
         handler.setTcpBeginConnectionMonitoringMBean(tcpBeginConnectionMonitoringMBean);
         handler.setTcpEndConnectionMonitoringMBean(tcpEndConnectionMonitoringMBean);
         handler.setEfmEventmonitoringMBean(efmEventMonitoringMBean);
         handler.setRawEventmonitoringMBean(rawEventMonitoringMBean);
         handler.setEventInterfaceMBean(eventInterfaceMBean);
         handler.setGroovyFailuresMontoringMBean(groovyFailuresMontoringMBean);
         handler.setTransmissionDelay(transmissionDelay);
         handler.setTrafficMonitoring(trafficMonitoring);
         worker.setConnectionHandler(handler);
         return worker;
      }
   };

   ServerSocket serverSocket;
   private int socketTimeout;
   private boolean reportFailuresToMonitoring;

   @Override
   public void init(ServletConfig config) throws ServletException {
      super.init(config);
      ConfigurationClient configClient = new ConfigurationClient();
      try {
         // When the flag is false nothing is opened or started, and all bean fields stay null.
         if (configClient.getBoolean("infoman.event.ercogener")) {
            serverSocket = new ServerSocket(configClient.getInteger("infoman.event.ercogener.port"),
                    configClient.getInteger("infoman.event.ercogener.backLog"),
                    configClient.getInetAddress("infoman.event.ercogener.bindAddr"));
            threadGroup = new ThreadGroup(getServletName());
            workerPool.setPoolSize(configClient.getInteger("infoman.event.ercogener.threadCount"));
            socketTimeout = configClient.getInteger("infoman.event.ercogener.socketTimeout");
            reportFailuresToMonitoring = configClient.getBoolean(
               "infoman.event.ercogener.reportFailuresToMonitoring");
            tcpBeginConnectionMonitoringMBean = ServiceFactory.getInstance().
                    getService(MonitoringMBean.class, "ErcoGenerBeginTCPConnections");
            tcpEndConnectionMonitoringMBean = ServiceFactory.getInstance().
                    getService(MonitoringMBean.class, "ErcoGenerEndTCPConnections");
            rawEventMonitoringMBean = ServiceFactory.getInstance().
                    getService(MonitoringMBean.class, "ErcoGenerEvents");
            efmEventMonitoringMBean = ServiceFactory.getInstance().
                    getService(MonitoringMBean.class, "ErcoGenerEFMEvents");
            eventInterfaceMBean = ServiceFactory.getInstance().
                    getService(EventInterfaceMBean.class, "ErcoGenerEventInterface");
            groovyFailuresMontoringMBean = ServiceFactory.getInstance().
                    getService(MonitoringMBean.class, "ErcoGenerGroovyFailures");
            // This setting is read through the inherited getConfiguration rather than through
            // configClient.
            eventInterfaceMBean.setAcceptFaultyEventsPersistent(
                    getConfiguration().getBoolean(
                            "infoman.event.ercogener.acceptFaultyEvents"));
            InitialContext context = new InitialContext();
            trafficMonitoring = (TrafficMonitoringLocal)context.lookup(
                    "rts/TrafficMonitoring/local");
            // Hands the pool to EndpointStatus through its static setter before any worker starts.
            EndpointStatus.setWorkerPool(workerPool);
            // Events are refused until the application server has started.
            eventInterfaceMBean.setEventInterfaceDisabled(true);
            eventInterfaceMBean.setReportFailuresToMonitoring(reportFailuresToMonitoring);
            // If the server is already up, the interface is enabled here; otherwise the later
            // appplicationServerStarted callback enables it.
            if (ServerStartedUtil.getInstance().isServerStarted()) {
               appplicationServerStarted();
            }
            // Started last, so every field that createWorker reads is already set.
            workerPool.start();
         }
      } catch(Exception ex) {
         // Any failure closes the socket to free the port, then the error is rethrown as a
         // ServletException.
         closeServerSocketSiletly();
         throw new ServletException(ex);
      }
   }

   /**
    * Logs an IOException instead of throwing it, so destroy still reaches super.destroy.
    */
   void closeServerSocketSiletly() {
      if (serverSocket != null) {
         try {
            serverSocket.close();
         } catch(IOException ex) {
            log.error("close()", ex);
         }
      }
   }

   @Override
   public void destroy() {
      // The pool is stopped before the shared server socket is closed.
      workerPool.stop();
      closeServerSocketSiletly();
      super.destroy();
   }

   @Override
   protected void appplicationServerStarted() {
      // The null check covers the case where init never ran the enabled branch, so the bean was
      // never looked up.
      if (eventInterfaceMBean != null) {
         eventInterfaceMBean.setEventInterfaceDisabled(false);
      }
   }
}
