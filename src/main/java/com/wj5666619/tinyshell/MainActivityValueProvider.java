/*
 * Looks up one MainActivity view on request through the Function0 interface, chosen by kind. The choices
 * are the tool list, the empty view, the open-tabs strip, its scroll container and the status dot.
 * Each lookup gets both the AlertDialog host and the activity.
 */
package com.wj5666619.tinyshell;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.functions.Function0;

public final class MainActivityValueProvider implements Function0 {
   public final int kind;
   public final AlertDialog host;
   public final MainActivity activity;

   public MainActivityValueProvider(AlertDialog host, MainActivity activity, int kind) {
      this.kind = kind;
      this.host = host;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            return MainActivity.lazyToolList(this.host, this.activity);
         case 1:
            return MainActivity.lazyEmptyView(this.host, this.activity);
         case 2:
            return MainActivity.lazyOpenTabs(this.host, this.activity);
         case 3:
            return MainActivity.lazyOpenTabsScroll(this.host, this.activity);
         // Kinds 4 and above, and negative kinds, all return the status dot.
         default:
            return MainActivity.lazyStatusDot(this.host, this.activity);
      }
   }
}
