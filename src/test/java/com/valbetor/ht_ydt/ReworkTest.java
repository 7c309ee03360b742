/*
 * Robolectric tests for product rework into part labels, in OK and NG form, and for NG in process,
 * which takes parts out of stock into NG labels. Each test logs in through Site.home, scans a
 * product label with Handheld and confirms, then reads the new labels back through Site. New
 * labels are numbered from L00101 upward in the order created, and newLabel joins a label's part,
 * quantity, NG flag and Site.state into one string.
 */
package com.valbetor.ht_ydt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbetor.ht_ydt.lib.KeyMapping;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import standins.Handheld;
import standins.PrintServer;
import standins.Warehouse;
import standins.WebApi;

/** Inbound rework OK and NG, NG in process. */
@RunWith(RobolectricTestRunner.class)
public class ReworkTest {

    /** The label's part, quantity, NG flag and state, e.g. "P-1001 4 0 2 WH-A1 4". */
    private static String newLabel(String id) throws Exception {
        JSONObject label = Site.label(id);
        return label.getString("lbl_part_no") + " " + label.getString("issue_qty") + " " + label.getString("lbl_ng") + " " + Site.state(id);
    }

    @Test
    public void reworkTurnsAProductLabelIntoLabelsOfItsParts() throws Exception {
        Handheld handheld = Site.home().tap("btn_inbound").tap("btn_inbound_rework").scan("FG-3001|2026-12-12|0001|L00013");
        // The part rows carry the current date, so the expected text is built from LocalDate.now.
        String today = java.time.LocalDate.now().toString();
        assertEquals("[1 Front Cover " + today + " 4.0 PCS, 2 Back Cover " + today + " 8.0 PCS]", handheld.rows().toString());

        // P4 confirms the whole rework, and Yes accepts the prompt.
        handheld.key(KeyMapping.P4).answer("Yes");
        assertTrue(handheld.dialogText().contains("Operation Completed"));
        // OK rework makes labels with the NG flag 0 in stock location WH-A1, one for each part
        // row.
        assertEquals("P-1001 4 0 2 WH-A1 4", newLabel("L00101"));
        assertEquals("P-1002 8 0 2 WH-A1 8", newLabel("L00102"));
        // The product label is taken out of stock as status 3.
        assertEquals("3", Site.label("L00013").getString("status"));
        assertTrue(PrintServer.printed.get(0).startsWith("PST P01-LABEL\nP-1001|"));
    }

    @Test
    public void reworkNgPutsTheTypedPartsInTheNgArea() throws Exception {
        Handheld handheld = Site.home().tap("btn_inbound").tap("btn_inbound_rework_ng").scan("FG-3001|2026-12-12|0002|L00014");
        // NG rework defaults to NG-01, the only NG location loaded at login.
        assertEquals("NG-01", ((android.widget.Spinner) handheld.view("spinner_location")).getSelectedItem());

        // Only row 1 gets a quantity, so only that part gets a label, flagged NG and in the NG
        // label layout.
        handheld.row(1).type("edtc_qty", "2").tap("btn_ok").tap("btn_confirm").answer("Yes").answer("Yes");
        assertEquals("P-1002 2 1 2 NG-01 2", newLabel("L00101"));
        assertEquals("LABEL-NG", Site.label("L00101").getString("content_label"));
        assertEquals("3", Site.label("L00014").getString("status"));
    }

    @Test
    public void reworkRefusesWrongLabelsAndLocations() throws Exception {
        // A location QR is refused before a product label has been scanned.
        Handheld handheld = Site.home().tap("btn_inbound").tap("btn_inbound_rework").scan("WH-A1|");
        assertTrue(handheld.dialogText().contains("Please scan label!"));

        handheld.answer("OK").scan("FG-3001|2026-12-17|0001|L00005");
        // L00005 has status 1, and the status is added to the message.
        assertTrue(handheld.dialogText().contains("Invalid Label Status! : 1"));

        // After a valid product label, scanning a part label is refused.
        handheld.answer("OK").scan("FG-3001|2026-12-12|0001|L00013").scan("P-1001|2026-12-10|0001|L00007");
        assertTrue(handheld.dialogText().contains("Parts not match!"));

        // An unknown location is refused, and the known WH-A2 carrying a part field is refused as
        // not matching.
        handheld.answer("OK").scan("XX-99|");
        assertTrue(handheld.dialogText().contains("Location not found!"));
        handheld.answer("OK").scan("WH-A2|P-1001");
        assertTrue(handheld.dialogText().contains("Location not match!"));
    }

