/*
 * Shows a full-width modal for editing WebDAV sync settings, prefilled from manager.loadConfig().
 * The password field is never filled back in; only its hint changes, depending on whether a
 * password is already stored. The Save and Sync-now buttons both go through save(), which checks
 * the URL, writes the config through the manager and shows any problem in the error TextView. Only
 * when save() succeeds is the dialog dismissed and onSaved called, with true when a sync was asked
 * for.
 */
package com.wj5666619.tinyshell

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class SyncDialog(
    private val context: Context,
    private val manager: SyncManager,
    private val onSaved: (syncNow: Boolean) -> Unit,
) {

    fun show() {
        val dialog = Dialog(context, R.style.Theme_TinyShell_Dialog_Full)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_sync, null, false)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The width is 92% of the screen and the height wraps the content; on a 1080 px wide
        // screen that gives 1080 * 0.92 = 993.6, truncated to 993 px.
        dialog.window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.92f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )

        val urlInput = view.findViewById<TextInputEditText>(R.id.syncUrl)
        val userInput = view.findViewById<TextInputEditText>(R.id.syncUser)
        val passInput = view.findViewById<TextInputEditText>(R.id.syncPassword)
        val note = view.findViewById<TextView>(R.id.syncNote)
        val error = view.findViewById<TextView>(R.id.syncError)
        val config = manager.loadConfig()
        urlInput.setText(config.url)
        userInput.setText(config.user)
        // The hint tells the user whether a saved password exists, so an empty field does not look
        // like a missing password.
        passInput.hint = if (manager.hasPassword()) "留空保持已保存的密码" else "WebDAV 密码"
        // A blank lastSyncAt means no sync has been recorded, so the note leaves out the
        // timestamp.
        note.text = if (config.lastSyncAt.isBlank()) {
            "密码只保存在本机 Keystore"
        } else {
            "上次同步：${formatTime(config.lastSyncAt)} · 密码保存在本机 Keystore"
        }

        view.findViewById<View>(R.id.btnSyncClose).setOnClickListener(PaletteClickListener(1, dialog))
        view.findViewById<View>(R.id.btnSyncSave).setOnClickListener(SyncDialogClickListener(dialog, this, urlInput, error, userInput, passInput, 0))
        view.findViewById<View>(R.id.btnSyncNow).setOnClickListener(SyncDialogClickListener(dialog, this, urlInput, error, userInput, passInput, 1))

        dialog.show()
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the inputs and buttons stay
        // reachable.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    private fun saveAndDismiss(
        dialog: Dialog,
        urlInput: TextInputEditText,
        passwordInput: TextInputEditText,
        userInput: TextInputEditText,
        error: TextView,
        syncNow: Boolean,
    ) {
        if (save(urlInput, passwordInput, userInput, error, syncNow)) {
            dialog.dismiss()
            onSaved(syncNow)
        }
    }

    /**
     * Returns true only when the config was saved and, for a sync request, a password exists
     * afterwards; on false it leaves the error text visible and the dialog open.
     */
    private fun save(
        urlInput: TextInputEditText,
        passwordInput: TextInputEditText,
        userInput: TextInputEditText,
        error: TextView,
        syncNow: Boolean,
    ): Boolean {
        return try {
            // Only the URL is trimmed; the user name and password are passed exactly as typed.
            val url = urlInput.text?.toString().orEmpty().trim()
            if (url.isBlank()) {
                error.text = "先填写 WebDAV 文件地址"
                error.visibility = View.VISIBLE
                return false
            }
            manager.saveConfig(
                url,
                userInput.text?.toString().orEmpty(),
                passwordInput.text?.toString().orEmpty(),
            )
            // The config has already been saved by this point, so a false result still keeps the
            // new URL and user. The check runs after saving, so either a password typed now or one
            // saved earlier satisfies it.
            if (syncNow && !manager.hasPassword()) {
                error.text = "请填写 WebDAV 密码"
                error.visibility = View.VISIBLE
                false
            } else {
                true
            }
        } catch (e: Exception) {
            error.text = e.message ?: "保存失败"
            error.visibility = View.VISIBLE
            false
        }
    }

    /**
     * Parses an ISO-8601 instant and formats it as month-day hour:minute in the device time zone;
     * if parsing fails, the raw stored string is shown instead.
     */
    private fun formatTime(value: String): String {
        return runCatching {
            DateTimeFormatter.ofPattern("MM-dd HH:mm")
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(value))
        }.getOrDefault(value)
    }

    companion object {
        @JvmStatic
        fun dismissDialog(dialog: Dialog, view: View) = dialog.dismiss()

        @JvmStatic
        fun saveAndClose(
            dialog: Dialog, syncDialog: SyncDialog, urlInput: TextInputEditText, error: TextView,
            userInput: TextInputEditText, passwordInput: TextInputEditText, view: View,
        ) = syncDialog.saveAndDismiss(dialog, urlInput, passwordInput, userInput, error, syncNow = false)

        @JvmStatic
        fun saveAndSync(
            dialog: Dialog, syncDialog: SyncDialog, urlInput: TextInputEditText, error: TextView,
            userInput: TextInputEditText, passwordInput: TextInputEditText, view: View,
        ) = syncDialog.saveAndDismiss(dialog, urlInput, passwordInput, userInput, error, syncNow = true)
    }
}
