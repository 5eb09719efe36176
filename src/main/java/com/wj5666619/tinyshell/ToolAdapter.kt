/*
 * Shows a list of tools as tappable rows in a RecyclerView and passes taps and long presses back
 * to the owner through two callbacks. submit replaces both the tools and their per-id link
 * statuses at once and redraws every row. Each Holder fills in text and a coloured icon box, and
 * shows a one-letter monogram until ToolIconLoader supplies a bitmap. It also adds a coloured
 * status dot with a tooltip for web tools only.
 */
package com.wj5666619.tinyshell

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ToolAdapter(
    private val onClick: (Tool) -> Unit,
    private val onLongClick: (Tool) -> Unit,
) : RecyclerView.Adapter<ToolAdapter.Holder>() {
    private val items = mutableListOf<Tool>()
    /**
     * Keyed by tool id; a tool with no entry is treated as still being checked.
     */
    private val statuses = mutableMapOf<String, ToolStatus>()

    /**
     * The contents are copied into the adapter's own collections, and every row is rebound because
     * nothing is diffed.
     */
    fun submit(list: List<Tool>, nextStatuses: Map<String, ToolStatus> = emptyMap()) {
        items.clear(); items += list
        statuses.clear(); statuses += nextStatuses
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_tool, parent, false), this)

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])
    override fun getItemCount(): Int = items.size

    /**
     * Nested rather than inner, so that it can hold the static click handler that TabClickListener
     * calls; it reaches the adapter's callbacks and statuses through adapter.
     */
    class Holder(itemView: View, private val adapter: ToolAdapter) : RecyclerView.ViewHolder(itemView) {
        private val iconBox: View = itemView.findViewById(R.id.iconBox)
        private val iconImage: ImageView = itemView.findViewById(R.id.iconImage)
        private val monogram: TextView = itemView.findViewById(R.id.monogram)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val description: TextView = itemView.findViewById(R.id.description)
        private val subtitle: TextView = itemView.findViewById(R.id.subtitle)
        private val statusDot: View = itemView.findViewById(R.id.statusDot)

        fun bind(tool: Tool) {
            name.text = tool.name
            description.text = tool.description
            description.visibility = if (tool.description.isBlank()) View.GONE else View.VISIBLE
            subtitle.text = tool.subtitle
            // "  Notes" gives "N"; a blank name gives "?".
            monogram.text = tool.name.trim().take(1).ifBlank { "?" }

            // Color.parseColor throws on a bad string, so an invalid colour falls back to the
            // default blue.
            val accent = runCatching { Color.parseColor(tool.color) }.getOrDefault(Color.parseColor("#4F9BFF"))
            iconBox.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // dp(14) on a density-2.0 screen gives a 28 px corner radius.
                cornerRadius = dp(14)
                setColor(accent)
            }
            // Any change to id, icon, url or path makes the marker differ, so a load still pending
            // for the old values is ignored.
            val marker = "${tool.id}|${tool.icon}|${tool.url}|${tool.path}"
            iconImage.tag = marker
            // A recycled holder is reset first so it never shows the previous tool's icon; the
            // monogram stays if the loader returns null.
            iconImage.setImageDrawable(null); iconImage.visibility = View.GONE; monogram.visibility = View.VISIBLE
            // The tag check drops icons that arrive after the holder was rebound to another tool
            ToolIconLoader.load(itemView.context, tool) { bitmap ->
                if (iconImage.tag == marker && bitmap != null) {
                    iconImage.setImageBitmap(bitmap); iconImage.visibility = View.VISIBLE; monogram.visibility = View.GONE
                }
            }
            bindStatus(tool)

            // The listeners capture this tool and are replaced on every bind.
            itemView.setOnClickListener(TabClickListener(adapter, 2, tool))
            itemView.setOnLongClickListener { adapter.onLongClick(tool); true }
        }

        private fun bindStatus(tool: Tool) {
            // Local and unconfigured tools never show a dot.
            if (!tool.isOnline) { statusDot.visibility = View.GONE; return }
            statusDot.visibility = View.VISIBLE
            val status = adapter.statuses[tool.id]
            // A missing status or an unrecognised state both give the grey colour.
            val color = when (status?.state) {
                "ok" -> Color.parseColor("#34D399")
                "auth" -> Color.parseColor("#F5B942")
                "down" -> Color.parseColor("#EF6464")
                else -> Color.parseColor("#5B6775")
            }
            statusDot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
            // A null status means no check result yet; otherwise the tooltip reports the HTTP code
            // and timing for reachable links, and only the code for the login or forbidden case.
            statusDot.tooltipText = when {
                status == null -> "正在检查连接"
                status.state == "ok" -> "可访问 · HTTP ${status.code} · ${status.ms} ms"
                status.state == "auth" -> "需要登录或拒绝访问 · HTTP ${status.code}"
                else -> "无法连接${if (status.error.isBlank()) "" else " · " + status.error}"
            }
        }

        /**
         * Converts dp to pixels using this device's screen density.
         */
        private fun dp(value: Int): Float = itemView.resources.displayMetrics.density * value

        companion object {
            @JvmStatic
            fun invokeClick(adapter: ToolAdapter, tool: Tool, view: View) = adapter.onClick(tool)
        }
    }
}
