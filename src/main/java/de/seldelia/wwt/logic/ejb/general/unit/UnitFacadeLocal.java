/*
 * Looks up the ids of the units registered under an IMEI.
 */
package de.seldelia.wwt.logic.ejb.general.unit;

import java.util.List;

public interface UnitFacadeLocal {

   List<Long> findByIMEI(String imei);
}
