/*
 * Worker thread that accepts connections in a loop on a server socket that several workers can
 * share, each accept yielding a different connection. Each connection goes to the connection
 * handler, unless the event interface is disabled, in which case the socket is closed without
 * being read.
 */
package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.raw.Worker;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;

import java.net.ServerSocket;
import java.net.Socket;

import lombok.Setter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Setter
public class StreamWorker extends Worker {

   private static final Log log = LogFactory.getLog(StreamWorker.class);

   private final ServerSocket serverSocket;
   private int socketTimeout;
   private EventInterfaceMBean eventInterfaceMBean;
   private AbstractTCPConnectionHandler connectionHandler;

   public StreamWorker(ThreadGroup group, String name, ServerSocket serverSocket) {
      super(group, name);
      this.serverSocket = serverSocket;
   }

   @Override
   public void run() {
      // An interrupt does not wake a blocked accept; closing the server socket makes accept throw,
      // and the loop condition then ends the thread.
      while (!isInterrupted() && !serverSocket.isClosed()) {
         // try-with-resources closes the client socket after handling, also when the handler
         // throws.
         try (Socket socket = serverSocket.accept()) {
            if (!eventInterfaceMBean.isEventInterfaceDisabled()) {
               // Read timeout in milliseconds, where zero means none; a read that runs longer
               // throws SocketTimeoutException, which the catch below logs.
               socket.setSoTimeout(socketTimeout);
               connectionHandler.handleConnection(socket);
            }
         } catch(Exception ex) {
            // Once the server socket is closed, the exception from accept is the expected way out
            // and is not logged.
            if (!serverSocket.isClosed()) {
               log.error(getName(), ex);
            }
         }
      }
   }
}
