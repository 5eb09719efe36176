/*
 * Pins this tool screen to slot 1 by overriding ToolActivity's getSlot.
 */
package com.wj5666619.tinyshell;

public final class ToolActivity1 extends ToolActivity {
    @Override public int getSlot() {
        return 1;
    }
}
