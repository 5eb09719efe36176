/*
 * Carries two values into a MainActivity dialog button handler. Kinds 0 and 1 treat them as a File
 * and its UpdateInfo and route to the install or the open handler. Any other kind treats both as
 * strings for the text dialog handler.
 */
package com.wj5666619.tinyshell;

import android.content.DialogInterface;

import java.io.File;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
   public final int kind;
   public final MainActivity activity;
   /**
    * A File for kinds 0 and 1, and a String otherwise.
    */
   public final Object first;
   /**
    * An UpdateInfo for kinds 0 and 1, and a String otherwise; the wrong type throws
    * ClassCastException on click.
    */
   public final Object second;

   public UpdateDialogClickListener(MainActivity activity, Object first, Object second, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch (this.kind) {
         case 0:
            MainActivity.onUpdateInstallClick(this.activity, (File)this.first, (UpdateInfo)this.second, dialog, which);
            return;
         case 1:
            MainActivity.onUpdateOpenClick(this.activity, (File)this.first, (UpdateInfo)this.second, dialog, which);
            return;
         default:
            MainActivity.onTextDialogClick(this.activity, (String)this.first, (String)this.second, dialog, which);
            return;
      }
   }
}
