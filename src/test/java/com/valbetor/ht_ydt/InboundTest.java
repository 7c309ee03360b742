/*
 * Drives the inbound, QC and inbound manual screens end to end under Robolectric, using taps,
 * typed text, P keys and scans. It then checks what the screens leave in Site's labels and
 * schedules, in PrintServer.printed and in WebApi moves. A scanned label string has four
 * '|'-separated fields, and the last is the label id that Site.label and Site.state look up; a
 * location scan ends in '|'. Scans sent with ScanManager.scan are followed by settle, so several
 * scans arrive before any reply is handled.
 */
package com.valbetor.ht_ydt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendelin.autoid.sdk.scan.ScanManager;
import com.valbetor.ht_ydt.lib.KeyMapping;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import standins.Handheld;
import standins.PrintServer;
import standins.Warehouse;
import standins.WebApi;

/** Inbound schedule by scan or by quantity, QC, inbound manual. */
@RunWith(RobolectricTestRunner.class)
public class InboundTest {

    private Handheld schedule(String menuButton, int row) throws Exception {
        // Opens the inbound menu, then the schedule screen behind menuButton, then the schedule at
        // row. As these tests use them, row 0 is I001 or Q001, row 1 is I002 and row 2 is I003.
        return Site.home().tap("btn_inbound").tap(menuButton).row(row);
    }

    @Test
    public void scheduleListFiltersBySupplierPartAndCompletion() throws Exception {
        // Choosing a supplier narrows the three schedules to the single order PO-002, and "All"
        // brings the three back.
        Handheld handheld = Site.home().tap("btn_inbound").tap("btn_inbound_sch").tap("txt_supplier")
                .choose("listView", "Thai Mold Parts");
        assertEquals(1, handheld.rows().size());
        assertTrue(handheld.rows().get(0).startsWith("PO-002"));

        handheld.tap("txt_supplier").choose("listView", "All");
        assertEquals(3, handheld.rows().size());

        // With I001 marked COMPLETED and the checkbox ticked, a scan of its part finds no row and
        // shows a toast.
        Site.schedule("I001").put("status", "COMPLETED");
        handheld.tap("checkBox").scan("P-1001|2026-12-15|0001|L00001");
        assertTrue(handheld.rows().isEmpty());
        assertEquals("Not found schedule", ShadowToast.getTextOfLatestToast());

        handheld.tap("checkBox");
        // Two scans arrive before settle, and the list ends filtered by the later one, part P-1002
        // of order PO-002.
        ScanManager.scan("P-1001|2026-12-15|0001|L00001");
        ScanManager.scan("P-1002|2026-12-16|0001|L00003");
        handheld.settle();
        assertEquals(1, handheld.rows().size());
        assertTrue(handheld.rows().get(0).startsWith("PO-002"));
    }

    @Test
    public void inboundByScanReceivesTheLabelsAndCompletesTheLine() throws Exception {
        Handheld handheld = schedule("btn_inbound_sch", 0)
                .scan("P-1001|2026-12-15|0001|L00001").scan("P-1001|2026-12-15|0002|L00002");
        // The two labels hold 60 + 40, which meets the planned 100, so the total reads
        // 100.00/100.00.
        assertEquals("100.00/100.00  PCS", handheld.text("txt_total"));

        // P4 confirms: the screen returns to the schedule list, both labels are put at WH-A1, and
        // I001 becomes COMPLETED.
        handheld.key(KeyMapping.P4);
        assertTrue(handheld.top() instanceof Schedule_Activity);
        assertEquals("2 WH-A1 60", Site.state("L00001"));
        assertEquals("2 WH-A1 40", Site.state("L00002"));
        assertEquals("COMPLETED", Site.schedule("I001").getString("status"));
        assertTrue(handheld.rows().get(0).contains("COMPLETED"));
    }

