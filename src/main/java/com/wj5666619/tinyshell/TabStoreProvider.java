/*
 * Delays a TabStore call on a Context behind the Function0 interface. Kind 0 clears all stored tabs, any
 * other kind loads them, and invoke() returns the result of that call.
 */
package com.wj5666619.tinyshell;

import android.content.Context;

import kotlin.jvm.functions.Function0;

public final class TabStoreProvider implements Function0 {
   public final int kind;
   public final Context context;

   public TabStoreProvider(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            return TabStore.clearAll(this.context);
         default:
            return TabStore.loadTabs(this.context);
      }
   }
}
