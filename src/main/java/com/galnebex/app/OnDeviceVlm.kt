/*
 * Wraps the rule-based advisor as a VlmAdvisor: init only marks it ready, and each advise call
 * delegates to RuleVlmAdvisor, records the elapsed time in lastLatencyMs and tags the result as
 * "rule".
 */
package com.galnebex.app

import android.content.Context

/**
 * 现场取景分析：轻量实时规则引擎（默认）。
 *
 * 实时建议交给 RuleVlmAdvisor 的可解释规则，并记录本次耗时。
 */
object OnDeviceVlm : VlmAdvisor {

    @Volatile var backendName = "rule"
    @Volatile var lastLatencyMs = 0L
    @Volatile private var ready = false
    val isReady: Boolean get() = ready

    @Synchronized
    fun init(context: Context) {
        ready = true
        backendName = "rule"
    }

    /** 状态文案：「实时规则 · 本地」 */
    fun status(): String = L10n.t("实时规则 · 本地")

    override fun advise(ctx: AdvisorContext): Suggestion {
        val t0 = System.nanoTime()
        val s = RuleVlmAdvisor.advise(ctx)
        // Integer division truncates to whole milliseconds, so a call shorter than 1 ms records 0.
        lastLatencyMs = (System.nanoTime() - t0) / 1_000_000
        backendName = "rule"
        return Suggestion(s.text, "rule")
    }
}
