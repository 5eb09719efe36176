/*
 * Opening cards into the three tool slots, the tool screen, the main screen's tab strip and
 * TabStore's rules.
 */
package com.wj5666619.tinyshell

import android.app.ActivityManager
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

/**
 * Runs under Robolectric, so activity starts, toasts, processes and the main looper are shadows;
 * nothing runs until idle() or the shared helpers drain the looper.
 */
@RunWith(RobolectricTestRunner::class)
class OpenToolTest {
    /**
     * Registers fake running processes named after tool slots, with pid 4000 plus the slot number;
     * processes(0, 1, 2) gives pids 4000, 4001 and 4002, which the eviction checks then look up
     * with ShadowProcess.wasKilled.
     */
    private fun processes(vararg slots: Int) = shadowOf(app().getSystemService(ActivityManager::class.java)).setProcesses(
        slots.map { ActivityManager.RunningAppProcessInfo("com.example.tinyshell:tool$it", 4000 + it, null) }
    )

    /**
     * Taps the card's row, drains the main looper so the click's work runs, and returns the next
     * started intent. Robolectric hands out each started intent once, so every call returns the
     * intent of that click only.
     */
    private fun MainActivity.open(name: String): Intent {
        row(name).performClick()
        idle()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun opensCardsIntoSlots_reusesATab_evictsTheLeastRecent() {
        // Beta points at CLOSED, where nothing listens, yet it still gets a tab, since opening a
        // card does not wait for its page.
        writeTools(Triple("a", "Alpha", "tools/a.html"), Triple("b", "Beta", "$CLOSED/b"), Triple("c", "Gamma", "tools/c.html"), Triple("d", "Delta", "tools/d.html"))
        val activity = launch()
        // The first card lands in slot 0, whose screen is ToolActivity; a bundled path is prefixed
        // with the webapp asset folder, and the partition is the card id.
        val first = activity.open("Alpha")
        assertEquals(ToolActivity::class.java.name, first.component!!.className)
        assertEquals("file:///android_asset/webapp/tools/a.html", first.getStringExtra("tool_target"))
        assertEquals("a", first.getStringExtra("tool_partition"))
        // Slots map to screens in order: slot 1 is ToolActivity1 and slot 2 is ToolActivity2.
        assertEquals(ToolActivity1::class.java.name, activity.open("Beta").component!!.className)
        assertEquals(ToolActivity2::class.java.name, activity.open("Gamma").component!!.className)
        // Alpha again: its tab is reused, which makes Beta the least recently used.
        assertEquals(0, activity.open("Alpha").getIntExtra("tool_slot", -1))

        // All three tool processes are marked as running before the fourth card, so the eviction
        // has a process it can kill.
        processes(0, 1, 2)
        // With all three slots taken, Delta replaces the least recently used tab, Beta's in slot
        // 1, and so it opens in ToolActivity1.
        val delta = activity.open("Delta")
        assertEquals(ToolActivity1::class.java.name, delta.component!!.className)
        assertEquals("最多同时打开 3 个工具，已替换最久未用的一个", ShadowToast.getTextOfLatestToast())
        // Pid 4001 belongs to slot 1, the evicted one; Alpha's slot 0 process (4000) is left
        // running.
        assertTrue(ShadowProcess.wasKilled(4001))
        assertFalse(ShadowProcess.wasKilled(4000))
        // The saved tabs come back in slot order here: Alpha in 0, Delta in 1, Gamma in 2.
        assertEquals(listOf("a", "d", "c"), TabStore.load(activity).map { it.id })
    }

    @Test
    fun aCardWithNoUsableAddressGivesAToast() {
        // The share finds the card by its address ignoring case, but "HTTPS://" is no web address.
        writeTools(Triple("u", "Upper", "HTTPS://UPPER.EXAMPLE/x"))
        // Opens the main screen with a shared text, as another app's share would; the app answers
        // with an alert whose positive button opens the matching card.
        launch(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://upper.example/x").setType("text/plain"))
        latestAlert().click(android.content.DialogInterface.BUTTON_POSITIVE)
        assertEquals("这张卡还没有地址", ShadowToast.getTextOfLatestToast())
        // A card that could not be opened leaves no saved tab behind.
        assertTrue(TabStore.load(app()).isEmpty())
    }

    @Test
    fun toolScreenLoadsTheTarget_withItsButtonsErrorPanelAndTabs() {
        // Beta is opened first and takes slot 0, so Alpha goes to slot 1 and its screen is
        // ToolActivity1.
        writeTools(Triple("a", "Alpha", "$CLOSED/page"), Triple("b", "Beta", "tools/b.html"))
        val main = launch()
        val intentB = main.open("Beta")
        val intent = main.open("Alpha")
        val screen = Robolectric.buildActivity(ToolActivity1::class.java, intent).setup().get()
        val web = screen.findViewById<WebView>(R.id.webView)
        val shadow = shadowOf(web)
        // The screen loads the card's address as it is, and the title bar shows the card name.
        assertEquals("$CLOSED/page", shadow.lastLoadedUrl)
        assertEquals("Alpha", screen.findViewById<TextView>(R.id.toolTitle).text)

        // The shadow WebView loads nothing, so the test calls the client's callbacks itself to
        // move the screen through a page start and a failure.
        shadow.webViewClient.onPageStarted(web, "$CLOSED/page", null)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.progress).visibility)
        @Suppress("DEPRECATION")
        shadow.webViewClient.onReceivedError(web, -6, "net::ERR_CONNECTION_REFUSED", "$CLOSED/page")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.errorPanel).visibility)
        assertTrue(screen.findViewById<TextView>(R.id.errorMessage).text.contains("net::ERR_CONNECTION_REFUSED"))
        // Loading about:blank changes lastLoadedUrl, so the check after Retry proves that Retry
        // loaded the card's target again.
        web.loadUrl("about:blank")
        screen.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.errorPanel).visibility)
        assertEquals("$CLOSED/page", shadow.lastLoadedUrl)

        screen.findViewById<View>(R.id.btnReload).performClick()
        assertEquals(1, shadow.reloadInvocations)
        // The external button hands the same address to another app through ACTION_VIEW.
        screen.findViewById<View>(R.id.btnExternal).performClick()
        val browser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("$CLOSED/page", browser.dataString)

        // The reader button runs script that reads innerText. The callback gets a JSON-encoded
        // string, quotes and \n escape included, and the screen decodes it into two lines for the
        // alert.
        screen.findViewById<View>(R.id.btnReader).performClick()
        assertTrue(shadow.lastEvaluatedJavascript.contains("innerText"))
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"第一段\\n第二段\"")
        idle()
        assertEquals("阅读模式", latestAlert().title())
        assertEquals("第一段\n第二段", latestAlert().message())

        // The tab strip, by slot: Beta's label switches to its screen; its × closes it.
        val tabs = screen.findViewById<LinearLayout>(R.id.toolTabs)
        // Each tab gives the strip two views, a label and a ×, in slot order, so Beta (slot 0)
        // comes before Alpha (slot 1).
        assertEquals(listOf("Beta", "×", "Alpha", "×"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text })
        tabs.getChildAt(0).performClick()
        val switched = shadowOf(screen).nextStartedActivity
        assertEquals(intentB.component, switched.component)
        assertEquals("b", switched.getStringExtra("tool_id"))
        // Child 1 is Beta's ×. Closing it drops Beta from TabStore and takes both of its views out
        // of the strip, leaving 2 children.
        tabs.getChildAt(1).performClick()
        assertEquals(listOf("a"), TabStore.load(screen).map { it.id })
        assertEquals(2, tabs.childCount)

        // Back steps through the page history while there is any; with none left it finishes the
        // screen.
        shadow.setCanGoBack(true)
        screen.findViewById<View>(R.id.btnBack).performClick()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(screen.isFinishing)
        shadow.setCanGoBack(false)
        screen.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun closingItsOwnTabLeavesTheToolScreen() {
        writeTools(Triple("a", "Alpha", "tools/a.html"))
        // Alpha is the only tab, in slot 0, so child 1 of the strip is its own ×.
        val screen = Robolectric.buildActivity(ToolActivity::class.java, launch().open("Alpha")).setup().get()
        screen.findViewById<LinearLayout>(R.id.toolTabs).getChildAt(1).performClick()
        assertTrue(screen.isFinishing)
        assertTrue(TabStore.load(screen).isEmpty())
    }

    @Test
    fun mainTabStripOpensAndClosesTabs() {
        writeTools(Triple("a", "Alpha", "tools/a.html"), Triple("b", "Beta", "tools/b.html"))
        val activity = launch()
        // With no open tabs, the main screen hides its whole strip.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.openTabsScroll).visibility)
        activity.open("Alpha")
        activity.open("Beta")
        // The strip is built again on the way back to the main screen, so the two new tabs appear
        // only after this lifecycle pass.
        activity.comeBack()
        val strip = activity.findViewById<LinearLayout>(R.id.openTabs)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.openTabsScroll).visibility)
        // Each strip entry is a LinearLayout that holds the label at index 0 and the close button
        // at index 1.
        assertEquals(listOf("Alpha", "Beta"), (0 until strip.childCount).map { ((strip.getChildAt(it) as LinearLayout).getChildAt(0) as TextView).text })

        (strip.getChildAt(1) as LinearLayout).getChildAt(0).performClick()
        // Tapping Beta's label starts Beta's slot screen again with its id, and opens no new slot.
        val reopened = shadowOf(activity).nextStartedActivity
        assertEquals(ToolActivity1::class.java.name, reopened.component!!.className)
        assertEquals("b", reopened.getStringExtra("tool_id"))

        // Only slot 1's process is marked running, so closing Beta's tab has exactly pid 4001 to
        // kill.
        processes(1)
        (strip.getChildAt(1) as LinearLayout).getChildAt(1).performClick()
        assertTrue(ShadowProcess.wasKilled(4001))
        assertEquals(listOf("a"), TabStore.load(activity).map { it.id })
        assertEquals(1, strip.childCount)
    }

    @Test
    fun tabStoreKeepsOneTabPerSlot_atMostThree_theNewest_andReadsABadFileAsNoTabs() {
        val context = app()
        val file = File(context.filesDir, "open-tabs.json")
        // Builds each entry with OpenTab's own toJson; the last two arguments are the slot and the
        // time that decides which tab is newest.
        fun tab(id: String, slot: Int, at: Long) = OpenTab(id, id, "https://$id", id, slot, at).toJson().toString()
        // Slot 0 holds old0 (10) and new0 (20), so new0 wins. s1 and s2 fill slots 1 and 2, s3 in
        // slot 3 falls outside the three slots, and the bare {"id":"x","slot":1} does not displace
        // s1.
        file.writeText("[${tab("old0", 0, 10)},${tab("new0", 0, 20)},${tab("s1", 1, 5)},${tab("s2", 2, 30)},${tab("s3", 3, 1)},{\"id\":\"x\",\"slot\":1}]")
        assertEquals(listOf("new0", "s1", "s2"), TabStore.load(context).map { it.id })

        // A file that is not JSON reads as no tabs instead of throwing.
        file.writeText("not json")
        assertTrue(TabStore.load(context).isEmpty())
    }

    @Test
    fun tabStoreLetsThreadsOfOneProcessTakeTurns() {
        val failures = java.util.Collections.synchronizedList(mutableListOf<Throwable>())
        // Four threads each do 30 upserts into slot n % 3, so threads 0 and 3 compete for slot 0.
        // Each tab takes its time from nextActive().
        val threads = (0 until 4).map { n ->
            Thread {
                runCatching { repeat(30) { TabStore.upsert(app(), OpenTab("t$n", "T", "https://t$n", "t$n", n % 3, TabStore.nextActive())) } }
                    .onFailure { failures += it }
            }
        }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        // Comparing with an empty list puts any thrown errors into the failure message; the size
        // check then shows that one tab per slot survived.
        assertEquals(emptyList<Throwable>(), failures)
        assertEquals(3, TabStore.load(app()).size)
    }
}
