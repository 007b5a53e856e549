/*
 * Turns one raw event object into a map of named parameters.
 */
package de.seldelia.event.util.efm.groovy;

import java.util.Map;

public interface EventParser {

   Map<String, Object> parseEvent(Object event);
}
