/*
 * Sets the watermark hint text from the export type, the feature policy and membership.
 */
package com.galnebex.app.scan

import com.galnebex.app.L10n
import com.galnebex.app.works.WorksApi

/** 水印提示 */
internal fun ScanExportActivity.showWatermarkHint(isImage: Boolean, fp: WorksApi.FeaturePolicy, newWm: Boolean) {
    when {
        isImage        -> tvWatermark.text = L10n.t("图片导出本来就无水印，可放心分享")
        fp.watermarkExportFree -> tvWatermark.text = L10n.t("✓ 文档导出已免水印（当前为全员免费策略）")
        // Members match no branch and keep the previous text; for non-members, newWm selects the
        // used-up-quota message.
        !ScanExport.isMember() -> tvWatermark.text = if (newWm)
            L10n.t("本次导出带水印（今日免水印额度已用完）· 会员可永久免水印 → 点此开通")
        else
            L10n.t("✓ 本次使用今日免费免水印额度 · 会员可永久免水印 → 点此开通")
    }
}
