/*
 * A suggestion's text, paired with the source it came from.
 */
package com.galnebex.app

data class Suggestion(val text: String, val source: String)
