/*
 * The tool screen. It loads one card's target, a web address or a page bundled under
 * assets/webapp/, in a WebView, with back, reload, open-in-browser and reader buttons, an error
 * panel with retry, and a strip of the open tabs. ToolActivity serves slot 0; ToolActivity1 and
 * ToolActivity2 override getSlot() for slots 1 and 2. Each slot runs in its own process, so the
 * card's partition can be that process's WebView data-directory suffix and every card keeps its
 * own web storage; MainActivity stops a slot's process before another card takes the slot.
 */
package com.wj5666619.tinyshell

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONTokener

open class ToolActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var progress: View
    private lateinit var errorPanel: View
    private lateinit var errorMessage: TextView
    private lateinit var toolTabs: LinearLayout
    private lateinit var toolTabsScroll: HorizontalScrollView
    private var toolId = ""
    private var target = ""

    open fun getSlot(): Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The suffix can only be set before this process creates its first WebView, so a screen
        // recreated in a running process keeps the partition it started with.
        runCatching { WebView.setDataDirectorySuffix(intent.getStringExtra("tool_partition").orEmpty().ifBlank { "slot${getSlot()}" }) }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tool)
        webView = findViewById(R.id.webView)
        progress = findViewById(R.id.progress)
        errorPanel = findViewById(R.id.errorPanel)
        errorMessage = findViewById(R.id.errorMessage)
        toolTabs = findViewById(R.id.toolTabs)
        toolTabsScroll = findViewById(R.id.toolTabsScroll)
        findViewById<View>(R.id.btnBack).setOnClickListener(ToolActivityClickListener(this, 0))
        findViewById<View>(R.id.btnReload).setOnClickListener(ToolActivityClickListener(this, 1))
        findViewById<View>(R.id.btnExternal).setOnClickListener(ToolActivityClickListener(this, 2))
        findViewById<View>(R.id.btnReader).setOnClickListener(ToolActivityClickListener(this, 3))
        findViewById<View>(R.id.btnRetry).setOnClickListener(ToolActivityClickListener(this, 4))

        toolId = intent.getStringExtra("tool_id").orEmpty()
        target = intent.getStringExtra("tool_target").orEmpty()
        findViewById<TextView>(R.id.toolTitle).text = intent.getStringExtra("tool_name").orEmpty()
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progress.visibility = View.GONE
            }

            // Called for main-frame errors only.
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                progress.visibility = View.GONE
                errorMessage.text = "页面加载失败\n${description.orEmpty()}"
                errorPanel.visibility = View.VISIBLE
            }
        }
        webView.loadUrl(target)
    }

    override fun onResume() {
        super.onResume()
        renderTabs()
    }

    /**
     * Rebuilt from TabStore, so tabs opened or closed on the main screen show here too. The
     * current tab's label is bold.
     */
    private fun renderTabs() {
        val tabs = TabStore.load(this)
        toolTabs.removeAllViews()
        toolTabsScroll.visibility = if (tabs.isEmpty()) View.GONE else View.VISIBLE
        val padding = (8 * resources.displayMetrics.density).toInt()
        tabs.forEach { tab ->
            toolTabs.addView(TextView(this).apply {
                text = tab.name
                setTextColor(getColor(if (tab.id == toolId) R.color.ts_accent else R.color.ts_text))
                if (tab.id == toolId) setTypeface(typeface, Typeface.BOLD)
                setPadding(padding, padding, padding / 2, padding)
                setOnClickListener(ToolTabClickListener(tab, this@ToolActivity))
            })
            toolTabs.addView(TextView(this).apply {
                text = "×"
                setTextColor(getColor(R.color.ts_muted))
                setPadding(padding / 2, padding, padding, padding)
                setOnClickListener(ToolTabClickListener(this@ToolActivity, tab))
            })
        }
    }

    companion object {
        private const val READER_SCRIPT = "(function(){return document.body ? document.body.innerText : '';})()"

        fun activityClass(slot: Int): Class<out ToolActivity> = when (slot) {
            1 -> ToolActivity1::class.java
            2 -> ToolActivity2::class.java
            else -> ToolActivity::class.java
        }

        fun open(context: Context, tab: OpenTab) {
            // Each slot maps to its own activity class. The extras tell that activity which tool,
            // target and partition to load.
            context.startActivity(Intent(context, activityClass(tab.slot)).apply {
                putExtra("tool_id", tab.id)
                putExtra("tool_name", tab.name)
                putExtra("tool_target", tab.target)
                putExtra("tool_partition", tab.partition)
                putExtra("tool_slot", tab.slot)
            })
            // Refreshes the tab's recency on every open, including reopening an existing tab, so it
            // moves away from eviction.
            TabStore.touch(context, tab.id, TabStore.nextActive())
        }

        /** Goes back in the page history, or leaves the screen when there is none. */
        @JvmStatic
        fun onBackClick(activity: ToolActivity, view: View) {
            if (activity.webView.canGoBack()) activity.webView.goBack() else activity.finish()
        }

        @JvmStatic
        fun onReloadClick(activity: ToolActivity, view: View) = activity.webView.reload()

        @JvmStatic
        fun onExternalClick(activity: ToolActivity, view: View) {
            val address = activity.webView.url ?: activity.target
            // A bundled page has no address that a browser could open.
            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(address))) }
                .onFailure { Toast.makeText(activity, "没有可以打开这个地址的浏览器", Toast.LENGTH_SHORT).show() }
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun onReaderClick(activity: ToolActivity, view: View) =
            activity.webView.evaluateJavascript(READER_SCRIPT, ToolValueCallback(activity, 0) as ValueCallback<String>)

        @JvmStatic
        fun onRetryClick(activity: ToolActivity, view: View) {
            activity.errorPanel.visibility = View.GONE
            activity.webView.loadUrl(activity.target)
        }

        /** The WebView hands the script's string result over JSON-encoded. */
        @JvmStatic
        fun onReaderResult(activity: ToolActivity, value: String?) {
            val text = runCatching { JSONTokener(value).nextValue() as? String }.getOrNull().orEmpty().trim()
            AlertDialog.Builder(activity)
                .setTitle("阅读模式")
                .setMessage(text.ifBlank { "这个页面没有可读的文字" })
                .setPositiveButton("关闭", null)
                .show()
        }

        @JvmStatic
        fun onScriptResult(activity: ToolActivity, value: String?) {
            Log.i("TinyShell", "script result in slot ${activity.getSlot()}: $value")
        }

        @JvmStatic
        fun onTabClick(tab: OpenTab, activity: ToolActivity, view: View) {
            if (tab.id != activity.toolId) open(activity, tab)
        }

        /**
         * Closing this screen's own tab leaves the screen before its process is stopped.
         */
        @JvmStatic
        fun onTabCloseClick(tab: OpenTab, activity: ToolActivity, view: View) {
            TabStore.remove(activity, tab.id)
            if (tab.id == activity.toolId) activity.finish() else activity.renderTabs()
            ToolProcess.stopSlot(activity, tab.slot)
        }
    }
}
