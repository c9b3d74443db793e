/*
 * Uses the English scene text only when the language is en and that text is non-blank.
 */
package com.galnebex.app

fun Scene.displayLabel(): String = if (com.galnebex.app.L10n.lang == "en" && labelEn.isNotBlank()) labelEn else label
fun Scene.displaySecret(): String = if (com.galnebex.app.L10n.lang == "en" && secretEn.isNotBlank()) secretEn else secret
