package infoman.event.ercogener

import de.seldelia.event.util.efm.groovy.EventParser

class ErcoGenerEventParser implements EventParser {

   Map<String, Object> parseEvent(Object event) {
      String[] fields = event.toString().split(',', 3)
      if (fields.length < 3 || !(fields[1] ==~ /\d{15}/)) {
         throw new IllegalArgumentException("no IMEI in '" + event + "'")
      }
      [event: fields[0], imei: fields[1], data: fields[2]]
   }
}
