/*
 * Handles a tap on a ToolActivity tab chip, which either selects the tab or closes it. The order
 * of the constructor's arguments sets the kind: OpenTab first gives select (0), and ToolActivity
 * first gives close (1).
 */
package com.wj5666619.tinyshell;

import android.view.View;

public final class ToolTabClickListener implements View.OnClickListener {
   public final int kind;
   public final OpenTab tab;
   public final ToolActivity activity;

   public ToolTabClickListener(OpenTab tab, ToolActivity activity) {
      this.kind = 0;
      this.tab = tab;
      this.activity = activity;
   }

   public ToolTabClickListener(ToolActivity activity, OpenTab tab) {
      this.kind = 1;
      this.activity = activity;
      this.tab = tab;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0:
            ToolActivity.onTabClick(this.tab, this.activity, view);
            return;
         // Only the two constructors set kind, so this branch is always the close case (kind 1).
         default:
            ToolActivity.onTabCloseClick(this.tab, this.activity, view);
            return;
      }
   }
}
