package com.galnebex.app

/**
 * Produces a coaching suggestion for the given advisor context.
 */
fun interface VlmAdvisor {
    /**
     * May return null, meaning no suggestion for this context.
     */
    fun advise(ctx: AdvisorContext): Suggestion?
}
