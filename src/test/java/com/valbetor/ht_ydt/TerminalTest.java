package com.valbetor.ht_ydt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.Handheld;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {

    @Test
    public void theLauncherOpensTheLoginScreen() throws Exception {
        Handheld handheld = Handheld.start();

        assertTrue(handheld.top() instanceof Login_Activity);
        assertEquals("User ID", ((android.widget.EditText) handheld.view("edt_userid")).getHint().toString());
        assertEquals("", handheld.text("edt_password"));
        assertEquals("Login", handheld.text("btn_login"));
    }

    @Test
    public void aScanLandsInTheUserIdField() throws Exception {
        // start releases the scanner stub first, so only listeners added since then receive this
        // text.
        Handheld handheld = Handheld.start().scan("U001");

        assertEquals("U001", handheld.text("edt_userid"));
    }
}