    @Test
    public void ngInProcessTakesThePartsFromStockIntoNgLabelsOnce() throws Exception {
        // NG in process takes 3 from L00007 (20 down to 17) into a new NG label at NG-01, and
        // posts a move whose order number starts with NG-IP.
        Handheld handheld = Site.home().tap("btn_outbound").tap("btn_ng_in_process").scan("FG-3001|2026-12-17|0001|L00005")
                .row(0).type("edtc_qty", "3").tap("btn_ok").tap("btn_confirm").answer("Yes").answer("Yes");
        assertEquals("P-1001 3 1 2 NG-01 3", newLabel("L00101"));
        assertEquals("2 WH-A1 17", Site.state("L00007"));
        JSONObject out = Warehouse.all(WebApi.data.moves).get(0);
        assertTrue(out.getString("order_no").startsWith("NG-IP "));

        // The second run ends with No, yet L00011 loses 2 and L00102 is made while L00007 stays at
        // 17, so the earlier 3 are not taken again.
        handheld.answer("OK").scan("FG-3001|2026-12-17|0001|L00005").row(1).type("edtc_qty", "2").tap("btn_ok")
                .tap("btn_confirm").answer("No");
        assertEquals("2 WH-A1 17", Site.state("L00007"));
        assertEquals("2 WH-A1 28", Site.state("L00011"));
        assertEquals("P-1002 2 1 2 NG-01 2", newLabel("L00102"));
    }

    @Test
    public void reworkAndNgInProcessWorkWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Handheld handheld = Site.home().tap("btn_inbound").tap("btn_inbound_rework").scan("FG-3001|2026-12-12|0001|L00013");
            // Rework rows keep a dot in the quantity whatever the locale.
            assertTrue(handheld.rows().get(1).endsWith(" 8.0 PCS"));

            handheld.key(KeyMapping.P1).tap("imb_back").tap("btn_outbound").tap("btn_ng_in_process").scan("FG-3001|2026-12-17|0001|L00005")
                    .row(0).type("edtc_qty", "3").tap("btn_ok").tap("btn_confirm").answer("Yes").answer("Yes");
            // The NG in process quantity is accepted under the comma locale.
            assertEquals("P-1001 3 1 2 NG-01 3", newLabel("L00101"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void partlyTypedQuantitiesAreRefusedAndClearWaitsForTheConfirm() throws Exception {
        // A lone dot as quantity brings up the quantity error dialog in both rework NG and NG in
        // process.
        Handheld handheld = Site.home().tap("btn_inbound").tap("btn_inbound_rework_ng").scan("FG-3001|2026-12-12|0002|L00014")
                .row(1).type("edtc_qty", ".").tap("btn_ok");
        assertTrue(handheld.dialogText().contains("Quantity is in error"));

        handheld.answer("OK").key(KeyMapping.P1).tap("imb_back").tap("btn_outbound").tap("btn_ng_in_process")
                .scan("FG-3001|2026-12-17|0001|L00005").row(0).type("edtc_qty", ".").tap("btn_ok");
        assertTrue(handheld.dialogText().contains("Quantity is in error"));

        handheld.answer("OK").row(0).type("edtc_qty", "3").tap("btn_ok");
        // Confirm then clear before the looper runs, and the confirm still completes.
        handheld.view("btn_confirm").performClick();
        handheld.view("btn_clear").performClick();
        handheld.settle();
        handheld.answer("Yes").answer("Yes");
        assertEquals("P-1001 3 1 2 NG-01 3", newLabel("L00101"));
    }

    @Test
    public void ngInProcessRefusesMoreThanTheStock() throws Exception {
        // 31 is more than L00007's 20.
        Handheld handheld = Site.home().tap("btn_outbound").tap("btn_ng_in_process").scan("FG-3001|2026-12-17|0001|L00005")
                .row(0).type("edtc_qty", "31").tap("btn_ok").tap("btn_confirm");

        assertTrue(handheld.dialogText().contains("There is not enough stock."));
        // The refusal leaves the label untouched and posts no move.
        assertEquals("2 WH-A1 20", Site.state("L00007"));
        assertEquals(0, WebApi.data.moves.length());
    }
}
