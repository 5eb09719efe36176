/*
 * Links a sync dialog button to SyncDialog, together with the dialog, its URL, user and password
 * inputs and its message view. Kind 0 routes to saveAndClose and any other kind to saveAndSync.
 * The listener holds the input widgets rather than their text, so the handler reads what is typed
 * at the moment of the click.
 */
package com.wj5666619.tinyshell;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

public final class SyncDialogClickListener implements View.OnClickListener {
   public final int kind;
   public final Dialog dialog;
   public final SyncDialog syncDialog;
   public final TextInputEditText urlInput;
   /**
    * Both kinds hand this same view to their handler, next to the inputs it belongs with.
    */
   public final TextView messageView;
   public final TextInputEditText userInput;
   public final TextInputEditText passwordInput;

   public SyncDialogClickListener(Dialog dialog, SyncDialog syncDialog, TextInputEditText urlInput, TextView messageView, TextInputEditText userInput, TextInputEditText passwordInput, int kind) {
      this.kind = kind;
      this.dialog = dialog;
      this.syncDialog = syncDialog;
      this.urlInput = urlInput;
      this.messageView = messageView;
      this.userInput = userInput;
      this.passwordInput = passwordInput;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0:
            SyncDialog.saveAndClose(this.dialog, this.syncDialog, this.urlInput, this.messageView, this.userInput, this.passwordInput, view);
            return;
         // Any kind other than 0 runs saveAndSync, with the same arguments as saveAndClose.
         default:
            SyncDialog.saveAndSync(this.dialog, this.syncDialog, this.urlInput, this.messageView, this.userInput, this.passwordInput, view);
            return;
      }
   }
}
