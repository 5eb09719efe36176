/*
 * Builds an object for MainActivity on request through the Function0 interface. Kind 0 gives the tool
 * adapter and any other kind the sync dialog. Every invoke() call runs the factory again.
 */
package com.wj5666619.tinyshell;

import kotlin.jvm.functions.Function0;

public final class MainActivityProvider implements Function0 {
   public final int kind;
   public final MainActivity activity;

   public MainActivityProvider(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            return MainActivity.createToolAdapter(this.activity);
         default:
            return MainActivity.createSyncDialog(this.activity);
      }
   }
}
