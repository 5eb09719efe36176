/*
 * Saves the values of a tool form when the listener is built and hands them to MainActivity when a
 * dialog button is pressed. The constructor used sets the kind: the one taking a Tool builds an
 * edit confirmation (0), and the one taking a String extra builds an add confirmation (1).
 */
package com.wj5666619.tinyshell;

import android.content.DialogInterface;

public final class ToolEditDialogListener implements android.content.DialogInterface.OnClickListener {
   public final int kind;
   /**
    * Holds the edited Tool for kind 0 and a String for kind 1; each constructor fixes both
    * together, so the cast in onClick matches.
    */
   public final Object extra;
   /**
    * These strings are kept as passed in, so changes made to the form after construction never
    * reach onClick.
    */
   public final String name;
   public final String address;
   public final String description;
   public final String color;
   public final MainActivity activity;

   public ToolEditDialogListener(MainActivity activity, Tool tool, String name, String address, String description, String color) {
      this.kind = 0;
      this.activity = activity;
      this.extra = tool;
      this.name = name;
      this.address = address;
      this.description = description;
      this.color = color;
   }

   public ToolEditDialogListener(String name, String address, String description, String color, String extra, MainActivity activity) {
      this.kind = 1;
      this.name = name;
      this.address = address;
      this.description = description;
      this.color = color;
      this.extra = extra;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch (this.kind) {
         case 0:
            MainActivity.onEditToolConfirm(this.activity, (Tool)this.extra, this.name, this.address, this.description, this.color, dialog, which);
            return;
         default:
            // The String extra goes to onAddToolConfirm between the colour and the activity.
            MainActivity.onAddToolConfirm(this.name, this.address, this.description, this.color, (String)this.extra, this.activity, dialog, which);
            return;
      }
   }
}
