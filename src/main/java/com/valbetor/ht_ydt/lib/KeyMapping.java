package com.valbetor.ht_ydt.lib;

import android.view.KeyEvent;

/**
 * The terminal's programmable keys. P1 to P4 send consecutive key codes, so a screen can test
 * the range P1..P4 before it looks a code up.
 */
public enum KeyMapping {
    P1(KeyEvent.KEYCODE_F1),
    P2(KeyEvent.KEYCODE_F2),
    P3(KeyEvent.KEYCODE_F3),
    P4(KeyEvent.KEYCODE_F4);

    private final int id;

    KeyMapping(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static KeyMapping fromId(int id) {
        for (KeyMapping key : values()) {
            if (key.id == id) {
                return key;
            }
        }
        return null;
    }
}