    @Test
    public void inboundByQuantityPrintsLabelsThatAreThenReceived() throws Exception {
        Handheld handheld = schedule("btn_inbound_sch", 1).type("edt_qty_ok", "45");
        // NG is the planned quantity less the OK quantity: typing 45 leaves 5.00, so I002 plans
        // 50.
        assertEquals("5.00", handheld.text("txt_qty_ng"));

        // P2 and Yes print two labels, both at status 1: the OK label L00101 carries 45 with
        // lbl_ng 0, and the NG label L00102 carries 5 with lbl_ng 1.
        handheld.key(KeyMapping.P2).answer("Yes");
        JSONObject ok = Site.label("L00101"), ng = Site.label("L00102");
        assertEquals("1 P-1002 45 0 PO-002", ok.getString("status") + " " + ok.getString("lbl_part_no") + " "
                + ok.getString("issue_qty") + " " + ok.getString("lbl_ng") + " " + ok.getString("lbl_order_no"));
        assertEquals("1 5 1", ng.getString("status") + " " + ng.getString("issue_qty") + " " + ng.getString("lbl_ng"));
        String lot = ok.getString("lot_no");
        // One message holds both labels, each as a format line followed by its payload line, and
        // ends in blank lines. The NG label uses the -NG format, and both labels share one lot.
        assertEquals("PST P01-LABEL\nP-1002|" + lot + "|0001|L00101\nPST P01-LABEL-NG\nP-1002|" + lot + "|0002|L00102\n\n\n\n",
                PrintServer.printed.get(0));

        // Scanning the two printed payloads receives them, the OK label to WH-A1 and the NG label
        // to NG-01.
        handheld.scan(ok.getString("payload")).scan(ng.getString("payload")).tap("btn_confirm");
        assertEquals("2 WH-A1 45", Site.state("L00101"));
        assertEquals("2 NG-01 5", Site.state("L00102"));
        assertEquals("COMPLETED", Site.schedule("I002").getString("status"));
    }

    @Test
    public void productionInboundIssuesTheMaterialsOfItsWorkOrder() throws Exception {
        // Confirming the scanned label of I003 also moves L00006, a label of its work order, to
        // PD-01 with state 3.
        schedule("btn_inbound_sch", 2).scan("FG-3001|2026-12-17|0001|L00005").tap("btn_confirm");

        assertEquals("2 WH-A2 10", Site.state("L00005"));
        assertEquals("3 PD-01 5", Site.state("L00006"));
    }

    @Test
    public void productionInboundRetriedAfterAFailedOutboundIsReceivedOnce() throws Exception {
        Handheld handheld = schedule("btn_inbound_sch", 2).scan("FG-3001|2026-12-17|0001|L00005");
        // A part number that does not match makes the material step fail after the scanned label
        // is received: L00005 is at WH-A2, while L00006 stays at state 2.
        Site.label("L00006").put("lbl_part_no", "R-0000");
        handheld.tap("btn_confirm");
        assertEquals("2 WH-A2 10", Site.state("L00005"));
        assertEquals("2 PD-01 5", Site.state("L00006"));

        Site.label("L00006").put("lbl_part_no", "R-2001");
        // After the part is set back, a second confirm issues L00006 and leaves action_act_qty at
        // 10, so the received label is not counted twice.
        handheld.answer("OK").tap("btn_confirm");
        assertEquals("3 PD-01 5", Site.state("L00006"));
        assertEquals("COMPLETED 10", Site.schedule("I003").getString("status") + " " + Site.schedule("I003").getString("action_act_qty"));
    }

    @Test
    public void inboundDetailTakesPartlyTypedAndFractionalQuantities() throws Exception {
        Handheld handheld = Site.home();
        Site.schedule("I001").put("qty", "0.3");
        // Plan 0.3 against labels of 0.1 and 0.2. In double arithmetic 0.1 + 0.2 is not exactly
        // 0.3, so completing the line needs the sum to be judged equal anyway.
        Site.label("L00001").put("issue_qty", "0.1").put("issue_stock_qty", "0.1");
        Site.label("L00002").put("issue_qty", "0.2").put("issue_stock_qty", "0.2");
        // A lone "." counts as no quantity, so NG shows the whole 0.30 and printing is refused.
        handheld.tap("btn_inbound").tap("btn_inbound_sch").row(0).type("edt_qty_ok", ".");
        assertEquals("0.30", handheld.text("txt_qty_ng"));
        handheld.tap("btn_print");
        assertTrue(handheld.dialogText().contains("Quantity is in error"));

        handheld.answer("OK").type("edt_qty_ok", "").scan("P-1001|2026-12-15|0001|L00001").scan("P-1001|2026-12-15|0002|L00002")
                .key(KeyMapping.P4);
        assertEquals("COMPLETED", Site.schedule("I001").getString("status"));
    }

