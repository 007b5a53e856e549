/*
 * Custom script facade, looked up through JNDI; it declares no methods.
 */
package de.seldelia.wwt.logic.ejb.general.custom;

public interface CustomScriptFacadeLocal {
}
