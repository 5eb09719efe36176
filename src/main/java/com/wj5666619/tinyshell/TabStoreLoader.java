/*
 * Delays a one-tab TabStore change behind Function0. Kind 0 removes the tab named by the String target,
 * and any other kind inserts or updates the OpenTab target. invoke() returns TabStore's result.
 */
package com.wj5666619.tinyshell;

import android.content.Context;

import kotlin.jvm.functions.Function0;

public final class TabStoreLoader implements Function0 {
   public final int kind;
   public final Context context;
   /**
    * A String for kind 0 and an OpenTab otherwise; the wrong type throws ClassCastException in
    * invoke().
    */
   public final Object target;

   public TabStoreLoader(int kind, Context context, Object target) {
      this.kind = kind;
      this.context = context;
      this.target = target;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            return TabStore.removeTab(this.context, (String)this.target);
         default:
            return TabStore.upsertTab(this.context, (OpenTab)this.target);
      }
   }
}
