/*
 * Robolectric tests that log a terminal in through Site.home and the Handheld helper. They check
 * the user and device shown on the home screen, the lookup tables that login loads into Settings,
 * the menu buttons and the printer setting. Each test starts from a fresh login, so the Settings
 * values checked are the ones loaded during that login.
 */
package com.valbetor.ht_ydt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbetor.ht_ydt.lib.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.Handheld;
import standins.PrintServer;

/** Log in, the home screen, the printer setting. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void typedUserLogsInAndHomeLoadsTheLists() throws Exception {
        // Site.home starts the servers, installs the config files and logs in U001, so the
        // Settings maps and lists are already filled when it returns.
        Handheld handheld = Site.home();

        assertTrue(handheld.top() instanceof MainActivity);
        assertEquals("User : Somchai Dee", handheld.text("txt_user"));
        assertEquals("Device : HT-01", handheld.text("txt_device"));
        assertEquals("Front Cover", Settings.getMap_item().get("P-1001").getItem_name());
        // The part number list begins with an All entry ahead of the real parts, as the category
        // list does.
        assertEquals("All", Settings.getData_part_no().get(0).getData());
        assertEquals("Siam Resin Co.", Settings.getMap_supplier().get("S001").getName());
        assertTrue(Settings.getList_location_ok().contains("WH-A1"));
        assertEquals("[NG-01]", Settings.getList_location_ng().toString());
        assertEquals("[All, PART, RESIN, PRODUCT]", Settings.getList_category().toString());
    }

    @Test
    public void scannedUserIdLogsIn() throws Exception {
        Site.home();
        // The scan fills the user ID field, so only the password is typed before login.
        Handheld handheld = Handheld.start().scan("U002").type("edt_password", "5678").tap("btn_login");

        assertEquals("User : Malee Suk", handheld.text("txt_user"));
    }

    @Test
    public void emptyFieldOrWrongPasswordIsRefused() throws Exception {
        Site.home();
        // The password is left empty to reach the incomplete-form dialog.
        Handheld handheld = Handheld.start().type("edt_userid", "U001").tap("btn_login");
        assertTrue(handheld.dialogText().contains("Please complete the information"));

        handheld.answer("OK").type("edt_password", "9999").tap("btn_login");
        assertTrue(handheld.top() instanceof Login_Activity);
        assertTrue(handheld.dialogText().contains("Invalid username or password"));
        assertTrue(handheld.view("btn_login").isEnabled());

        // Pointing web_api at a path with no service makes the login response fail to parse, so
        // the dialog shows the JSONArray error and the login button is enabled again for another
        // try.
        Settings.getMgmtList().put("web_api", "http://127.0.0.1:18080/nowhere");
        handheld.answer("OK").type("edt_password", "1234").tap("btn_login");
        assertTrue(handheld.top() instanceof Login_Activity);
        assertTrue(handheld.dialogText().contains("JSONArray"));
        assertTrue(handheld.view("btn_login").isEnabled());
    }

    @Test
    public void homeOpensTheMenus() throws Exception {
        Handheld handheld = Site.home().tap("btn_inbound");
        assertTrue(handheld.top() instanceof InboundMenu_Activity);
        // imb_back returns to the home screen before each next menu button is tapped.
        handheld.tap("imb_back").tap("btn_outbound");
        assertTrue(handheld.top() instanceof OutboundMenu_Activity);
        handheld.tap("imb_back").tap("btn_stock_management");
        assertTrue(handheld.top() instanceof StockMenu_Activity);
    }

    @Test
    public void printerSettingSavesThePrinter() throws Exception {
        Handheld handheld = Site.home().tap("btn_printer_setting");
        assertEquals("P01", handheld.text("edt_printer"));

        // Saving both updates Settings and rewrites Settings.csv in the app's files directory, so
        // the new printer survives a restart.
        handheld.type("edt_printer", "P07").tap("btn_ok");
        assertEquals("P07", Settings.getPrinter());
        assertTrue(Site.read(handheld.top().getFilesDir() + "/Settings.csv").contains("printer,P07\n"));

        // A manual inbound print then carries the saved printer name in the command sent to
        // PrintServer, which shows the setting reaches printing.
        handheld.tap("btn_inbound").tap("btn_inbound_manual").tap("txt_part_no").choose("listView", "P-1001")
                .type("edt_qty_ok", "5").tap("btn_print");
        assertTrue(PrintServer.printed.get(0).startsWith("PST P07-LABEL\nP-1001|"));
    }
}
