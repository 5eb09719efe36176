/*
 * Builds an object for MainActivity on request through the a_2 interface. Kind 0 gives the tool
 * adapter and any other kind the sync dialog. Every a() call runs the factory again.
 */
package com.wj5666619.tinyshell;

import v1.a_2;

public final class MainActivityProvider implements a_2 {
   public final int kind;
   public final MainActivity activity;

   public MainActivityProvider(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final Object a() {
      switch (this.kind) {
         case 0:
            return MainActivity.createToolAdapter(this.activity);
         default:
            return MainActivity.createSyncDialog(this.activity);
      }
   }
}
