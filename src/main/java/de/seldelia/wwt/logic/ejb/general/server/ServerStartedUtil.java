/*
 * Process-wide flag that the server has started, plus listeners that run on the calling thread at
 * each setServerStarted; a listener added later is not run for an earlier call.
 */
package de.seldelia.wwt.logic.ejb.general.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

public class ServerStartedUtil {

   @Getter
   private static final ServerStartedUtil instance = new ServerStartedUtil();

   private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

   @Getter
   private volatile boolean serverStarted;

   public void addListener(Runnable listener) {
      listeners.add(listener);
   }

   public void setServerStarted() {
      serverStarted = true;
      // Listeners run in the order they were added; one that throws keeps the rest from running.
      listeners.forEach(Runnable::run);
   }
}
