/*
 * Four fixed row kinds, CLASS, EXAM, CLUB and EMPTY, carrying no data.
 */
package id.roomx.panel.data

enum class RowKind { CLASS, EXAM, CLUB, EMPTY }
