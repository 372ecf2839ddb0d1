package io.github.quatetix.keyboard

import android.view.View
import android.view.ViewGroup

/** The view and all its descendants, depth first. */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
