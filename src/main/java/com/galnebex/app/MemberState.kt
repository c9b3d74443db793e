/*
 * Holds whether a membership is active, its optional expiry text and plan id.
 */
package com.galnebex.app

data class MemberState(val active: Boolean, val expiresAtText: String?, val planId: String?)
