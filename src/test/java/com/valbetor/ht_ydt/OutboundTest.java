/*
 * Robolectric tests for the outbound screens: delivery and work schedule picking, injection with
 * virgin and crusher resin, outbound manual, and their refusals. Each test logs in through
 * Site.home, walks the menus with Handheld and scans label QR strings of four pipe-separated
 * fields ending in the label id. It then reads the resulting label and schedule records back from
 * WebApi through Site. Site.state strings read as status, location and stock quantity, and the
 * printed label commands come from PrintServer.
 */
package com.valbetor.ht_ydt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import com.valbetor.ht_ydt.lib.KeyMapping;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import standins.Handheld;
import standins.PrintServer;

/** Outbound delivery and work schedules, injection, outbound manual. */
@RunWith(RobolectricTestRunner.class)
public class OutboundTest {

    /**
     * Opens the given schedule list from the outbound menu and selects the row at the given index.
     */
    private Handheld line(String menuButton, int row) throws Exception {
        return Site.home().tap("btn_outbound").tap(menuButton).row(row);
    }

    @Test
    public void deliveryPicksInFifoOrderAndRelabelsEachPartlyPickedBox() throws Exception {
        Handheld handheld = line("btn_delivery_outbound", 0);
        // Moving L00012 to WH-A2 first shows that a remainder label takes its parent's location:
        // L00104 ends up in WH-A2.
        Site.label("L00012").put("last_location_id", "WH-A2");
        // 25 of L00011's 30 are taken against a need of 40, so the second scan pre-fills the
        // remaining 15.
        handheld.scan("P-1002|2026-12-05|0001|L00011").type("edtc_qty", "25").tap("btn_ok").scan("P-1002|2026-12-08|0001|L00012");
        assertEquals("15.00", handheld.text("edtc_qty"));

        // P4 confirms the pick, and the two Yes answers accept the prompts that follow, after
        // which the screen returns to the schedule list.
        handheld.tap("btn_ok").key(KeyMapping.P4).answer("Yes").answer("Yes");
        assertTrue(handheld.top() instanceof Schedule_Activity);
        // 25 plus 15 reaches the required 40, so the schedule completes.
        assertEquals("COMPLETED 40", Site.schedule("D001").getString("status") + " " + Site.schedule("D001").getString("action_act_qty"));
        // Each picked label goes to status 3 and a new status-2 label takes the part picked:
        // L00011's 30 becomes L00101 with 25 shipped and L00102 with 5 left, and L00012's 30 is
        // split 15 and 15 the same way.
        assertEquals("3 WH-A1 30", Site.state("L00011"));
        assertEquals("3 WH-A1 25", Site.state("L00101"));
        assertEquals("2 WH-A1 5", Site.state("L00102"));
        assertEquals("3 WH-A2 15", Site.state("L00103"));
        assertEquals("2 WH-A2 15", Site.state("L00104"));
        // The first print job starts with the remainder label, sent with the printer's LABEL-RE
        // command.
        assertTrue(PrintServer.printed.get(0).startsWith("PST P01-LABEL-RE\nP-1002|2026-12-05|0002|L00101\nPST P01-LABEL\n"));
    }

    @Test
    public void workPickGoesIntoTheProductionLine() throws Exception {
        // A work pick answers No and then Yes to the two prompts.
        Handheld handheld = line("btn_outbound_work", 1).scan("P-1001|2026-12-10|0001|L00007").tap("btn_ok")
                .scan("P-1001|2026-12-10|0002|L00008").tap("btn_ok").tap("btn_confirm").answer("No").answer("Yes");

        assertTrue(handheld.top() instanceof Schedule_Activity);
        // Work picks move stock to the production line PD-01 at status 2 instead of shipping it,
        // and L00102 keeps the unpicked 5 in WH-A1.
        assertEquals("2 PD-01 20", Site.state("L00007"));
        assertEquals("2 PD-01 5", Site.state("L00101"));
        assertEquals("2 WH-A1 5", Site.state("L00102"));
        // New labels made by a work pick record the schedule they served in ref_sch_id.
        assertEquals("W002", Site.label("L00101").getString("ref_sch_id"));
        assertEquals("COMPLETED", Site.schedule("W002").getString("status"));
        // Counting the PST prefixes shows the first print job holds a single label command.
        assertEquals(1, PrintServer.printed.get(0).split("PST ").length - 1);
    }

    @Test
    public void workListHidesALineWhoseProductIsOverstocked() throws Exception {
        Handheld handheld = Site.home().tap("btn_outbound").tap("btn_outbound_work");

        // The overstocked product's line WO-003 is left out, leaving two rows.
        assertEquals(2, handheld.rows().size());
        assertFalse(handheld.rows().toString().contains("WO-003"));
    }

