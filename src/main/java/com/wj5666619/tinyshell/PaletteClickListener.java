/*
 * Handles a tap either on a row of MainActivity's command palette (kind 0) or on a control that
 * dismisses a Dialog (any other kind), and passes the tapped view along.
 */
package com.wj5666619.tinyshell;

import android.app.Dialog;
import android.view.View;

public final class PaletteClickListener implements View.OnClickListener {
   public final int kind;
   /**
    * Must be a MainActivity.PaletteRow for kind 0 and a Dialog otherwise; a mismatch fails the
    * cast on click.
    */
   public final Object target;

   public PaletteClickListener(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0:
            MainActivity.onPaletteRowClick((MainActivity.PaletteRow)this.target, view);
            return;
         default:
            SyncDialog.dismissDialog((Dialog)this.target, view);
            return;
      }
   }
}
