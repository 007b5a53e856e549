/*
 * Shared single instance that creates typed JMX proxies for MBeans registered on the platform
 * server under rts:service=<name>.
 */
package de.seldelia.util.service;

import java.lang.management.ManagementFactory;

import javax.management.JMX;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import lombok.Getter;

public class ServiceFactory {

   @Getter
   private static final ServiceFactory instance = new ServiceFactory();

   public <T> T getService(Class<T> type, String name) throws MalformedObjectNameException {
      // The proxy is built without checking registration, so calls on it fail if no MBean has that
      // name; for example, name Foo looks up rts:service=Foo.
      return JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(),
         new ObjectName("rts:service=" + name), type);
   }
}
