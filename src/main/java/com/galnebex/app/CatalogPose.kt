/*
 * Immutable record for one catalog pose: title and tip with English variants that default to
 * empty, plus optional references and flags.
 */
package com.galnebex.app

data class CatalogPose(
    val title: String,
    val tip: String,
    val titleEn: String = "",
    val tipEn: String = "",
    val tipAlt: String?,
    val tipAltBackdrop: List<String>,
    val scenes: List<String>,
    val reqPosture: String?,
    val sil: String,
    val skeleton: String?,
    val image: String?,
    val human: Boolean
)
