/*
 * Pins this tool screen to slot 2 by overriding ToolActivity's getSlot.
 */
package com.wj5666619.tinyshell;

public final class ToolActivity2 extends ToolActivity {
    @Override public int getSlot() {
        return 2;
    }
}
