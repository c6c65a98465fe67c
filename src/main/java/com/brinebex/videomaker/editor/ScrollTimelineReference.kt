/*
 * Stores the activity as receiver with arity one, and each invoke casts it back to EditorActivity
 * and calls scrollTimeline.
 */
package com.brinebex.videomaker.editor

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to EditorActivity.scrollTimeline(Long).
class ScrollTimelineReference(activity: Any?) :
    FunctionReferenceImpl(1, activity, EditorActivity::class.java, "scrollTimeline", "scrollTimeline(J)V", 0),
    (Long) -> Unit {
    override fun invoke(time: Long) {
        (receiver as EditorActivity).scrollTimeline(time)
    }
}
