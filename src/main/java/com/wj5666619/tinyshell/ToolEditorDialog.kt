/*
 * Builds and shows a form dialog for creating a new Tool or editing an existing one, prefilled
 * from the existing Tool when given. show inflates the form and creates the dialog, and
 * setupSaveButton takes over the positive button once the dialog is visible. On save the button
 * validates the trimmed fields, builds a Tool from them plus some fields kept from the existing
 * one, and passes it to onSave. Any failed check writes a message to the error view and leaves the
 * dialog open.
 */
package com.wj5666619.tinyshell

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import java.util.UUID
import java.util.regex.Pattern

/**
 * A null existing puts the dialog in add mode, which sets the title, the defaults and a freshly
 * generated id.
 */
class ToolEditorDialog(
    private val context: Context,
    private val existing: Tool?,
    private val onSave: (Tool) -> Unit
) {

    fun show() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_tool, null, false)
        val nameInput: TextInputEditText = view.findViewById(R.id.toolName)
        val descInput: TextInputEditText = view.findViewById(R.id.toolDescription)
        val addressInput: TextInputEditText = view.findViewById(R.id.toolAddress)
        val colorInput: TextInputEditText = view.findViewById(R.id.toolColor)
        val errorView: TextView = view.findViewById(R.id.toolError)

        nameInput.setText(existing?.name.orEmpty())
        descInput.setText(existing?.description.orEmpty())
        // A Tool stores its address in path when local and in url otherwise, so the single address
        // field shows whichever one applies.
        addressInput.setText(existing?.let { if (it.isLocal) it.path else it.url }.orEmpty())
        colorInput.setText(existing?.color ?: "#4F9BFF")

        val builder = MaterialAlertDialogBuilder(context, R.style.Theme_TinyShell_Dialog)
        builder.setTitle(if (existing == null) "添加工具" else "编辑工具")
        builder.setView(view)
        builder.setNegativeButton("取消", null)
        builder.setPositiveButton("保存", null)

        val dialog = builder.create()
        // The save handler is attached after showing so that validation errors keep the dialog open
        dialog.setOnShowListener(ToolEditorShowListener(errorView, nameInput, addressInput, descInput, colorInput, this, dialog))
        dialog.show()
        // Resizing for the soft keyboard keeps the form fields reachable while typing.
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }

    private fun setupSaveButton(
        dialog: AlertDialog,
        nameInput: TextInputEditText,
        descInput: TextInputEditText,
        addressInput: TextInputEditText,
        colorInput: TextInputEditText,
        errorView: TextView
    ) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
            ToolEditorClickListener(errorView, nameInput, addressInput, descInput, colorInput, this, dialog)
        )
    }

    /**
     * Nothing in this class hides the error view again, so a later error simply replaces the
     * earlier message.
     */
    private fun showError(view: TextView, msg: String) {
        view.text = msg
        view.visibility = View.VISIBLE
    }

    companion object {
        @JvmStatic
        fun onDialogShown(
            dialog: AlertDialog, nameInput: TextInputEditText, addressInput: TextInputEditText,
            descInput: TextInputEditText, colorInput: TextInputEditText, editor: ToolEditorDialog,
            errorView: TextView, shownDialog: DialogInterface,
        ) = editor.setupSaveButton(dialog, nameInput, descInput, addressInput, colorInput, errorView)

        /**
         * Checks run in order and the first failure returns early, so only one error message
         * shows at a time.
         */
        @JvmStatic
        fun onSaveClicked(
            nameInput: TextInputEditText, addressInput: TextInputEditText, descInput: TextInputEditText,
            colorInput: TextInputEditText, editor: ToolEditorDialog, errorView: TextView, dialog: AlertDialog,
            view: View,
        ) {
            val existing = editor.existing
            val name = nameInput.text?.toString()?.trim().orEmpty()
            val desc = descInput.text?.toString()?.trim().orEmpty()
            val address = addressInput.text?.toString()?.trim().orEmpty()
            val colorHex = colorInput.text?.toString()?.trim().orEmpty()

            if (name.isBlank()) { editor.showError(errorView, "名称不能为空"); return }
            if (name.length > 40) { editor.showError(errorView, "名称最多 40 个字"); return }
            if (desc.length > 160) { editor.showError(errorView, "说明最多 160 个字"); return }

            val isLocal = !address.startsWith("https://") && !address.startsWith("http://")
            // This check rejects every local address that doesn't start with tools/, so isLocal is
            // only true for tools/ paths.
            if (!address.startsWith("https://") && !address.startsWith("http://") && !address.startsWith("tools/")) {
                editor.showError(errorView, "地址必须是 http(s):// 或 tools/… 的本地页面"); return
            }
            if (colorHex.isNotBlank()) {
                // matches() needs the whole string to fit: "#4F9BFF" passes, "#4F9BF" fails. A
                // blank colour skips the check and falls back to the default.
                val p = Pattern.compile("#[0-9a-fA-F]{6}")
                if (!p.matcher(colorHex).matches()) { editor.showError(errorView, "颜色格式应为 #RRGGBB"); return }
            }

            val id = existing?.id ?: UUID.randomUUID().toString()
            val tool = Tool(
                id = id,
                name = name,
                description = desc,
                icon = existing?.icon ?: "",
                url = if (isLocal) "" else address,
                path = if (isLocal) address else "",
                color = Tool.normalizeColor(colorHex.ifBlank { "#4F9BFF" }),
                partition = existing?.partition?.takeIf { it.isNotBlank() } ?: id,
                updatedAt = Tool.now(),
                extra = existing?.extra ?: "{}"
            )
            editor.onSave(tool)
            dialog.dismiss()
        }
    }
}