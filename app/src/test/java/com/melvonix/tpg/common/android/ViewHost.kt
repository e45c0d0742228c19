package com.melvonix.tpg.common.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A shown activity with the app's theme, holding [layout] as the app's screens hold their layouts. */
fun showLayout(layout: Int): AppCompatActivity =
    Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().apply {
        setContentView(layout)
        shadowOf(Looper.getMainLooper()).idle()
    }

/** The texts a person sees under [root]: the text views shown on screen. */
fun shownTexts(root: View): List<String> {
    shadowOf(Looper.getMainLooper()).idle()
    fun walk(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        else -> (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } } ?: emptyList()
    }
    return walk(root)
}
