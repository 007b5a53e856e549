/*
 * Flattens parsed event parameters, with each key prefixed by "zeroconf.", and meta information,
 * with keys unchanged, into event properties as strings; a null value becomes the text "null".
 */
package de.seldelia.event.util.efm;

import java.util.Map;
import java.util.Properties;

public class EFMEventUtil {

   public static void addZeroConfParameters(Properties event, Map<String, Object> parameters,
                                            Map<String, Object> metaInfo) {
      parameters.forEach((name, value) -> event.setProperty("zeroconf." + name, String.valueOf(value)));
      metaInfo.forEach((name, value) -> event.setProperty(name, String.valueOf(value)));
   }
}
