/*
 * Forwards two callbacks to MainActivity. An activity result, cast to ScanIntentResult, goes to
 * onScanResult. A Function1 invoke goes to onSyncFinished, and its return value is passed back.
 */
package com.wj5666619.tinyshell;

import androidx.activity.result.ActivityResultCallback;

import com.journeyapps.barcodescanner.ScanIntentResult;

import kotlin.jvm.functions.Function1;

public final class MainActivityResultHandler implements ActivityResultCallback, Function1 {
   public final MainActivity activity;

   public MainActivityResultHandler(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onActivityResult(Object result) {
      MainActivity.onScanResult(this.activity, (ScanIntentResult)result);
   }

   @Override
   public Object invoke(Object value) {
      // A null value throws NullPointerException on unboxing, and a non-Boolean value throws
      // ClassCastException.
      return MainActivity.onSyncFinished(this.activity, (Boolean)value);
   }
}
