/*
 * Sends taps on MainActivity's buttons to its handlers by kind: 0 add, 1 scan, 2 sync, 3 update, 4
 * status, and any other value search. One class serves all six buttons, and each instance is bound
 * to one kind.
 */
package com.wj5666619.tinyshell;

import android.view.View;

public final class MainActivityClickListener implements View.OnClickListener {
   public final int kind;
   public final MainActivity activity;

   public MainActivityClickListener(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0:
            MainActivity.onAddClick(this.activity, view);
            return;
         case 1:
            MainActivity.onScanClick(this.activity, view);
            return;
         case 2:
            MainActivity.onSyncClick(this.activity, view);
            return;
         case 3:
            MainActivity.onUpdateClick(this.activity, view);
            return;
         case 4:
            MainActivity.onStatusClick(this.activity, view);
            return;
         // Kinds 5 and above, and negative kinds, all fall through to search.
         default:
            MainActivity.onSearchClick(this.activity, view);
            return;
      }
   }
}
