/*
 * Backdrop kinds, each labelled through L10n.t except UNKNOWN.
 */
package com.galnebex.app

enum class Backdrop(val label: String) {
    TABLE(L10n.t("茶桌/餐桌")),
    SEAT(L10n.t("座位/沙发")),
    INDOOR(L10n.t("室内")),
    OUTDOOR(L10n.t("户外")),
    UNKNOWN("")
}
