/*
 * Lists three sort orders, each carrying its display label text.
 */
package com.ralrelio.app.ui

enum class SortMode(val label: String) { SIGNAL("Sinyal"), NAME("Ad"), CHANNEL("Kanal") }