    @Test
    public void inboundDetailRefusesWrongLabelsAndTotals() throws Exception {
        // Four refusals in turn: a label of another part, a label already at status 2, a confirm
        // below plan that leaves L00001 at status 1, and a second scan of the same label.
        Handheld handheld = schedule("btn_inbound_sch", 0).scan("P-1002|2026-12-16|0001|L00003");
        assertTrue(handheld.dialogText().contains("Parts No. not match!"));

        handheld.answer("OK").scan("P-1001|2026-12-10|0001|L00007");
        assertTrue(handheld.dialogText().contains("Invalid Label Status! : 2"));

        handheld.answer("OK").scan("P-1001|2026-12-15|0001|L00001").tap("btn_confirm");
        assertTrue(handheld.dialogText().contains("Total less than planned"));
        assertEquals("1", Site.label("L00001").getString("status"));

        handheld.answer("OK").scan("P-1001|2026-12-15|0001|L00001");
        assertTrue(handheld.dialogText().contains("This label has been scanned."));
        handheld.answer("Delete").key(KeyMapping.P3);
        assertEquals("0.00/100.00  PCS", handheld.text("txt_total"));
    }

    @Test
    public void qcMovesTheOrdersLabelsToTheQcLocationAndCompletesTheLine() throws Exception {
        // Two order labels of 20 and 10 are scanned, then the location "QC-01|"; P4 moves both
        // there and completes Q001 with 30.
        Handheld handheld = schedule("btn_qc_sch", 0).scan("P-1001|2026-12-10|0001|L00007")
                .scan("P-1001|2026-12-10|0002|L00008").scan("QC-01|").key(KeyMapping.P4);

        assertTrue(handheld.top() instanceof Schedule_Activity);
        assertEquals("2 QC-01 20", Site.state("L00007"));
        assertEquals("2 QC-01 10", Site.state("L00008"));
        assertEquals("COMPLETED 30", Site.schedule("Q001").getString("status") + " " + Site.schedule("Q001").getString("action_act_qty"));
        // The first move record has slip_divide 4 and names WH-A1, where the labels came from.
        JSONObject out = Warehouse.all(WebApi.data.moves).get(0);
        assertEquals("4 WH-A1 Warehouse A1", out.getString("slip_divide") + " " + out.getString("location_id") + " " + out.getString("location_name"));
    }

    @Test
    public void qcCountsLabelsAlreadyThereAndScansMadeBeforeAReply() throws Exception {
        Handheld handheld = schedule("btn_qc_sch", 0);
        // Both labels already sit at QC-01, so their 20 and 10 still count toward 30.00, but P4
        // writes no move at all.
        Site.label("L00007").put("last_location_id", "QC-01");
        Site.label("L00008").put("last_location_id", "QC-01");
        ScanManager.scan("P-1001|2026-12-10|0001|L00007");
        ScanManager.scan("P-1001|2026-12-10|0002|L00008");
        handheld.settle();
        assertEquals("30.00", handheld.text("txt_act_qty"));

        handheld.key(KeyMapping.P4);
        assertTrue(handheld.top() instanceof Schedule_Activity);
        assertEquals("COMPLETED 30", Site.schedule("Q001").getString("status") + " " + Site.schedule("Q001").getString("action_act_qty"));
        assertEquals(0, WebApi.data.moves.length());
    }

    @Test
    public void qcClearWaitsForARunningConfirm() throws Exception {
        Handheld handheld = schedule("btn_qc_sch", 0).scan("P-1001|2026-12-10|0001|L00007").scan("QC-01|");
        // Both clicks go through performClick with no settle between them, so clear is pressed
        // while the confirm is still running. Afterwards Q001 holds WORKING with 20, which shows
        // the confirm finished and was not undone.
        handheld.view("btn_confirm").performClick();
        handheld.view("btn_clear").performClick();
        handheld.settle();
        assertEquals("WORKING 20", Site.schedule("Q001").getString("status") + " " + Site.schedule("Q001").getString("action_act_qty"));
    }

