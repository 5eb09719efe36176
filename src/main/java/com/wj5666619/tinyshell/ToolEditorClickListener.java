/*
 * Forwards a tap on the tool editor's save control to ToolEditorDialog.onSaveClicked, together
 * with the four form inputs, the error view, the editor and the AlertDialog. The listener holds the
 * widgets rather than their text, so the handler reads what the user has typed at the moment of
 * the tap.
 */
package com.wj5666619.tinyshell;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import androidx.appcompat.app.AlertDialog;

public final class ToolEditorClickListener implements View.OnClickListener {
   public final TextInputEditText nameInput;
   public final TextInputEditText addressInput;
   public final TextInputEditText descriptionInput;
   public final TextInputEditText colorInput;
   public final ToolEditorDialog editor;
   public final TextView errorView;
   public final AlertDialog dialog;

   /**
    * Takes the same arguments in the same order as ToolEditorShowListener, so both listeners can
    * be built from one set of values.
    */
   public ToolEditorClickListener(TextView errorView, TextInputEditText nameInput, TextInputEditText addressInput, TextInputEditText descriptionInput, TextInputEditText colorInput, ToolEditorDialog editor, AlertDialog dialog) {
      this.nameInput = nameInput;
      this.addressInput = addressInput;
      this.descriptionInput = descriptionInput;
      this.colorInput = colorInput;
      this.editor = editor;
      this.errorView = errorView;
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      ToolEditorDialog.onSaveClicked(this.nameInput, this.addressInput, this.descriptionInput, this.colorInput, this.editor, this.errorView, this.dialog, view);
   }
}
