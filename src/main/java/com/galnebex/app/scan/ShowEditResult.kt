/*
 * Shows a failure message when no cells came back; otherwise hands them to the cell editor.
 */
package com.galnebex.app.scan

import com.galnebex.app.L10n

/** 表格结果上屏 */
internal suspend fun ScanExportActivity.showEditResult(cells: List<List<String>>?) {
    if (cells == null) { tvResult.text = L10n.t("❌ 识别失败"); return }
    showCellEditor(cells)
}
