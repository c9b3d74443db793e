package com.galnebex.app

/**
 * One coaching item split into badge, problem, reason and action.
 */
data class Finding(
    val tag: String,      // short status badge
    val problem: String,  // what is wrong
    val lesson: String,   // why it matters
    val action: String    // concrete thing to do
)
