/*
 * Categories of schedule entries; only EXAM gets a separate RoomStatus.
 */
package id.roomx.panel.domain

enum class Kind { CLASS, EXAM, BOOKING, EVENT }