    @Test
    public void injectionSplitsVirginAndCrusherAndResumesLocked() throws Exception {
        // The crusher switch splits the 60 KG line into 54 virgin and 6 crusher, the 10 percent
        // rate checked at the end.
        Handheld handheld = line("btn_outbound_work", 0).tap("switch_crusher");
        assertEquals("0.00/54.00 KG", handheld.text("txt_total"));
        assertEquals("0.00/6.00 KG", handheld.text("txt_total_crusher"));

        // L00015 gives 25 KG of virgin, and L00018's crusher is cut to the 6 KG still needed,
        // which leaves 4 on a new label.
        handheld.scan("R-2001|2026-11-20|0001|L00015").tap("btn_ok").scan("R-2002|2026-11-15|0001|L00018").tap("btn_ok")
                .tap("btn_confirm").answer("No").answer("Yes");
        // The remainder label prints with the LABEL-RE command followed by blank trailing lines.
        assertEquals("PST P01-LABEL-RE\nR-2002|2026-11-15|0002|L00101\n\n\n\n", PrintServer.printed.get(0));
        JSONObject line = Site.schedule("W001");
        // 31 is 25 virgin plus 6 crusher out of 60, so the line stays WORKING with the 10 percent
        // ratio stored.
        assertEquals("WORKING 31 10 25 6", line.getString("status") + " " + line.getString("action_act_qty") + " "
                + line.getString("crusher_ratio") + " " + line.getString("virgin_qty") + " " + line.getString("crusher_qty"));
        assertEquals("2 PD-01 25", Site.state("L00015"));
        assertEquals("2 PD-01 6", Site.state("L00101"));
        assertEquals("2 WH-B1 4", Site.state("L00102"));

        // Reopening the line restores the stored split: the switch stays on but disabled, the rate
        // is 10, and the crusher total already shows 6 of 6.
        handheld.row(0);
        Switch crusher = (Switch) handheld.view("switch_crusher");
        assertTrue(crusher.isChecked());
        assertFalse(crusher.isEnabled());
        assertEquals("10", ((Spinner) handheld.view("spinner_percent_rate")).getSelectedItem());
        assertEquals("6.00/6.00 KG", handheld.text("txt_total_crusher"));
    }

    @Test
    public void outboundManualRelabelsTheRestOfAPartlyPickedLabel() throws Exception {
        // L00012 is scanned twice in a row to bring up the already-scanned dialog.
        Handheld handheld = Site.home().tap("btn_outbound").tap("btn_outbound_manual")
                .scan("P-1002|2026-12-05|0001|L00011").row(0).type("edtc_qty", "12").tap("btn_ok")
                .scan("P-1002|2026-12-08|0001|L00012").scan("P-1002|2026-12-08|0001|L00012");
        assertTrue(handheld.dialogText().contains("This label has been scanned."));
        handheld.answer("Continue").row(1).type("edtc_qty", "5").tap("btn_ok");
        // 12 from the first label plus 5 from the second.
        assertEquals("17.00", handheld.text("txt_total"));
        assertTrue(handheld.rows().get(1).startsWith("2 2026-12-08"));

        handheld.tap("btn_confirm").answer("Yes").answer("Yes");
        assertTrue(handheld.dialogText().contains("Outbound Completed"));
        assertEquals("3 WH-A1 30", Site.state("L00011"));
        assertEquals("3 WH-A1 30", Site.state("L00012"));
        // Remainder labels: 30 minus 12 leaves 18, and 30 minus 5 leaves 25.
        assertEquals("2 WH-A1 18", Site.state("L00102"));
        assertEquals("2 WH-A1 25", Site.state("L00104"));
        assertEquals(4, PrintServer.printed.get(0).split("PST ").length - 1);
        // The list and total reset once the outbound is done.
        assertEquals("0", handheld.text("txt_total"));
    }

    @Test
    public void outboundRefusesOtherPartsDuplicatesAndBadQuantities() throws Exception {
        Handheld handheld = line("btn_delivery_outbound", 0).scan("P-1001|2026-12-10|0001|L00007");
        assertTrue(handheld.dialogText().contains("Part No. not match!!"));

        // Each bad quantity is typed against L00011, which holds 30: zero, 31 over the label, and
        // a lone dot that fails number parsing and shows the exception text.
        handheld.answer("OK").scan("P-1002|2026-12-05|0001|L00011").type("edtc_qty", "0").tap("btn_ok");
        assertEquals("Can't enter the ZERO qty! ", handheld.text("txt_message"));
        handheld.type("edtc_qty", "31").tap("btn_ok");
        assertEquals("Can't enter the EXCEED qty! ", handheld.text("txt_message"));
        handheld.type("edtc_qty", ".").tap("btn_ok");
        assertTrue(handheld.dialogText().contains("For input string"));
        handheld.answer("OK");
        // A second scan of a label already accepted is refused.
        handheld.type("edtc_qty", "30").tap("btn_ok").scan("P-1002|2026-12-05|0001|L00011");
        assertTrue(handheld.dialogText().contains("Duplicated scan Label!!"));

        // L00003 has status 1, so outbound manual refuses it.
        Handheld manual = Site.home().tap("btn_outbound").tap("btn_outbound_manual").scan("P-1002|2026-12-16|0001|L00003");
        assertTrue(manual.dialogText().contains("Invalid Label Status!!"));
        manual.answer("OK").scan("P-1001|2026-12-10|0001|L00007").row(0).type("edtc_qty", "0.00").tap("btn_ok");
        // Outbound manual words its quantity messages differently and shows the parse failure in
        // txt_message rather than in a dialog.
        assertEquals("Cannot enter the ZERO qty! ", manual.text("txt_message"));
        manual.type("edtc_qty", ".").tap("btn_ok");
        assertEquals("Invalid qty! ", manual.text("txt_message"));
        // Clear hides the quantity editor.
        manual.tap("btn_clear");
        assertEquals(View.GONE, manual.view("layout_edit").getVisibility());
    }

