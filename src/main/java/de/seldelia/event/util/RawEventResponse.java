/*
 * Carries no data; handleRawEvent returns one when parsing succeeded and null when it failed.
 */
package de.seldelia.event.util;

public class RawEventResponse {
}
