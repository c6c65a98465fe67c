/*
 * Function object returning a new ReorderFragment on each invocation.
 */
package com.brinebex.videomaker.editor

import com.brinebex.videomaker.reorder.ReorderFragment

object ReorderFragmentFactory : () -> ReorderFragment {
    override fun invoke(): ReorderFragment = ReorderFragment()
}
