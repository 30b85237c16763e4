package com.calleno.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class SurfaceChipContent(private val content: Function2<Composer, Int, Unit>) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // A changed value of 2 in the low bits means inputs are unchanged, so recomposition can be
        // skipped.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // Trace events are emitted only while a trace runs; each start is paired with an
                // end.
                traceEventStart(-700726055, changed, -1, "com.calleno.app.ui.SurfaceChip.<anonymous>.<anonymous>.<anonymous> (MainShell.kt:192)")
            }
            content(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
