/*
 * Tests an OpenTab passed to invoke against a stored target. Kind 0 asks whether the tab belongs
 * to the stored Tool. Any other kind asks whether it shares a slot or id with the stored OpenTab.
 */
package com.wj5666619.tinyshell;

import kotlin.jvm.functions.Function1;

public final class OpenTabMapper implements Function1 {
   public final int kind;
   public final Object target;

   public OpenTabMapper(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object invoke(Object value) {
      switch (this.kind) {
         case 0:
            return MainActivity.isTabOfTool((Tool)this.target, (OpenTab)value);
         default:
            return TabStore.sharesSlotOrId((OpenTab)this.target, (OpenTab)value);
      }
   }
}
