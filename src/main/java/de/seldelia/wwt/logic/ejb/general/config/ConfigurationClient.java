/*
 * Loads configuration.properties from the classpath root once per instance and parses typed values
 * from it on request.
 */
package de.seldelia.wwt.logic.ejb.general.config;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

public class ConfigurationClient {

   private final Properties properties = new Properties();

   public ConfigurationClient() {
      // A missing resource gives a null stream, which makes load throw; any failure leaves the
      // constructor as IllegalStateException.
      try (InputStream in = getClass().getResourceAsStream("/configuration.properties")) {
         properties.load(in);
      } catch(Exception ex) {
         throw new IllegalStateException(ex);
      }
   }

   public boolean getBoolean(String key) {
      // A missing key gives false, as does any text other than "true" in any letter case.
      return Boolean.parseBoolean(properties.getProperty(key));
   }

   public int getInteger(String key) {
      // Throws NumberFormatException when the key is missing or its value is not a decimal int.
      return Integer.parseInt(properties.getProperty(key));
   }

   public InetAddress getInetAddress(String key) throws UnknownHostException {
      // A missing key gives the loopback address, because getByName treats null that way.
      return InetAddress.getByName(properties.getProperty(key));
   }
}
