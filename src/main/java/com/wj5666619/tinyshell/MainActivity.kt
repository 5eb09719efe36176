/*
 * Shows the tool cards kept by ToolRepository and opens each card into one of three slot-bound
 * tool activities. It also handles WebDAV sync, QR and share imports, status checks and app
 * updates. Every change to the shared tools list goes through a repo call and is followed by
 * render(), which also draws the per-id statuses map and the open-tab strip. Sync, the update
 * check and the update download run one after another on a single background thread. Their results
 * come back through runOnUiThread, which clears the busy flags. Open tabs are kept in TabStore,
 * and each tab owns a slot whose ToolProcess is stopped whenever the tab is closed or replaced.
 */
package com.wj5666619.tinyshell

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

import java.io.File
import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Holds the in-memory tool list and status map, and keeps busy flags so a second sync, status
 * check or update job cannot start while one is running.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var syncManager: SyncManager
    private lateinit var adapter: ToolAdapter
    private lateinit var repo: ToolRepository
    private lateinit var toolList: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var syncStatus: TextView
    private lateinit var openTabsScroll: HorizontalScrollView
    private lateinit var openTabs: LinearLayout
    private lateinit var btnAdd: View
    private lateinit var btnSync: View
    private lateinit var btnScan: View
    private lateinit var btnUpdate: TextView
    /**
     * With only one thread, a download queued after a running sync waits for the sync to finish.
     * A recreated activity lets its queued jobs finish before the thread ends; one that is really
     * finishing stops them at once.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The repo add, update and delete calls take this list. It can also hold entries marked
     * deleted, which is why the URL lookups filter on !deleted and render shows only
     * repo.active(tools).
     */
    private val tools = mutableListOf<Tool>()
    /**
     * Keyed by tool id. refreshStatuses removes the entries of the tools it is about to check, so
     * those rows show no status until each result arrives.
     */
    private val statuses = mutableMapOf<String, ToolStatus>()
    private val statusHandler = Handler(Looper.getMainLooper())
    /**
     * Set for the whole status round. It is cleared only after every checked tool has reported
     * back.
     */
    private var statusBusy = false
    /**
     * While this is true, onResume leaves the list alone and only redraws the tabs. startSync
     * reloads the list when the sync ends.
     */
    private var syncRunning = false
    /**
     * Shared by the update check and the download, so only one of them runs at a time. Any call
     * made while it is set returns at once.
     */
    private var updateBusy = false
    private val updateManager by lazy { UpdateManager(this) }
    /**
     * Stores, under the key "prompted", the last version a silent check has already shown to the
     * user.
     */
    private val updatePrefs by lazy { getSharedPreferences("update", MODE_PRIVATE) }
    /**
     * Zero means no status round has finished yet, so the time throttle does not apply.
     */
    private var lastStatusAt = 0L
    /**
     * Registered while the activity is being constructed, before it starts. A cancelled scan gives
     * null contents and a blank scan is filtered out, so neither reaches the import.
     */
    @Suppress("UNCHECKED_CAST")
    private val scanLauncher = registerForActivityResult(
        ScanContract(), MainActivityResultHandler(this) as ActivityResultCallback<ScanIntentResult>,
    )
    /**
     * The title and subtitle are used both for display and for the palette's text filter. The
     * action runs when the row is tapped.
     */
    data class PaletteRow(val title: String, val subtitle: String, val action: () -> Unit)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        repo = ToolRepository(this)
        syncManager = SyncManager(this, repo)
        toolList = lazyToolList(null, this)
        emptyView = lazyEmptyView(null, this)
        syncStatus = findViewById(R.id.syncStatus)
        openTabsScroll = lazyOpenTabsScroll(null, this)
        openTabs = lazyOpenTabs(null, this)
        btnAdd = findViewById(R.id.btnAdd)
        btnSync = findViewById(R.id.btnSync)
        btnScan = findViewById(R.id.btnScan)
        btnUpdate = findViewById(R.id.btnUpdate)
        adapter = createToolAdapter(this)
        toolList.layoutManager = LinearLayoutManager(this)
        toolList.adapter = adapter
        btnAdd.setOnClickListener(MainActivityClickListener(this, 0))
        btnScan.setOnClickListener(MainActivityClickListener(this, 1))
        btnSync.setOnClickListener(MainActivityClickListener(this, 2))
        btnUpdate.setOnClickListener(MainActivityClickListener(this, 3))
        findViewById<View>(R.id.btnSearch).setOnClickListener(MainActivityClickListener(this, 5))
        findViewById<View>(R.id.btnStatus).setOnClickListener(MainActivityClickListener(this, 4))
        /**
         * The list must be loaded before the first status check, because refreshStatuses reads
         * tools.
         */
        reload()
        refreshStatuses()
        /**
         * The ticker reposts itself after each run. onDestroy removes it with every other callback
         * on this handler.
         */
        statusHandler.postDelayed(statusTicker, STATUS_INTERVAL_MS)
        handleIncomingIntent(intent)
        /**
         * Runs only on a fresh creation, so recreating the activity after a configuration change
         * does not start another silent update check.
         */
        if (savedInstanceState == null) checkForUpdates(false)
    }

    override fun onDestroy() {
        // 先停掉状态轮询
        statusHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
        // 配置变更重建时只让已排队的任务做完再收掉线程；真正退出才立即停掉后台线程和所有工具进程
        if (isFinishing) {
            executor.shutdownNow()
            ToolProcess.stopAll(this)
        } else executor.shutdown()
    }

    /**
     * Passes userTriggered = true, so the five-minute throttle in refreshStatuses is skipped. A
     * tick that arrives while a round is still busy does nothing and simply schedules the next
     * tick.
     */
    private val statusTicker = object : Runnable {
        override fun run() {
            refreshStatuses(userTriggered = true)
            statusHandler.postDelayed(this, STATUS_INTERVAL_MS)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later calls to getIntent return this newest one.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Normally repo is set by the time onResume runs. The check keeps onResume from touching
        // repo if it is not.
        if (::repo.isInitialized) {
            if (!syncRunning) { reload(); refreshStatuses() } else renderOpenTabs()
        }
    }

    private fun reload() {
        tools.clear()
        tools += repo.load()
        render()
    }

    private fun render() {
        // Only active tools are shown. Deleted tombstones stay in tools so sync can still see
        // them.
        val active = repo.active(tools)
        adapter.submit(active, statuses)
        emptyView.visibility = if (active.isEmpty()) View.VISIBLE else View.GONE
        syncStatus.text = statusText()
        renderOpenTabs()
    }

    /**
     * Reuses an existing tab when its target and partition match. Otherwise it frees or picks a
     * slot from 0 to 2, evicting the least recently active tab when all three are taken, and then
     * records and launches the new tab.
     */
    private fun openTool(tool: Tool) {
        if (tool.target.isBlank()) {
            Toast.makeText(this, "这张卡还没有地址", Toast.LENGTH_SHORT).show()
            return
        }
        // A blank partition falls back to the tool id, so by default each tool gets its own
        // partition.
        val partition = tool.partition.ifBlank { tool.id }
        val tabs = TabStore.load(this).toMutableList()
        val current = tabs.firstOrNull { isTabOfTool(tool, it) }
        if (current != null) {
            // If the tab has the same id but its target or partition has changed since it was
            // opened, the old tab is dropped and its process stopped, and the tool then reopens
            // like a new one.
            if (current.target == tool.target && current.partition == partition) {
                openOpenTab(current)
                return
            }
            TabStore.remove(this, tool.id)
            ToolProcess.stopSlot(this, current.slot)
            // The old tab is also removed from this local copy, so its slot counts as free in the
            // slot search below.
            tabs.removeAll { isTabOfTool(tool, it) }
        }

        // Takes the first slot no tab uses. For example, tabs in slots 0 and 2 give {0, 2}, so
        // slot 1 is chosen. With all three slots taken the result is null.
        val slot = tabs.map { it.slot }.toSet().let { used -> (0..2).firstOrNull { it !in used } }
        val effectiveSlot = if (slot != null) {
            // A process can still be running in a slot that no stored tab uses, so it is stopped
            // before the new tool takes the slot.
            if (ToolProcess.isRunning(this, slot)) ToolProcess.stopSlot(this, slot)
            slot
        } else {
            // Evicts the tab with the smallest lastActive value and reuses its slot for the new
            // tool.
            val replacement = tabs.minByOrNull { it.lastActive } ?: return
            TabStore.remove(this, replacement.id)
            ToolProcess.stopSlot(this, replacement.slot)
            Toast.makeText(this, "最多同时打开 3 个工具，已替换最久未用的一个", Toast.LENGTH_SHORT).show()
            replacement.slot
        }
        // The nextActive stamp is the recency value that a later eviction compares.
        val open = OpenTab(tool.id, tool.name, tool.target, partition, effectiveSlot, TabStore.nextActive())
        TabStore.upsert(this, open)
        openOpenTab(open)
    }

    private fun openOpenTab(tab: OpenTab) = ToolActivity.open(this, tab)

    private fun renderOpenTabs() {
        val tabs = TabStore.load(this)
        // The strip is rebuilt from TabStore on every call, so it always matches what is stored.
        openTabs.removeAllViews()
        openTabsScroll.visibility = if (tabs.isEmpty()) View.GONE else View.VISIBLE
        tabs.forEach { tab ->
            val row = LinearLayout(this)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(dp(12), 0, dp(6), 0)
            row.background = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(Color.parseColor("#16202A")) }
            val label = TextView(this).apply {
                text = tab.name
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                maxWidth = dp(150)
                textSize = 12f
                setTextColor(Color.parseColor("#C9D4DF"))
                setPadding(dp(4), dp(8), dp(6), dp(8))
                setOnClickListener(TabClickListener(this@MainActivity, 0, tab))
            }
            val close = TextView(this).apply {
                text = "×"
                textSize = 15f
                gravity = Gravity.CENTER
                setTextColor(Color.parseColor("#8B98A5"))
                setPadding(dp(4), dp(4), dp(4), dp(4))
                setOnClickListener(TabClickListener(this@MainActivity, 1, tab))
            }
            row.addView(label)
            row.addView(close, LinearLayout.LayoutParams(dp(26), dp(30)))
            openTabs.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)).also { it.marginEnd = dp(6) })
        }
    }

    /**
     * Removes the stored tab, stops its slot's process, and redraws the strip.
     */
    private fun closeOpenTab(tab: OpenTab) {
        TabStore.remove(this, tab.id)
        ToolProcess.stopSlot(this, tab.slot)
        renderOpenTabs()
    }

    private fun showEditor(tool: Tool?) {
        // A null tool means the editor is adding a card. Otherwise the saved copy replaces the
        // existing one through repo.update.
        ToolEditorDialog(this, tool) { saved ->
            if (tool == null) repo.add(tools, saved) else repo.update(tools, saved)
            render()
        }.show()
    }

    fun showToolActions(tool: Tool) {
        AlertDialog.Builder(this)
            .setTitle(tool.name)
            .setItems(arrayOf<CharSequence>("编辑", "删除"), MainDialogClickListener(this, tool, 0))
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Checks only the active tools that are online. Every callback stores its result and counts
     * down, and the round ends when the count reaches zero.
     */
    private fun refreshStatuses(userTriggered: Boolean = false) {
        if (statusBusy) return
        // 自动轮询限速 5 分钟一次；用户主动刷新不受限
        if (!userTriggered && lastStatusAt > 0 && System.currentTimeMillis() - lastStatusAt < STATUS_INTERVAL_MS) return
        val active = repo.active(tools).filter { it.isOnline }
        // With no online tools, the method returns before setting statusBusy or lastStatusAt.
        if (active.isEmpty()) return
        statusBusy = true
        // The callbacks share this count. For example, with three online tools the third callback
        // brings it to zero, which clears statusBusy and stamps lastStatusAt.
        var remaining = active.size
        active.forEach { statuses.remove(it.id) }
        render()
        ToolStatusChecker.check(active) { id, status ->
            if (isFinishing) return@check
            statuses[id] = status
            remaining -= 1
            // If a tool never reports, statusBusy stays set and every later refresh returns early.
            if (remaining <= 0) { statusBusy = false; lastStatusAt = System.currentTimeMillis() }
            render()
        }
    }

    /**
     * Builds a dialog with a search box above a scrollable list. The list holds the fixed commands
     * followed by matching tools, and is rebuilt on each keystroke.
     */
    private fun showCommandPalette() {
        // The tool snapshot is taken when the palette opens. Cards added while it is showing will
        // not appear in it.
        val localTools = repo.active(tools)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(4), dp(14), dp(4)) }
        val input = EditText(this).apply {
            hint = "搜索工具或执行命令"
            setSingleLine(true)
            textSize = 15f
            setTextColor(getColor(R.color.ts_text))
            setHintTextColor(getColor(R.color.ts_muted))
        }
        root.addView(input, LinearLayout.LayoutParams.MATCH_PARENT, dp(52))
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { isFillViewport = true; addView(list) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(420)))
        val dialog = AlertDialog.Builder(this).setTitle("命令面板").setView(root).setNegativeButton("关闭", null).create()

        val rows = listOf(
            PaletteRow("扫码添加", "扫描电脑上生成的工具二维码") {
                dialog.dismiss()
                startScanner()
            },
            PaletteRow("添加工具", "新建一张在线或本地工具卡片") { dialog.dismiss(); showEditor(null) },
            PaletteRow("检查更新", "检查并安装小壳新版本") {
                dialog.dismiss()
                checkForUpdates(userTriggered = true)
            },
            PaletteRow("配置同步", "用 WebDAV 同步工具卡片") { dialog.dismiss(); btnSync.performClick() },
            PaletteRow("刷新工具状态", "重新检查全部在线工具") { dialog.dismiss(); refreshStatuses(userTriggered = true) },
        )
        input.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Every text change clears the list and rebuilds it from the current query.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = rebuild(list, rows, localTools, this@MainActivity, dialog, s?.toString().orEmpty())
            override fun afterTextChanged(s: android.text.Editable?) {}
        })
        // The first build happens when the dialog is shown, and then the keyboard is forced open
        // on the search box.
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(GradientDrawable().apply { setColor(Color.parseColor("#0C0F13")); cornerRadius = dp(18).toFloat() })
            rebuild(list, rows, localTools, this@MainActivity, dialog, "")
            input.requestFocus()
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        dialog.show()
    }

    private fun rebuild(
        list: LinearLayout,
        rows: List<PaletteRow>,
        localTools: List<Tool>,
        activity: MainActivity,
        dialog: AlertDialog,
        query: String,
    ) {
        // The query is trimmed and lowercased in the root locale. A blank query shows every
        // command and every tool.
        val normalized = query.trim().lowercase(Locale.ROOT)
        list.removeAllViews()
        val visibleRows = rows.filter {
            normalized.isBlank() ||
                it.title.lowercase(Locale.ROOT).contains(normalized) ||
                it.subtitle.lowercase(Locale.ROOT).contains(normalized)
        }
        // A tool matches on its name, description or URL, each lowercased the same way as the
        // query.
        val visibleTools = localTools.filter {
            normalized.isBlank() ||
                it.name.lowercase(Locale.ROOT).contains(normalized) ||
                it.description.lowercase(Locale.ROOT).contains(normalized) ||
                it.url.lowercase(Locale.ROOT).contains(normalized)
        }

        visibleRows.forEach { list.addView(rowView(activity, it)) }
        // The small header is added only when commands and tools are both shown, to separate the
        // two groups.
        if (visibleRows.isNotEmpty() && visibleTools.isNotEmpty()) {
            list.addView(TextView(activity).apply {
                text = "工具"
                setTextColor(activity.getColor(R.color.ts_muted))
                textSize = 10f
                setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(4))
            })
        }
        visibleTools.forEach { tool ->
            list.addView(rowView(activity, PaletteRow(tool.name, if (tool.isOnline) tool.url else tool.subtitle) {
                dialog.dismiss()
                activity.openTool(tool)
            }))
        }
        // The empty notice appears only when neither group has a match.
        if (visibleRows.isEmpty() && visibleTools.isEmpty()) {
            list.addView(TextView(activity).apply {
                text = "没有匹配项"
                gravity = Gravity.CENTER
                setTextColor(activity.getColor(R.color.ts_muted))
                textSize = 12f
                setPadding(0, activity.dp(28), 0, activity.dp(28))
            })
        }
    }

    /**
     * Each row is a bold title above a smaller subtitle, and the whole row runs the row's action
     * when tapped.
     */
    private fun rowView(activity: MainActivity, row: PaletteRow): View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10))
        setBackgroundColor(Color.TRANSPARENT)
        isClickable = true
        addView(TextView(activity).apply {
            text = row.title
            setTextColor(activity.getColor(R.color.ts_text))
            textSize = 14f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        addView(TextView(activity).apply {
            text = row.subtitle
            setTextColor(activity.getColor(R.color.ts_muted))
            textSize = 11f
            setPadding(0, activity.dp(2), 0, 0)
        })
        setOnClickListener(PaletteClickListener(0, row))
    }

    /**
     * Deletion runs only after the user confirms. repo.delete then updates the shared list, and
     * render() hides the card.
     */
    private fun confirmDelete(tool: Tool) {
        AlertDialog.Builder(this)
            .setTitle("删除「${tool.name}」？")
            .setMessage("会写入删除墓碑，其他设备下次同步时也会删除这张卡。")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除", MainDialogClickListener(this, tool, 1))
            .show()
    }

    /**
     * Disables the add and sync buttons and sets syncRunning until the result comes back, so a
     * second tap cannot start another sync.
     */
    private fun startSync() {
        if (syncRunning) return
        syncRunning = true; btnAdd.isEnabled = false; btnSync.isEnabled = false
        // 同步放到后台线程执行
        Toast.makeText(this, "正在同步…", Toast.LENGTH_SHORT).show()
        executor.execute {
            // Any exception from the sync is caught here and shown in the failure dialog.
            val result = runCatching { syncManager.sync() }
            runOnUiThread {
                syncRunning = false; btnAdd.isEnabled = true; btnSync.isEnabled = true
                // Reload runs on success and on failure, so the list always reflects what the
                // repository holds after the attempt.
                reload()
                result
                    .onSuccess { out ->
                        AlertDialog.Builder(this)
                            .setTitle("同步完成")
                            .setMessage(out.message)
                            .setPositiveButton("知道了", null)
                            .show()
                    }
                    .onFailure { error ->
                        AlertDialog.Builder(this)
                            .setTitle("同步失败")
                            .setMessage(error.message ?: "未知错误")
                            .setPositiveButton("知道了", null)
                            .show()
                    }
            }
        }
    }

    private fun startScanner() {
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("对准电脑上的工具二维码")
            setBeepEnabled(false)
            setOrientationLocked(false)
        }
        scanLauncher.launch(options)
    }

    /**
     * Accepts only JSON whose type field is "tinyshell.tool" and whose url starts with http or
     * https. A matching non-deleted card, compared by URL ignoring case, is offered for update;
     * anything else is offered as a new card.
     */
    private fun importToolFromQr(raw: String) {
        val json = runCatching { JSONObject(raw) }.getOrNull()
        if (json == null || json.optString("type") != "tinyshell.tool") {
            Toast.makeText(this, "这不是小壳的工具二维码", Toast.LENGTH_SHORT).show()
            return
        }
        val url = json.optString("url").trim()
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            Toast.makeText(this, "二维码里没有可用的网页地址", Toast.LENGTH_SHORT).show()
            return
        }
        val host = runCatching { URI(url).host }.getOrNull().orEmpty()
        // A blank name falls back to the URL's host. If there is no host either, a fixed default
        // label is used.
        val name = json.optString("name").trim().ifBlank { host.ifBlank { "扫码工具" } }
        val note = json.optString("description").trim()
        val icon = json.optString("icon").trim()
        // The color from the QR code is passed through Tool.normalizeColor before it is stored.
        val color = Tool.normalizeColor(json.optString("color").trim())
        val existing = tools.firstOrNull { it.url.equals(url, ignoreCase = true) && !it.deleted }
        if (existing != null) {
            AlertDialog.Builder(this)
                .setTitle("更新已有卡片")
                .setMessage("$name\n$url\n\n手机里已经有这个地址，用二维码里的信息更新它？")
                .setNegativeButton("取消", null)
                .setPositiveButton("更新", ToolEditDialogListener(this, existing, name, note, icon, color))
                .show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("添加到手机")
            .setMessage("$name\n$url")
            .setNegativeButton("取消", null)
            .setPositiveButton("添加", ToolEditDialogListener(name, note, icon, url, color, this))
            .show()
    }

    // ---- 接收分享或链接 ----
    // 工具二维码的 JSON 直接导入；否则依次从 JSON 的 url、tinyshell:// 链接的 url 参数、
    // 文本里第一个 http(s):// 地址取链接。取不到地址就忽略
    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return
        // Only share (SEND) and view (VIEW) intents are handled. Any other action returns right
        // away.
        val raw = when (intent.action) {
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
            Intent.ACTION_VIEW -> intent.dataString.orEmpty()
            else -> return
        }.trim()
        if (raw.isBlank()) return
        val json = runCatching { JSONObject(raw) }.getOrNull()
        // Tool QR JSON is handed to the QR import, so it goes through the same checks as a scanned
        // code.
        if (json?.optString("type") == "tinyshell.tool") {
            importToolFromQr(raw)
            return
        }
        val jsonUrl = json?.optString("url")?.trim().orEmpty()
        val deepUrl = if (raw.startsWith("tinyshell://")) Uri.parse(raw) else null
        val urlText = jsonUrl.ifBlank {
            deepUrl?.getQueryParameter("url")?.trim().orEmpty()
        }.ifBlank { Regex("""https?://\S+""").find(raw)?.value.orEmpty() }
        // The name comes from the JSON name, or else from the deep link's name parameter. If both
        // are empty, promptShareLink picks a fallback.
        val name = json?.optString("name")?.trim().orEmpty().ifBlank {
            deepUrl?.getQueryParameter("name")?.trim().orEmpty()
        }
        if (urlText.isBlank()) return
        promptShareLink(urlText, name)
    }

    /**
     * Checks the scheme again, because the URL may come from JSON or from a deep-link parameter
     * without any check so far.
     */
    private fun promptShareLink(url: String, rawName: String) {
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            Toast.makeText(this, "分享内容里没有网页地址", Toast.LENGTH_SHORT).show()
            return
        }
        val host = runCatching { URI(url).host }.getOrNull().orEmpty()
        val name = rawName.trim().ifBlank { host.ifBlank { "手机分享" } }
        val existing = tools.firstOrNull { it.url.equals(url, ignoreCase = true) && !it.deleted }
        // If a card already has this URL, the dialog offers to open it instead of adding a
        // duplicate.
        if (existing != null) {
            AlertDialog.Builder(this).setTitle("已经在卡片里").setMessage("$name\n$url")
                .setPositiveButton("打开", MainDialogClickListener(this, existing, 2))
                .setNegativeButton("取消", null)
                .show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("从手机分享添加")
            .setMessage("$name\n$url")
            .setNegativeButton("取消", null)
            .setPositiveButton("添加") { _, _ ->
                repo.add(tools, Tool(
                    id = "",
                    name = name,
                    description = "从手机分享添加",
                    icon = "",
                    url = url,
                    color = "#2DD4BF",
                ))
                render()
                toolList.scrollToPosition(0)
                Toast.makeText(this, "已添加「$name」", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * A silent check shows only a new version, at most once per version, and ignores errors. A
     * manual check also reports "up to date" and any failure.
     */
    private fun checkForUpdates(userTriggered: Boolean) {
        if (updateBusy) return
        updateBusy = true
        // The button label changes only for a manual check. A silent check leaves the toolbar
        // unchanged.
        if (userTriggered) btnUpdate.text = getString(R.string.update_checking)
        // 在后台线程检查更新
        executor.execute {
            val result = runCatching { updateManager.check() }
            runOnUiThread {
                updateBusy = false
                // updateBusy is cleared before the finishing check, so the flag cannot stay set
                // after the activity goes away.
                if (isFinishing || isDestroyed) return@runOnUiThread
                btnUpdate.text = getString(R.string.update_check)
                result.onSuccess { info ->
                    if (info == null) {
                        if (userTriggered) {
                            Toast.makeText(
                                this, "已是最新版本 v${BuildConfig.VERSION_NAME}", Toast.LENGTH_SHORT,
                            ).show()
                        }
                    } else {
                        // 静默检查只提示一次每个版本；手动检查永远弹窗
                        val prompted = updatePrefs.getString("prompted", "")
                        if (!userTriggered && prompted == info.version) return@onSuccess
                        // The version is recorded before the dialog is shown, so later silent
                        // checks skip it. Manual checks ignore this record.
                        updatePrefs.edit().putString("prompted", info.version).apply()
                        showUpdateDialog(info)
                    }
                }.onFailure { error ->
                    if (userTriggered) {
                        showError("检查更新失败", error.message ?: "未知错误")
                    }
                }
            }
        }
    }

    private fun showUpdateDialog(info: UpdateInfo) {
        val notes = info.notes.ifBlank { "包含稳定性修复与体验改进。" }
        AlertDialog.Builder(this)
            .setTitle("发现新版本 ${info.version}")
            .setMessage("当前版本 v${BuildConfig.VERSION_NAME}\n\n$notes\n\n安装包 ${formatBytes(info.size)}，下载后会校验 SHA-256。")
            .setNegativeButton("稍后", null)
            .setPositiveButton("下载并安装", MainDialogClickListener(this, info, 3))
            .show()
    }

    /**
     * Shares updateBusy with the check, so a tap made while a check or another download is running
     * does nothing.
     */
    private fun downloadUpdate(info: UpdateInfo) {
        if (updateBusy) return
        updateBusy = true
        btnUpdate.text = "下载中…"
        Toast.makeText(this, "正在下载 v${info.version}…", Toast.LENGTH_SHORT).show()
        executor.execute {
            val result = runCatching { updateManager.download(info) }
            runOnUiThread {
                updateBusy = false
                if (isFinishing || isDestroyed) return@runOnUiThread
                btnUpdate.text = getString(R.string.update_check)
                result.onSuccess { apk ->
                    AlertDialog.Builder(this)
                        .setTitle("下载完成")
                        .setMessage("v${info.version} 已校验，点击「立即安装」交给系统安装器。")
                        .setPositiveButton("立即安装", UpdateDialogClickListener(this, apk, info, 0))
                        .setNegativeButton("稍后", null)
                        .show()
                }.onFailure { error ->
                    showError("下载失败", error.message ?: "未知错误")
                }
            }
        }
    }

    private fun installUpdate(apk: File, info: UpdateInfo) {
        // When the failure message mentions unknown-app installs, the user can retry the install
        // after granting the permission. This depends on the message text that
        // updateManager.install produces.
        runCatching { updateManager.install(apk) }.onFailure { error ->
            // 缺少安装未知应用的权限时，提示后可再次安装
            if (error.message?.contains("未知应用") == true) {
                AlertDialog.Builder(this)
                    .setTitle("需要安装权限")
                    .setMessage(error.message)
                    .setPositiveButton("再次安装", UpdateDialogClickListener(this, apk, info, 1))
                    .setNegativeButton("取消", null)
                    .show()
            } else {
                showError("无法安装", error.message ?: "未知错误")
            }
        }
    }

    private fun showError(title: String, message: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("知道了", null).show()
    }

    /**
     * Uses 1024-based units. For example, 1023 gives "1023 B", 1536 gives "1.5 KB" and 5242880
     * gives "5.0 MB", with the decimal mark following the default locale.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes / 1024.0 < 1024 -> "%.1f KB".format(bytes / 1024.0)
        else -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
    }

    private fun statusText(): String {
        // A blank config URL means no WebDAV sync is set up. Otherwise the line shows the last
        // sync time, or says no sync has happened yet.
        val config = syncManager.loadConfig()
        return if (config.url.isBlank()) "本机工具库 · v${BuildConfig.VERSION_NAME}"
            else "已配置 WebDAV · " + if (config.lastSyncAt.isBlank()) "尚未同步" else "上次 ${formatTime(config.lastSyncAt)}"
    }

    /**
     * Parses an ISO instant and shows it as month-day hour:minute in the device's time zone. If
     * parsing fails, the raw string is shown as it is.
     */
    private fun formatTime(iso: String): String = runCatching {
        DateTimeFormatter.ofPattern("MM-dd HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(iso))
    }.getOrDefault(iso)

    /**
     * Converts dp to pixels and truncates the result. For example, at a density of 2.75, 12 dp
     * becomes 33 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        // 状态自动刷新间隔：5 分钟
        const val STATUS_INTERVAL_MS = 300_000L

        @JvmStatic
        fun onAddClick(activity: MainActivity, view: View) = activity.showEditor(null)

        @JvmStatic
        fun onScanClick(activity: MainActivity, view: View) = activity.startScanner()

        @JvmStatic
        fun onSyncClick(activity: MainActivity, view: View) = createSyncDialog(activity).show()

        @JvmStatic
        fun onUpdateClick(activity: MainActivity, view: View) = activity.checkForUpdates(true)

        @JvmStatic
        fun onStatusClick(activity: MainActivity, view: View) = activity.refreshStatuses(true)

        @JvmStatic
        fun onSearchClick(activity: MainActivity, view: View) = activity.showCommandPalette()

        /**
         * The first callback opens the tapped tool. The second shows the edit and delete menu.
         */
        @JvmStatic
        fun createToolAdapter(activity: MainActivity) = ToolAdapter(activity::openTool, activity::showToolActions)

        @JvmStatic
        fun createSyncDialog(activity: MainActivity) =
            SyncDialog(activity, activity.syncManager) { shouldSync -> onSyncFinished(activity, shouldSync) }

        /**
         * The dialog reports true to start a sync. For false, it calls render() so the status
         * line picks up any saved config change.
         */
        @JvmStatic
        fun onSyncFinished(activity: MainActivity, shouldSync: Boolean): Any {
            if (shouldSync) activity.startSync() else activity.render()
            return Unit
        }

        @JvmStatic
        fun onScanResult(activity: MainActivity, result: ScanIntentResult) {
            result.contents?.takeIf { it.isNotBlank() }?.let(activity::importToolFromQr)
        }

        @JvmStatic
        fun lazyToolList(host: AlertDialog?, activity: MainActivity): RecyclerView = activity.findViewById(R.id.toolList)

        @JvmStatic
        fun lazyEmptyView(host: AlertDialog?, activity: MainActivity): TextView = activity.findViewById(R.id.emptyView)

        @JvmStatic
        fun lazyOpenTabs(host: AlertDialog?, activity: MainActivity): LinearLayout = activity.findViewById(R.id.openTabs)

        @JvmStatic
        fun lazyOpenTabsScroll(host: AlertDialog?, activity: MainActivity): HorizontalScrollView =
            activity.findViewById(R.id.openTabsScroll)

        /**
         * The main screen has no status dot of its own (each card row has one), so this is null.
         */
        @JvmStatic
        fun lazyStatusDot(host: AlertDialog?, activity: MainActivity): View? = activity.findViewById(R.id.statusDot)

        @JvmStatic
        fun isTabOfTool(tool: Tool, tab: OpenTab): Boolean = tab.id == tool.id

        @JvmStatic
        fun onOpenTabClick(activity: MainActivity, tab: OpenTab, view: View) = activity.openOpenTab(tab)

        @JvmStatic
        fun onOpenTabCloseClick(activity: MainActivity, tab: OpenTab, view: View) = activity.closeOpenTab(tab)

        @JvmStatic
        fun onToolMenuItemClick(activity: MainActivity, tool: Tool, dialog: DialogInterface, which: Int) {
            when (which) {
                0 -> activity.showEditor(tool)
                1 -> activity.confirmDelete(tool)
            }
        }

        @JvmStatic
        fun onToolConfirmClick(activity: MainActivity, tool: Tool, dialog: DialogInterface, which: Int) {
            activity.repo.delete(activity.tools, tool.id); activity.render()
        }

        @JvmStatic
        fun onToolOpenClick(activity: MainActivity, tool: Tool, dialog: DialogInterface, which: Int) = activity.openTool(tool)

        @JvmStatic
        fun onUpdateDialogClick(activity: MainActivity, info: UpdateInfo, dialog: DialogInterface, which: Int) =
            activity.downloadUpdate(info)

        @JvmStatic
        fun onUpdateInstallClick(activity: MainActivity, apk: File, info: UpdateInfo, dialog: DialogInterface, which: Int) =
            activity.installUpdate(apk, info)

        @JvmStatic
        fun onUpdateOpenClick(activity: MainActivity, apk: File, info: UpdateInfo, dialog: DialogInterface, which: Int) =
            activity.installUpdate(apk, info)

        /**
         * A button that opens a plain text dialog with this title and message.
         */
        @JvmStatic
        fun onTextDialogClick(activity: MainActivity, title: String, message: String, dialog: DialogInterface, which: Int) =
            activity.showError(title, message)

        @JvmStatic
        fun onPaletteRowClick(row: PaletteRow, view: View) = row.action()

        @JvmStatic
        fun onEditToolConfirm(
            activity: MainActivity, existing: Tool, name: String, note: String, icon: String, color: String,
            dialog: DialogInterface, which: Int,
        ) {
            activity.repo.update(activity.tools, existing.copy(
                name = name,
                description = note,
                icon = icon,
                color = color,
            ))
            activity.render()
            Toast.makeText(activity, "已更新「$name」", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun onAddToolConfirm(
            name: String, note: String, icon: String, url: String, color: String, activity: MainActivity,
            dialog: DialogInterface, which: Int,
        ) {
            activity.repo.add(activity.tools, Tool(
                id = "",
                name = name,
                description = note,
                icon = icon,
                url = url,
                color = color,
            ))
            activity.render()
            activity.toolList.scrollToPosition(0)
            Toast.makeText(activity, "已添加「$name」", Toast.LENGTH_SHORT).show()
        }
    }
}
