/*
 * Saves the values of a tool form when the listener is built and hands them to MainActivity when a
 * dialog button is pressed. The constructor used sets the kind: the one taking a Tool builds an
 * edit confirmation (0), and the one taking a url builds an add confirmation (1).
 */
package com.wj5666619.tinyshell;

import android.content.DialogInterface;

public final class ToolEditDialogListener implements DialogInterface.OnClickListener {
   public final int kind;
   /**
    * Holds the edited Tool for kind 0 and the url String for kind 1; each constructor fixes both
    * together, so the cast in onClick matches.
    */
   public final Object extra;
   /**
    * These strings are kept as passed in, so changes made to the form after construction never
    * reach onClick.
    */
   public final String name;
   public final String note;
   public final String icon;
   public final String color;
   public final MainActivity activity;

   public ToolEditDialogListener(MainActivity activity, Tool tool, String name, String note, String icon, String color) {
      this.kind = 0;
      this.activity = activity;
      this.extra = tool;
      this.name = name;
      this.note = note;
      this.icon = icon;
      this.color = color;
   }

   public ToolEditDialogListener(String name, String note, String icon, String url, String color, MainActivity activity) {
      this.kind = 1;
      this.name = name;
      this.note = note;
      this.icon = icon;
      this.color = color;
      this.extra = url;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch (this.kind) {
         case 0:
            MainActivity.onEditToolConfirm(this.activity, (Tool)this.extra, this.name, this.note, this.icon, this.color, dialog, which);
            return;
         default:
            // The url extra goes to onAddToolConfirm between the icon and the colour.
            MainActivity.onAddToolConfirm(this.name, this.note, this.icon, (String)this.extra, this.color, this.activity, dialog, which);
            return;
      }
   }
}