    @Test
    public void quantitiesReadBackWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale uses a comma as the decimal separator, yet quantities must still show
        // as 5.00 and be stored as 45 and 5.
        Locale.setDefault(Locale.GERMANY);
        try {
            Handheld handheld = schedule("btn_inbound_sch", 1).type("edt_qty_ok", "45");
            assertEquals("5.00", handheld.text("txt_qty_ng"));
            handheld.key(KeyMapping.P2).answer("Yes");
            assertEquals("45 5", Site.label("L00101").getString("issue_qty") + " " + Site.label("L00102").getString("issue_qty"));

            // P1 twice backs out to the menu. The single label of 20 leaves Q001 WORKING at 20,
            // below its 30.
            handheld.key(KeyMapping.P1).key(KeyMapping.P1).tap("btn_qc_sch").row(0).scan("P-1001|2026-12-10|0001|L00007")
                    .scan("QC-01|").key(KeyMapping.P4);
            assertEquals("WORKING 20", Site.schedule("Q001").getString("status") + " " + Site.schedule("Q001").getString("action_act_qty"));
        } finally {
            // Restored in finally so the changed default locale does not leak into later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void qcRefusesLabelsOfAnotherOrderOrStatus() throws Exception {
        Handheld handheld = schedule("btn_qc_sch", 0).scan("P-1001|2026-12-15|0001|L00001");
        assertTrue(handheld.dialogText().contains("Invalid Label Status! : 1"));

        // L00099 is a copy of L00007 under another order, PO-777. The refusal names the schedule's
        // order, PO-009, and confirm stays disabled.
        WebApi.data.labels.put(new JSONObject(Site.label("L00007").toString()).put("id", "L00099").put("lbl_order_no", "PO-777"));
        handheld.answer("OK").scan("P-1001|2026-12-10|0001|L00099");
        assertTrue(handheld.dialogText().contains("Label doesn't match order_no.! : PO-009"));
        assertFalse(handheld.view("btn_confirm").isEnabled());
    }

    @Test
    public void inboundManualReceivesScannedLabelsAndPrintsTypedOnes() throws Exception {
        // Without a schedule, scanned labels are received straight away: the OK label goes to
        // WH-A1 and the NG label to NG-01.
        Handheld handheld = Site.home().tap("btn_inbound").tap("btn_inbound_manual")
                .scan("P-1002|2026-12-16|0001|L00003").scan("P-1002|2026-12-16|0002|L00004").tap("btn_confirm");
        assertEquals("2 WH-A1 25", Site.state("L00003"));
        assertEquals("2 NG-01 5", Site.state("L00004"));
        assertTrue(handheld.dialogText().contains("Operation Completed"));

        // Printing is refused until a part is chosen and an OK quantity other than empty or "." is
        // typed.
        handheld.answer("OK").tap("btn_print");
        assertTrue(handheld.dialogText().contains("Please select Part No."));
        handheld.answer("OK").tap("txt_part_no").choose("listView", "P-1001").tap("btn_print");
        assertTrue(handheld.dialogText().contains("Quantity is in error"));
        handheld.answer("OK").type("edt_qty_ok", ".").tap("btn_print");
        assertTrue(handheld.dialogText().contains("Quantity is in error"));

        // 12 OK and 3 NG give one label each, L00101 and L00102, with lbl_ng 0 and 1.
        handheld.answer("OK").type("edt_qty_ok", "12").type("edt_qty_ng", "3").tap("btn_print").answer("Yes");
        assertEquals("1 12 0", Site.label("L00101").getString("status") + " " + Site.label("L00101").getString("issue_qty")
                + " " + Site.label("L00101").getString("lbl_ng"));
        assertEquals("1 3 1", Site.label("L00102").getString("status") + " " + Site.label("L00102").getString("issue_qty")
                + " " + Site.label("L00102").getString("lbl_ng"));
        assertTrue(PrintServer.printed.get(0).startsWith("PST P01-LABEL\nP-1001|"));
    }
}
