/*
 * Loads Groovy classes from the classpath by dotted entry point, creates one instance of each
 * through its no-argument constructor, and caches it per entry point for reuse from any thread.
 */
package de.seldelia.wwt.logic.ejb.general.custom;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.groovy.runtime.InvokerHelper;

public class ScriptLoader<T> {

   private final GroovyClassLoader groovyClassLoader;

   private final Map<String, T> scripts = new ConcurrentHashMap<>();

   public ScriptLoader(String name, ClassLoader classLoader, boolean jmsEnabled) {
      groovyClassLoader = new GroovyClassLoader(classLoader);
   }

   @SuppressWarnings("unchecked")
   public T getScript(String entryPoint) {
      // For example, entry point a.b.Parser reads resource a/b/Parser.groovy. A compile error or a
      // missing resource throws out of computeIfAbsent and caches nothing, so the next call tries
      // again; the cached instance is shared by all callers.
      return scripts.computeIfAbsent(entryPoint, key -> (T)InvokerHelper.invokeNoArgumentsConstructorOf(
         groovyClassLoader.parseClass(new GroovyCodeSource(
            groovyClassLoader.getResource(key.replace('.', '/') + ".groovy")))));
   }
}
