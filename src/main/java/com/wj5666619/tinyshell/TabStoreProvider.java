/*
 * Delays a TabStore call on a Context behind the a_2 interface. Kind 0 clears all stored tabs, any
 * other kind loads them, and a() returns the result of that call.
 */
package com.wj5666619.tinyshell;

import android.content.Context;

import v1.a_2;

public final class TabStoreProvider implements a_2 {
   public final int kind;
   public final Context context;

   public TabStoreProvider(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }

   @Override
   public final Object a() {
      switch (this.kind) {
         case 0:
            return TabStore.clearAll(this.context);
         default:
            return TabStore.loadTabs(this.context);
      }
   }
}
