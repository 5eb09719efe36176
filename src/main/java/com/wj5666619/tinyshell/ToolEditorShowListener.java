/*
 * Runs when the tool editor dialog is shown. It forwards the form's name, address, description and
 * colour inputs, its error view, the ToolEditorDialog and both dialog references to
 * ToolEditorDialog.onDialogShown. Only references are stored, so the handler sees the inputs as
 * they are at show time.
 */
package com.wj5666619.tinyshell;

import android.content.DialogInterface;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import androidx.appcompat.app.AlertDialog;

public final class ToolEditorShowListener implements DialogInterface.OnShowListener {
   /**
    * The dialog the listener was built for. The shownDialog received in onShow is the instance
    * that actually fired, and both are passed on.
    */
   public final AlertDialog dialog;
   public final TextInputEditText nameInput;
   public final TextInputEditText addressInput;
   public final TextInputEditText descriptionInput;
   public final TextInputEditText colorInput;
   public final ToolEditorDialog editor;
   public final TextView errorView;

   public ToolEditorShowListener(TextView errorView, TextInputEditText nameInput, TextInputEditText addressInput, TextInputEditText descriptionInput, TextInputEditText colorInput, ToolEditorDialog editor, AlertDialog dialog) {
      this.dialog = dialog;
      this.nameInput = nameInput;
      this.addressInput = addressInput;
      this.descriptionInput = descriptionInput;
      this.colorInput = colorInput;
      this.editor = editor;
      this.errorView = errorView;
   }

   @Override
   public final void onShow(DialogInterface shownDialog) {
      ToolEditorDialog.onDialogShown(this.dialog, this.nameInput, this.addressInput, this.descriptionInput, this.colorInput, this.editor, this.errorView, shownDialog);
   }
}
