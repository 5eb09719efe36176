/*
 * Receives a result from a WebView ValueCallback for ToolActivity. Kind 0 sends the value to the
 * reader handler, and any other kind sends it to the script handler.
 */
package com.wj5666619.tinyshell;

import android.webkit.ValueCallback;

public final class ToolValueCallback implements ValueCallback {
   public final int kind;
   public final ToolActivity activity;

   public ToolValueCallback(ToolActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onReceiveValue(Object value) {
      switch (this.kind) {
         case 0:
            // A null value passes the String cast and reaches the handler as null; any other
            // non-String value throws ClassCastException.
            ToolActivity.onReaderResult(this.activity, (String)value);
            return;
         default:
            ToolActivity.onScriptResult(this.activity, (String)value);
            return;
      }
   }
}
