/*
 * Holds one detector, one tracker and at most one dial link for the whole process. dial creates
 * the link on first use and routes its messages into lastDialState and any listener. stopDial
 * stops and forgets the link, so the next dial call builds a new one.
 */
package industries.varo.lanelock

import android.content.Context
import industries.varo.lanelock.core.LaneDetector
import industries.varo.lanelock.core.LaneTracker

/**
 * Process-lifetime session state shared across the Activities (not activity-scoped):
 * the lane detector and tracker, and the dial link with its latest state message.
 */
object Session {
    @Volatile var lastDialState: String = "Dial: starting"
        private set
    @Volatile var dialStateListener: ((String) -> Unit)? = null

    private var dialLink: DialLink? = null

    // Process-lifetime singletons shared across Activities.
    val detector: LaneDetector = LaneDetector()
    val tracker: LaneTracker = LaneTracker()

    /** Returns the shared dial link, creating it on first use. */
    fun dial(ctx: Context): DialLink {
        dialLink?.let { return it }
        // The application context keeps the long-lived link from holding on to an Activity.
        val link = DialLink(ctx.applicationContext) { msg ->
            lastDialState = msg
            dialStateListener?.invoke(msg)
        }
        dialLink = link
        return link
    }

    fun stopDial() {
        dialLink?.stop()
        dialLink = null
    }
}
