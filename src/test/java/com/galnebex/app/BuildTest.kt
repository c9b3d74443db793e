/*
 * Builds the settings screen and checks every TextView text for its language and font options,
 * with the system-language row ticked when nothing is saved. The second test walks every field of
 * every nested R class by reflection and checks that the id resolves to a resource of that name
 * and type.
 */
package com.galnebex.app

import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    /**
     * Collects texts depth-first; a group adds only its children's texts.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun settingsShowsItsLanguageAndFontRows() {
        val act = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val shown = texts(act.window.decorView)
        for (label in listOf("设置", "简体中文", "繁體中文", "English", "标准", "特大")) {
            assertTrue("$label in $shown", shown.any { it.contains(label) })
        }
        // Nothing saved yet: the system language is the ticked one.
        assertTrue(shown.any { it.startsWith("●") && it.contains("跟随系统") })
    }

    @Test
    fun everyIdOfRJavaNamesItsOwnResource() {
        val res = RuntimeEnvironment.getApplication().resources
        var n = 0
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            val id = f.getInt(null)
            // Style fields write _ where the resource entry name has a dot, so a field A_B names
            // the entry A.B.
            val expected = if (type.simpleName == "style") f.name.replace('_', '.') else f.name
            assertEquals("R.${type.simpleName}.${f.name}", expected, res.getResourceEntryName(id))
            assertEquals(type.simpleName, res.getResourceTypeName(id))
            n++
        }
        // Guards against a nearly empty R: more than 400 ids must have been checked.
        assertTrue(n > 400)
    }
}
