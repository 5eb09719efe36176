/*
 * The main screen's card jobs: the list, adding, editing and deleting a card,
 * and the command palette.
 */
package com.wj5666619.tinyshell

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun listsBundledCardsOnFirstRun_thenTheFilesCards_andTheEmptyText() {
        val first = launch()
        assertEquals(listOf("便签"), first.names())
        assertEquals("内置页面 · tools/notes.html", first.rows()[0].findViewById<TextView>(R.id.subtitle).text)
        assertEquals("本机工具库 · v1.0.0", first.findViewById<TextView>(R.id.syncStatus).text)
        assertEquals("notes", savedTools().single().getString("id"))

        writeTools(Triple("a", "Alpha", "$CLOSED/a"), Triple("b", "Beta", "tools/notes.html"), Triple("c", "", ""))
        val second = launch()
        // A card with no address is not shown.
        assertEquals(listOf("Alpha", "Beta"), second.names())
        assertEquals(View.GONE, second.findViewById<View>(R.id.emptyView).visibility)

        writeTools()
        val third = launch()
        assertEquals(emptyList<String>(), third.names())
        assertEquals(View.VISIBLE, third.findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun recreatingTheMainScreenEndsTheOldScreensBackgroundThread() {
        val old = launch()
        val executor = MainActivity::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(old) as ExecutorService
        old.recreate()
        idle()
        assertFalse(old.isFinishing)
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
    }

    @Test
    fun addsACard_afterEachCheckKeepsTheEditorOpen() {
        writeTools(Triple("a", "Alpha", "tools/a.html"))
        val activity = launch()
        activity.findViewById<View>(R.id.btnAdd).performClick()
        idle()
        val editor = latestAlert()
        fun field(id: Int) = editor.findViewById<TextInputEditText>(id)!!
        assertEquals("#4F9BFF", field(R.id.toolColor).text.toString())
        val error = editor.findViewById<TextView>(R.id.toolError)!!
        fun save(name: String, description: String, address: String, color: String): String {
            field(R.id.toolName).setText(name); field(R.id.toolDescription).setText(description)
            field(R.id.toolAddress).setText(address); field(R.id.toolColor).setText(color)
            editor.click(DialogInterface.BUTTON_POSITIVE)
            return error.text.toString()
        }
        assertEquals("名称不能为空", save("  ", "", "https://x.example", ""))
        assertEquals("名称最多 40 个字", save("n".repeat(41), "", "https://x.example", ""))
        assertEquals("说明最多 160 个字", save("Name", "d".repeat(161), "https://x.example", ""))
        assertEquals("地址必须是 http(s):// 或 tools/… 的本地页面", save("Name", "", "ftp://x.example", ""))
        assertEquals("颜色格式应为 #RRGGBB", save("Name", "", "https://x.example", "#12345"))
        assertTrue(editor.isShowing)

        save("Docs", "说明文字", "$CLOSED/docs", "#ab12cd")
        assertFalse(editor.isShowing)
        assertEquals(listOf("Alpha", "Docs"), activity.names())
        val saved = savedTools().first { it.getString("name") == "Docs" }
        assertEquals("$CLOSED/docs", saved.getString("url"))
        assertEquals("#AB12CD", saved.getString("color"))
        assertEquals("说明文字", saved.getString("description"))
    }

    @Test
    fun editsACardFromItsLongPressMenu() {
        writeTools(Triple("a", "Alpha", "tools/a.html"))
        val activity = launch()
        activity.row("Alpha").performLongClick()
        idle()
        latestAlert().pick(0)
        val editor = latestAlert()
        val name = editor.findViewById<TextInputEditText>(R.id.toolName)!!
        assertEquals("Alpha", name.text.toString())
        assertEquals("tools/a.html", editor.findViewById<TextInputEditText>(R.id.toolAddress)!!.text.toString())
        name.setText("Alpha 2")
        editor.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Alpha 2"), activity.names())
        val saved = savedTools().single()
        assertEquals("a", saved.getString("id"))
        assertEquals("Alpha 2", saved.getString("name"))
        assertEquals("tools/a.html", saved.getString("path"))
    }

    @Test
    fun deletesACardAfterConfirming_keepingATombstone() {
        writeTools(Triple("a", "Alpha", "tools/a.html"), Triple("b", "Beta", "tools/b.html"))
        val activity = launch()
        activity.row("Beta").performLongClick()
        idle()
        latestAlert().pick(1)
        val confirm = latestAlert()
        assertEquals("删除「Beta」？", confirm.title())
        confirm.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Alpha"), activity.names())
        val tombstone = savedTools().first { it.getString("id") == "b" }
        assertTrue(tombstone.getBoolean("deleted"))
    }

    @Test
    fun paletteFiltersCommandsAndCards_runsOne_andSaysWhenNothingMatches() {
        writeTools(Triple("a", "Alpha", "$CLOSED/alpha"), Triple("b", "Beta", "tools/beta.html"))
        val activity = launch()
        val (input, list) = openPalette(activity)
        fun titles() = (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            ((if (row is LinearLayout) row.getChildAt(0) else row) as TextView).text.toString()
        }
        assertEquals(listOf("扫码添加", "添加工具", "检查更新", "配置同步", "刷新工具状态", "工具", "Alpha", "Beta"), titles())
        input.setText("BETA")
        assertEquals(listOf("Beta"), titles())
        input.setText(":9/alpha")
        assertEquals(listOf("Alpha"), titles())
        input.setText("同步")
        assertEquals(listOf("配置同步"), titles())
        input.setText("zzz")
        assertEquals(listOf("没有匹配项"), titles())

        input.setText("Beta")
        list.getChildAt(0).performClick()
        idle()
        assertEquals(ToolActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val (again, commands) = openPalette(activity)
        again.setText("添加工具")
        commands.getChildAt(0).performClick()
        idle()
        assertEquals("添加工具", latestAlert().title())
    }

    private fun openPalette(activity: MainActivity): Pair<EditText, LinearLayout> {
        activity.findViewById<View>(R.id.btnSearch).performClick()
        idle()
        val root = latestAlert().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as LinearLayout
        return root.getChildAt(0) as EditText to ((root.getChildAt(1) as ScrollView).getChildAt(0) as LinearLayout)
    }
}
