/*
 * Routes a dialog button press to one of four MainActivity handlers, chosen by the kind fixed at
 * construction. Each handler gets the activity, the stored target, the dialog and the pressed
 * button index.
 */
package com.wj5666619.tinyshell;

import android.content.DialogInterface;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
   /**
    * Chooses the handler: 0 is a tool menu item, 1 is a tool confirm, 2 opens the tool, and any
    * other value is the update dialog.
    */
   public final int kind;
   public final MainActivity activity;
   /**
    * Cast to Tool for kinds 0 to 2 and to UpdateInfo otherwise, so a kind that does not match its
    * target throws ClassCastException on click.
    */
   public final Object target;

   public MainDialogClickListener(MainActivity activity, Object target, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.target = target;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch (this.kind) {
         case 0:
            MainActivity.onToolMenuItemClick(this.activity, (Tool)this.target, dialog, which);
            return;
         case 1:
            MainActivity.onToolConfirmClick(this.activity, (Tool)this.target, dialog, which);
            return;
         case 2:
            MainActivity.onToolOpenClick(this.activity, (Tool)this.target, dialog, which);
            return;
         default:
            MainActivity.onUpdateDialogClick(this.activity, (UpdateInfo)this.target, dialog, which);
            return;
      }
   }
}
