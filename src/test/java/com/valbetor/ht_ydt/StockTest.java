/*
 * Robolectric tests for the stock screens: stock check, change location and stocktaking. Each test
 * logs in through Site.home, opens the stock menu and scans labels or location QRs of the form
 * location|. Results are read from the screen's rows and from the moves and stocktaking records
 * WebApi received.
 */
package com.valbetor.ht_ydt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendelin.autoid.sdk.scan.ScanManager;
import com.valbetor.ht_ydt.lib.KeyMapping;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standins.Handheld;
import standins.Warehouse;
import standins.WebApi;

/** Stock check, change location, stocktaking. */
@RunWith(RobolectricTestRunner.class)
public class StockTest {

    /**
     * Logs in and opens the stock management menu.
     */
    private Handheld stockMenu() throws Exception {
        return Site.home().tap("btn_stock_management");
    }

    @Test
    public void stockCheckShowsAPartsLotsByPickOrScan() throws Exception {
        // Choosing P-1002 lists its two lots, and the total is 30 plus 30.
        Handheld handheld = stockMenu().tap("btn_stock_check").tap("txt_part_no").choose("listView", "P-1002");
        assertEquals(Arrays.asList("1 2026-12-05 WH-A1 1 30.00", "2 2026-12-08 WH-A1 1 30.00"), handheld.rows());
        assertEquals("60.00", handheld.text("txt_total"));

        // Scanning a label narrows the list to that label's lot.
        handheld.scan("P-1001|2026-12-10|0001|L00007");
        assertEquals(Arrays.asList("1 2026-12-10 WH-A1 2 30.00"), handheld.rows());

        // P3 clears the list and the total.
        handheld.key(KeyMapping.P3);
        assertEquals("0.00", handheld.text("txt_total"));
        assertTrue(handheld.rows().isEmpty());

        // A label QR with three fields is refused.
        handheld.scan("P-1001|2026-12-10|L00007");
        assertTrue(handheld.dialogText().contains("Invalid QR code!"));
        // Choosing All leaves the part field empty.
        handheld.answer("OK").scan("R-2002|x|y|z").tap("txt_part_no").choose("listView", "All");
        assertEquals("", handheld.text("txt_part_no"));

        // Two scans are queued through ScanManager before settle, and the list ends up matching
        // P-1002, the later one, with both its lots totalling 60.
        ScanManager.scan("P-1001|2026-12-10|0001|L00007");
        ScanManager.scan("P-1002|2026-12-05|0001|L00011");
        handheld.settle();
        assertEquals(Arrays.asList("1 2026-12-05 WH-A1 1 30.00", "2 2026-12-08 WH-A1 1 30.00"), handheld.rows());
        assertEquals("60.00", handheld.text("txt_total"));
    }

    @Test
    public void changeLocationMovesALabelThatTheNextStockCheckShows() throws Exception {
        Handheld handheld = stockMenu().tap("btn_change_location").scan("P-1002|2026-12-05|0001|L00011");
        // The old location is taken from the scanned label.
        assertEquals("WH-A1", handheld.text("txt_old_location"));

        handheld.choose("spinner_new_location", "WH-A2").key(KeyMapping.P4);
        assertTrue(handheld.dialogText().contains("Location changed!!"));
        assertEquals("2 WH-A2 30", Site.state("L00011"));
        List<JSONObject> moves = Warehouse.all(WebApi.data.moves);
        // A location change posts two moves, first slip_divide 4 out of WH-A1 with its name, then
        // slip_divide 3 into WH-A2.
        assertEquals("4 WH-A1 Warehouse A1", moves.get(0).getString("slip_divide") + " " + moves.get(0).getString("location_id")
                + " " + moves.get(0).getString("location_name"));
        assertEquals("3 WH-A2", moves.get(1).getString("slip_divide") + " " + moves.get(1).getString("location_id"));

        // The next stock check shows the label at its new location.
        handheld.answer("OK").key(KeyMapping.P1).tap("btn_stock_check").scan("P-1002|2026-12-05|0001|L00011");
        assertEquals("1 2026-12-05 WH-A2 1 30.00", handheld.rows().get(0));
    }

    @Test
    public void changeLocationTakesOnlyLabelsInStock() throws Exception {
        // A label not at status 2 is refused with its status in the message.
        Handheld handheld = stockMenu().tap("btn_change_location").scan("P-1002|2026-12-16|0001|L00003");
        assertTrue(handheld.dialogText().contains("Invalid Label Status! : 1"));

        handheld.answer("OK").scan("WH-A1|");
        assertTrue(handheld.dialogText().contains("Invalid QR code!"));
        // Neither refusal posts a move.
        assertEquals(0, WebApi.data.moves.length());
    }

    @Test
    public void stocktakingCountsTheLabelsOfALocation() throws Exception {
        // Location first, then labels; the repeated L00012 scan brings up the already-scanned
        // dialog, and Continue goes on.
        Handheld handheld = stockMenu().tap("btn_stocktaking").scan("WH-A1|").scan("P-1002|2026-12-05|0001|L00011")
                .scan("P-1002|2026-12-08|0001|L00012").scan("P-1002|2026-12-08|0001|L00012");
        assertTrue(handheld.dialogText().contains("This Label has been scanned."));

        handheld.answer("Continue").key(KeyMapping.P4);
        assertTrue(handheld.dialogText().contains("Insert stocktaking completed!!"));
        assertTrue(handheld.rows().get(0).endsWith("OK") && handheld.rows().get(1).endsWith("OK"));
        // P4 inserts one stocktaking record per scanned label, with the label's quantity, the
        // location and the user who logged in.
        JSONObject count = Warehouse.all(WebApi.data.stocktaking).get(1);
        assertEquals("L00012 WH-A1 30 U001", count.getString("label_id") + " " + count.getString("location_id") + " "
                + count.getString("qty") + " " + count.getString("create_user_id"));

        // A new count of WH-A1 with a P-1001 label is confirmed through btn_confirm and gives one
        // NG row and one OK row.
        handheld.answer("OK").tap("btn_clear").scan("WH-A1|").scan("P-1002|2026-12-05|0001|L00011")
                .scan("P-1001|2026-12-10|0001|L00007").tap("btn_confirm");
        assertTrue(handheld.rows().get(0).endsWith("NG"));
        assertTrue(handheld.rows().get(1).endsWith("OK"));

        handheld.tap("btn_clear").scan("WH-A2|").scan("P-1001|2026-12-10|0002|L00008");
        // Clear clicked while confirm is pending still leaves the list empty once everything
        // settles.
        handheld.view("btn_confirm").performClick();
        handheld.view("btn_clear").performClick();
        handheld.settle();
        assertTrue(handheld.rows().isEmpty());
    }

    @Test
    public void stocktakingRefusesScansOutOfOrder() throws Exception {
        // Scanning a label before any location is refused.
        Handheld handheld = stockMenu().tap("btn_stocktaking").scan("P-1002|2026-12-05|0001|L00011");
        assertTrue(handheld.dialogText().contains("Please scan location!!"));

        handheld.answer("OK").scan("XX-99|");
        assertTrue(handheld.dialogText().contains("Location not found!!"));

        // Once a location is set, scanning another location is refused.
        handheld.answer("OK").scan("WH-A1|").scan("P-1002|2026-12-05|0001|L00011").scan("WH-A2|");
        assertTrue(handheld.dialogText().contains("Can't change location!!"));

        // A label QR missing its label id is refused.
        handheld.answer("OK").scan("P-1002|2026-12-05|0001");
        assertTrue(handheld.dialogText().contains("Invalid QR code!!"));
    }
}
