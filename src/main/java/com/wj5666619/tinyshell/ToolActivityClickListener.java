/*
 * Sends taps on ToolActivity's controls to its static handlers by kind: 0 back, 1 reload, 2
 * external, 3 reader, and any other value retry. Each handler gets the activity and the tapped
 * view.
 */
package com.wj5666619.tinyshell;

import android.view.View;

public final class ToolActivityClickListener implements View.OnClickListener {
   public final int kind;
   public final ToolActivity activity;

   public ToolActivityClickListener(ToolActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0:
            ToolActivity.onBackClick(this.activity, view);
            return;
         case 1:
            ToolActivity.onReloadClick(this.activity, view);
            return;
         case 2:
            ToolActivity.onExternalClick(this.activity, view);
            return;
         case 3:
            ToolActivity.onReaderClick(this.activity, view);
            return;
         // Kinds outside 0 to 3 all run the retry handler.
         default:
            ToolActivity.onRetryClick(this.activity, view);
            return;
      }
   }
}
