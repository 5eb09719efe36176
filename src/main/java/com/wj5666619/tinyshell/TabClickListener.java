/*
 * Handles taps on open-tab chips in MainActivity and on tool entries in ToolAdapter. The kind
 * decides how owner and target are cast and which handler runs.
 */
package com.wj5666619.tinyshell;

import android.view.View;

public final class TabClickListener implements View.OnClickListener {
   public final int kind;
   /**
    * A MainActivity for kinds 0 and 1, and a ToolAdapter for any other kind.
    */
   public final Object owner;
   /**
    * An OpenTab for kinds 0 (open) and 1 (close), and a Tool for the adapter's item click.
    */
   public final Object target;

   public TabClickListener(Object owner, int kind, Object target) {
      this.kind = kind;
      this.owner = owner;
      this.target = target;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0:
            MainActivity.onOpenTabClick((MainActivity)this.owner, (OpenTab)this.target, view);
            return;
         case 1:
            MainActivity.onOpenTabCloseClick((MainActivity)this.owner, (OpenTab)this.target, view);
            return;
         default:
            ToolAdapter.Holder.invokeClick((ToolAdapter)this.owner, (Tool)this.target, view);
            return;
      }
   }
}
