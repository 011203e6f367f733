/*
 * Wraps a list of changed strings for an impact request, empty by default.
 */
package com.altatix.dataengineering

public data class ImpactRequest(val changed: List<String> = emptyList())
