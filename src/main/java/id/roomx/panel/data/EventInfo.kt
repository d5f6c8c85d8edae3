/*
 * Holds one event's name, optional end text, scope and hours flag.
 */
package id.roomx.panel.data

data class EventInfo(val name: String, val endsAt: String?, val scope: String, val opensHours: Boolean)
