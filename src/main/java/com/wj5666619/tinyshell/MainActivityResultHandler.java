/*
 * Forwards two callbacks to MainActivity. An activity result, cast to i1.s_2, goes to
 * onScanResult. An l_2 invoke goes to onSyncFinished, and its return value is passed back.
 */
package com.wj5666619.tinyshell;

import androidx.activity.result.ActivityResultCallback;

import v1.l_2;

public final class MainActivityResultHandler implements ActivityResultCallback, l_2 {
   public final MainActivity activity;

   public MainActivityResultHandler(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onActivityResult(Object result) {
      MainActivity.onScanResult(this.activity, (i1.s_2)result);
   }

   @Override
   public Object invoke(Object value) {
      // A null value throws NullPointerException on unboxing, and a non-Boolean value throws
      // ClassCastException.
      boolean flag = ((Boolean)value).booleanValue();
      return MainActivity.onSyncFinished(this.activity, flag);
   }
}