    @Test
    public void outboundManualConfirmRunsOnceAndWaitsForThePrint() throws Exception {
        Handheld handheld = Site.home().tap("btn_outbound").tap("btn_outbound_manual")
                .scan("P-1002|2026-12-05|0001|L00011").row(0).type("edtc_qty", "12").tap("btn_ok");
        // Two clicks queued before the main looper runs must start only one confirm, and settle
        // runs the queued work.
        handheld.view("btn_confirm").performClick();
        handheld.view("btn_confirm").performClick();
        handheld.settle();
        handheld.answer("Yes");
        // After the first Yes, confirm stays disabled until the print step ends.
        assertFalse(handheld.view("btn_confirm").isEnabled());

        handheld.answer("Yes");
        assertTrue(handheld.dialogText().contains("Outbound Completed"));
        // One print job and no L00103 show the second click created no second set of labels.
        assertEquals(1, PrintServer.printed.size());
        assertNull(Site.label("L00103"));
    }

    @Test
    public void clearWaitsForARunningConfirm() throws Exception {
        Handheld handheld = line("btn_delivery_outbound", 0).scan("P-1002|2026-12-05|0001|L00011").type("edtc_qty", "25").tap("btn_ok");
        // Clear is clicked while confirm is still pending, and the confirm still completes.
        handheld.view("btn_confirm").performClick();
        handheld.view("btn_clear").performClick();
        handheld.settle();
        handheld.answer("Yes").answer("Yes");
        // The 25 picked were posted, out of the 40 needed.
        assertEquals("WORKING 25", Site.schedule("D001").getString("status") + " " + Site.schedule("D001").getString("action_act_qty"));

        Handheld manual = Site.home().tap("btn_outbound").tap("btn_outbound_manual").scan("P-1002|2026-12-08|0001|L00012")
                .row(0).type("edtc_qty", "12").tap("btn_ok");
        manual.view("btn_confirm").performClick();
        manual.view("btn_clear").performClick();
        manual.settle();
        manual.answer("Yes").answer("Yes");
        // The manual confirm also completed despite the clear, so L00012 is out of stock.
        assertEquals("3 WH-A1 30", Site.state("L00012"));
    }

    @Test
    public void injectionRefusesAConfirmWithoutAScanAndAPartlyTypedQuantity() throws Exception {
        Handheld handheld = Site.home().tap("btn_outbound").tap("btn_outbound_work");
        // With every listed resin label at status 3, nothing can be picked, and confirm must
        // refuse while leaving its button enabled.
        for (String id : new String[] {"L00006", "L00015", "L00016", "L00017"}) {
            Site.label(id).put("status", "3");
        }
        handheld.row(0).tap("btn_confirm");
        assertTrue(handheld.dialogText().contains("Please scan label!"));
        assertTrue(handheld.view("btn_confirm").isEnabled());

        for (String id : new String[] {"L00006", "L00015", "L00016", "L00017"}) {
            Site.label(id).put("status", "2");
        }
        // P1 leaves the screen, and reopening the row with the labels back at status 2 still
        // refuses a confirm with nothing scanned.
        handheld.answer("OK").key(KeyMapping.P1).row(0).tap("btn_confirm");
        assertTrue(handheld.dialogText().contains("Please scan label!"));
        assertTrue(handheld.view("btn_confirm").isEnabled());

        handheld.answer("OK").scan("R-2001|2026-11-20|0001|L00015").type("edtc_qty", ".").tap("btn_ok");
        assertTrue(handheld.dialogText().contains("For input string"));
    }

    @Test
    public void pickedQuantitiesReadBackWhereTheDecimalSeparatorIsAComma() throws Exception {
        // Under the German locale totals are formatted with commas, and btn_ok must still accept
        // the pre-filled quantity written that way, which the totals then show.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Handheld handheld = line("btn_delivery_outbound", 0).scan("P-1002|2026-12-05|0001|L00011").tap("btn_ok");
            assertEquals("30,00/40,00 PCS", handheld.text("txt_total"));

            handheld.key(KeyMapping.P1).tap("imb_back").tap("btn_outbound_work").row(0).scan("R-2001|2026-11-20|0001|L00015").tap("btn_ok");
            assertEquals("25,00/60,00 KG", handheld.text("txt_total"));
        } finally {
            // Restores the default locale so later tests in the same JVM keep their formatting.
            Locale.setDefault(locale);
        }
    }
}
