/*
 * Base servlet that reads the configuration on init and looks up the unit and custom script
 * facades through JNDI. It then registers a callback that runs when the application server reports
 * its start. Subclasses implement that callback. Through Lombok they get protected getters for the
 * log, the configuration, the facades, the event mapping and the shared cache of unit serial
 * numbers.
 */
package de.seldelia.event.util.raw;

import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;
import de.seldelia.wwt.logic.ejb.general.unit.UnitFacadeLocal;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import lombok.AccessLevel;
import lombok.Getter;

import org.apache.commons.logging.Log;

@Getter(AccessLevel.PROTECTED)
public abstract class AbstractRawEndpointInitServlet extends HttpServlet {

   private final Log log;
   private ConfigurationClient configuration;
   private UnitFacadeLocal unitFacade;
   private CustomScriptFacadeLocal customScriptFacade;
   private final Properties eventMapping = new Properties();
   private final Map<String, List<Long>> unitSerialNumberCache = new ConcurrentHashMap<>();
   protected int transmissionDelay;

   protected AbstractRawEndpointInitServlet(Log log) {
      this.log = log;
   }

   @Override
   public void init(ServletConfig config) throws ServletException {
      super.init(config);
      // The constructor reads configuration.properties and throws IllegalStateException if that
      // fails; this happens outside the try, so the exception is not wrapped in ServletException.
      configuration = new ConfigurationClient();
      try {
         InitialContext context = new InitialContext();
         unitFacade = (UnitFacadeLocal)context.lookup("rts/UnitFacade/local");
         customScriptFacade = (CustomScriptFacadeLocal)context.lookup("rts/CustomScriptFacade/local");
      } catch(Exception ex) {
         log.error("init()", ex);
         // A ServletException from init keeps the container from putting the servlet into service.
         throw new ServletException(ex);
      }
      // setServerStarted runs only the listeners present at the time of its call. This
      // registration must therefore happen before the server reports its start, or the callback is
      // never run.
      ServerStartedUtil.getInstance().addListener(this::appplicationServerStarted);
   }

   protected abstract void appplicationServerStarted();

   /**
    * Defaults to the servlet name from the servlet configuration; subclasses may override it.
    */
   protected String getThreadNamePrefix() {
      return getServletName();
   }
}
