package standins;

import static standins.WebApi.object;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The web API stand-in's data and its answers, one method a command. Tables are the seed file's
 * arrays of JSON objects; the commands read and change them in place.
 *
 * A label's status: "0" prepared, "1" printed and confirmed (not yet received), "2" in stock at
 * last_location_id with act_stock_qty, "3" issued. Stock is the sum of the labels in stock at each
 * part, lot and location, taken lot by lot (first in, first out).
 */
public class Warehouse {

    public final JSONArray users, suppliers, items, locations, boms, crushers, conversions, schedules, labels;

    /** Every inbound and outbound record applied, as the app sent it. */
    public final JSONArray moves = new JSONArray();

    /** The labels counted, a record each label and month. */
    public final JSONArray stocktaking = new JSONArray();

    /** New labels are numbered from L00101 on. */
    private int nextLabel = 100;

    Warehouse(JSONObject seed) throws JSONException {
        users = seed.getJSONArray("users");
        suppliers = seed.getJSONArray("suppliers");
        items = seed.getJSONArray("items");
        locations = seed.getJSONArray("locations");
        boms = seed.getJSONArray("boms");
        crushers = seed.getJSONArray("crushers");
        conversions = seed.getJSONArray("conversions");
        schedules = seed.getJSONArray("schedules");
        labels = seed.getJSONArray("labels");
        // Seed plan dates are days from today, so the schedule lists open on them.
        for (JSONObject schedule : all(schedules)) {
            // A seed value of 3 becomes the ISO date three days after today, the form that
            // scheduleList compares as text.
            schedule.put("action_plan_date", LocalDate.now().plusDays(schedule.getInt("action_plan_date")).toString());
        }
        for (JSONObject label : all(labels)) {
            // Ids are read as L plus a number, so after a seed whose highest is L00120 the next
            // label is L00121. With a seed below that, numbering still starts at L00101.
            nextLabel = Math.max(nextLabel, Integer.parseInt(label.getString("id").substring(1)));
        }
    }

    String answer(JSONObject request) throws JSONException {
        String cmd = request.getString("cmd");
        switch (cmd) {
            case "search":
                return search(request).toString();
            case "SUPPLIER":
                return suppliers.toString();
            case "ITEM":
                return items.toString();
            case "LOCATION":
                return locations.toString();
            case "CATEGORY":
                return categories().toString();
            case "INBOUND/SCHEDULE/LIST":
            case "QC/SCHEDULE/LIST":
            case "OUTBOUND/SCHEDULE/DELIVERY":
            case "OUTBOUND/SCHEDULE/WORK":
                // For list commands the type is the part before the first slash, e.g. INBOUND or
                // QC; otherwise it is the last part, DELIVERY or WORK.
                return object("value", scheduleList(request, cmd.endsWith("/LIST") ? cmd.substring(0, cmd.indexOf('/'))
                        : cmd.substring(cmd.lastIndexOf('/') + 1))).toString();
            case "LABEL/DETAIL":
                return object("value", labelDetail(request)).toString();
            case "SCHEDULE/LABEL/DETAILS/CONFIRM/PREPARE":
            case "LABEL/MANUAL/CONFIRM/PREPARE":
            case "LABEL/REWORK/CONFIRM/PREPARE":
            case "LABEL/REWORK_NG/CONFIRM/PREPARE":
            case "LABEL/NG_IN_PROCESS/CONFIRM/PREPARE":
                return prepare(request).toString();
            case "SCHEDULE/LABEL/DETAILS/CONFIRM/CONFIRM":
            case "LABEL/MANUAL/CONFIRM/CONFIRM":
            case "LABEL/REWORK/CONFIRM/CONFIRM":
            case "LABEL/REWORK_NG/CONFIRM/CONFIRM":
            case "RELABELING/CONFIRM/CONFIRM":
                return confirmLabels(request.getJSONArray("value")).toString();
            case "LABEL/REWORK/DETAIL":
                return object("value", labelDetails(request.getJSONArray("value"))).toString();
            case "BOM":
                return object("value", bom(request.getString("product_no"))).toString();
            case "QUERY/STOCK/CHECK":
                return object("value", stockCheck(request.getJSONArray("value"))).toString();
            case "QUERY/STOCK/FIFO/OUTBOUND":
                return object("value", fifoOutbound(request.getJSONArray("value"))).toString();
            case "OUTBOUND/PRODUCTION/MANUAL/FIFO/CONFIRM":
                return done(takeFromStock(request.getJSONArray("value"))).toString();
            case "INBOUND/SCHEDULE/DETAIL/CONFIRM":
                return done(inbound(request.getJSONArray("value"), true)).toString();
            case "INBOUND/MANUAL/DETAIL/CONFIRM":
            case "INBOUND/REWORK/DETAIL/CONFIRM":
            case "INBOUND/REWORK_NG/DETAIL/CONFIRM":
            case "INBOUND/PRODUCTION/MANUAL/DETAIL/CONFIRM":
                return done(inbound(request.getJSONArray("value"), false)).toString();
            case "OUTBOUND/PRODUCTION/LABEL/DETAIL":
                return object("value", productionLabels(request.getString("ref_id"))).toString();
            case "OUTBOUND/PRODUCTION/MANUAL/DETAIL/CONFIRM":
            case "OUTBOUND/MANUAL/DETAIL/CONFIRM":
                return done(outbound(request.getJSONArray("value"), false)).toString();
            case "OUTBOUND/SCHEDULE/DETAIL/CONFIRM":
                return done(outbound(request.getJSONArray("value"), true)).toString();
            case "ITEM/STOCK/CHECK":
                return itemStock(request.getString("parts_no")).toString();
            case "STOCKTAKING/ADD":
                return stocktake(request.getJSONArray("stock_datas")).toString();
            case "QUERY/STOCK/FIFO":
                return stockFifo(request).toString();
            case "conversion-unit":
                return convert(request).toString();
            case "CRUSHER":
                return crusher(request).toString();
            case "RELABELING/CONFIRM/PREPARE":
                return relabel(request).toString();
            case "OUTBOUND/SCHEDULE/INJECTION/DETAIL/UPDATE":
                return updateInjection(request).toString();
            case "QC/CHANGE_LOCATION/UPDATE":
                // A location change issues each label from its old place and then takes it in at
                // the new one. The rows of both halves are added, so one success in either is
                // enough for done.
                return done(outbound(request.getJSONArray("outbound_data"), false)
                        + inbound(request.getJSONArray("inbound_data"), false)).toString();
            case "QC/SCHEDULE/UPDATE":
                return updateSchedule(request).toString();
            default:
                throw new IllegalArgumentException("unknown cmd " + cmd);
        }
    }

    /** users.php: the user with that id and password, none when either is wrong. */
    private JSONArray search(JSONObject request) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject user : all(users)) {
            if (user.getString("id").equals(request.getString("user_id"))
                    && user.getString("password").equals(request.getString("password"))) {
                found.put(user);
            }
        }
        return found;
    }

    private JSONArray categories() throws JSONException {
        List<String> seen = new ArrayList<>();
        JSONArray categories = new JSONArray();
        for (JSONObject item : all(items)) {
            String category = item.getString("category");
            if (!seen.contains(category)) {
                seen.add(category);
                categories.put(object("category", category));
            }
        }
        return categories;
    }

    /** The schedules of one type planned in the date range that pass the list's filters. */
    private JSONArray scheduleList(JSONObject request, String type) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject schedule : all(schedules)) {
            String date = schedule.getString("action_plan_date");
            JSONObject supplier = find(suppliers, schedule.optString("supplier_id"));
            JSONObject item = find(items, schedule.getString("parts_no"));
            // Dates are compared as strings, which orders them correctly only when the request
            // also sends yyyy-MM-dd. Every filter key must be present, since getString throws when
            // one is missing. An empty filter matches everything.
            if (schedule.getString("type").equals(type)
                    && date.compareTo(request.getString("action_plan_date_from")) >= 0
                    && date.compareTo(request.getString("action_plan_date_to")) <= 0
                    && matches(request, "supplier", supplier == null ? "" : supplier.getString("name"))
                    && matches(request, "parts_no", schedule.getString("parts_no"))
                    && matches(request, "category", item.getString("category"))
                    && schedule.getString("order_no").contains(request.getString("order_no"))
                    && !(request.getString("except_complete").equals("1") && schedule.getString("status").equals("COMPLETED"))) {
                JSONObject row = new JSONObject(schedule.toString());
                row.put("parts_name", item.getString("name"));
                row.put("order_dt", object("date", date + " 00:00:00.000000"));
                if (!type.equals("DELIVERY") && !type.equals("WORK")) {
                    list.put(row);
                    continue;
                }
                // An outbound line comes once for each lot and location its open quantity is
                // taken from, with the stock of its product.
                String product = schedule.optString("product_no");
                JSONObject productItem = find(items, product);
                double stock = 0;
                for (JSONObject lot : stock(product, "")) {
                    stock += number(lot.getString("qty"));
                }
                row.put("product_name", productItem == null ? "" : productItem.getString("name"));
                row.put("total_stock_qty", stock);
                // Only the open quantity, qty less action_act_qty, is spread over lots; e.g. 100
                // ordered with 40 done looks for 60.
                List<JSONObject> lots = fifo(schedule.getString("parts_no"),
                        number(schedule.getString("qty")) - number(schedule.getString("action_act_qty")), "");
                if (lots.isEmpty()) {
                    lots.add(object("lot_no", JSONObject.NULL, "location_id", JSONObject.NULL));
                }
                for (JSONObject lot : lots) {
                    list.put(new JSONObject(row.toString()).put("lot_no", lot.get("lot_no")).put("location_id", lot.get("location_id")));
                }
            }
        }
        return list;
    }

    private static boolean matches(JSONObject request, String filter, String value) throws JSONException {
        return request.getString(filter).isEmpty() || request.getString(filter).equals(value);
    }

    /** The label whose id, part, lot and serial are the scanned ones, with its names. */
    private JSONArray labelDetail(JSONObject request) throws JSONException {
        JSONObject label = find(labels, request.getString("id"));
        JSONArray found = new JSONArray();
        if (label != null && label.getString("lbl_part_no").equals(request.getString("parts_no"))
                && label.getString("lot_no").equals(request.getString("lot_no"))
                && label.getString("serial_no").equals(request.getString("serial_no"))) {
            found.put(detail(label));
        }
        return found;
    }

    private JSONObject detail(JSONObject label) throws JSONException {
        JSONObject row = new JSONObject(label.toString());
        JSONObject supplier = find(suppliers, label.optString("lbl_supplier_id"));
        JSONObject location = find(locations, label.optString("last_location_id"));
        row.put("lbl_part_name", find(items, label.getString("lbl_part_no")).getString("name"));
        row.put("lbl_supplier", supplier == null ? JSONObject.NULL : supplier.getString("name"));
        row.put("last_location_name", location == null ? JSONObject.NULL : location.getString("name"));
        return row;
    }

    /**
     * New labels (status "0") for typed OK and NG quantities, one box each per qty_per_box, for a
     * schedule line (sch_id) or for each part of a list (value). Answers their ids and print
     * payloads.
     */
    private JSONObject prepare(JSONObject request) throws JSONException {
        JSONArray prepared = new JSONArray();
        List<JSONObject> parts = request.has("value") ? all(request.getJSONArray("value")) : List.of(request);
        for (JSONObject part : parts) {
            JSONObject schedule = part.has("sch_id") ? find(schedules, part.getString("sch_id")) : null;
            String partNo = schedule != null ? schedule.getString("parts_no") : part.getString("parts_no");
            if (find(items, partNo) == null) {
                return object("status", "error", "error", "Part " + partNo + " not found");
            }
            for (String ng : new String[]{"0", "1"}) {
                String kind = ng.equals("0") ? "ok" : "ng";
                double left = number(part.optString(kind + "_act_qty", "0"));
                double perBox = number(part.optString(kind + "_qty_per_box", "0"));
                // Boxes are cut until less than a millionth is left, so 25 at 10 a box gives
                // labels of 10, 10 and 5. A zero or missing per-box value makes no labels.
                for (; left > 0.000001 && perBox > 0; left -= perBox) {
                    JSONObject label = newLabel(partNo, part.getString("lot_no"), Math.min(perBox, left), ng,
                            schedule == null ? JSONObject.NULL : schedule.get("supplier_id"),
                            schedule == null ? "" : schedule.getString("order_no"), ng.equals("0") ? "LABEL" : "LABEL-NG");
                    prepared.put(object("id", label.getString("id"), "payload", label.getString("payload"),
                            "content_label", label.getString("content_label")));
                }
            }
        }
        return object("status", "success", "value", prepared);
    }

    private JSONObject newLabel(String part, String lot, double amount, String ng, Object supplier, String order, String content)
            throws JSONException {
        String qty = qty(amount);
        String unit = find(items, part).getString("control_unit");
        // The serial counts the labels already kept for the same part and lot, so the third label
        // of a lot gets 0003.
        int serial = 1;
        for (JSONObject label : all(labels)) {
            if (label.getString("lbl_part_no").equals(part) && label.getString("lot_no").equals(lot)) {
                serial++;
            }
        }
        String id = String.format("L%05d", ++nextLabel);
        String serialNo = String.format("%04d", serial);
        JSONObject label = object("id", id, "lbl_part_no", part, "lot_no", lot, "serial_no", serialNo, "status", "0",
                "issue_qty", qty, "issue_stock_qty", qty, "act_stock_qty", qty, "control_unit", unit, "lbl_unit", unit,
                "lbl_supplier_id", supplier, "lbl_ng", ng, "last_location_id", JSONObject.NULL, "lbl_order_no", order,
                "content_label", content, "payload", part + "|" + lot + "|" + serialNo + "|" + id);
        labels.put(label);
        return label;
    }

    /** Prepared labels become printed ones (status "1"). */
    private JSONObject confirmLabels(JSONArray confirmed) throws JSONException {
        int rows = 0;
        for (JSONObject each : all(confirmed)) {
            JSONObject label = find(labels, each.getString("label_id"));
            if (label != null && label.getString("status").equals("0")) {
                label.put("status", "1");
                rows++;
            }
        }
        return done(rows);
    }

    /**
     * Inbound records: each label is in stock at the record's location with its quantity, for the
     * schedule line ref_sch_id. For a schedule's inbound the quantity counts towards that line.
     */
    private int inbound(JSONArray records, boolean forSchedule) throws JSONException {
        int rows = 0;
        for (JSONObject record : all(records)) {
            JSONObject label = find(labels, record.getString("label_id"));
            if (label == null || find(locations, record.getString("location_id")) == null) {
                continue;
            }
            label.put("status", "2");
            label.put("last_location_id", record.getString("location_id"));
            label.put("act_stock_qty", qty(number(record.getString("qty"))));
            label.put("ref_sch_id", record.optString("ref_sch_id"));
            if (forSchedule) {
                progress(find(schedules, record.getString("ref_sch_id")), number(record.getString("package_qty")));
            }
            moves.put(record);
            rows++;
        }
        return rows;
    }

    /**
     * Outbound records: each label in stock at the record's location is issued, keeping its
     * quantity. For a schedule's outbound the quantity counts towards the line ref_sch_id.
     */
    private int outbound(JSONArray records, boolean forSchedule) throws JSONException {
        int rows = 0;
        for (JSONObject record : all(records)) {
            JSONObject label = find(labels, record.getString("label_id"));
            if (label != null && label.getString("status").equals("2")
                    && label.getString("last_location_id").equals(record.getString("location_id"))) {
                label.put("status", "3");
                if (forSchedule) {
                    progress(find(schedules, record.getString("ref_sch_id")), number(record.getString("qty")));
                }
                moves.put(record);
                rows++;
            }
        }
        return rows;
    }

    /** Adds a received or issued quantity to a schedule line and sets its status. */
    private void progress(JSONObject schedule, double qty) throws JSONException {
        if (schedule == null) {
            return;
        }
        double act = number(schedule.getString("action_act_qty")) + qty;
        schedule.put("action_act_qty", qty(act));
        // The tolerance lets 99.9999999 against 100 count as complete; e.g. 60 done plus 40 on a
        // line of 100 gives COMPLETED.
        schedule.put("status", act < number(schedule.getString("qty")) - 0.000001 ? "WORKING" : "COMPLETED");
    }

    /** The materials a production line took in (labels in stock, inbound for work line ref_id), by part. */
    private JSONArray productionLabels(String workScheduleId) throws JSONException {
        Map<String, JSONArray> byPart = new LinkedHashMap<>();
        for (JSONObject label : all(labels)) {
            if (label.getString("status").equals("2") && workScheduleId.equals(label.optString("ref_sch_id"))) {
                if (!byPart.containsKey(label.getString("lbl_part_no"))) {
                    byPart.put(label.getString("lbl_part_no"), new JSONArray());
                }
                byPart.get(label.getString("lbl_part_no")).put(detail(label));
            }
        }
        return new JSONArray(byPart.values());
    }

    /** Each label asked for, in an array of its own. */
    private JSONArray labelDetails(JSONArray asked) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject each : all(asked)) {
            JSONObject label = find(labels, each.getString("id"));
            if (label != null) {
                found.put(new JSONArray().put(detail(label)));
            }
        }
        return found;
    }

    private JSONArray bom(String product) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject row : all(boms)) {
            if (row.getString("product_no").equals(product)) {
                rows.put(row);
            }
        }
        return rows;
    }

    /**
     * The stock of a part by lot and location, lot by lot: rows of item_id, lot_no, location_id
     * and qty. A section (department) keeps the locations of that department only.
     */
    private List<JSONObject> stock(String part, String section) throws JSONException {
        // The TreeMap is keyed by lot and then location, so rows come in lot-text order, which
        // fifo treats as oldest first.
        Map<String, JSONObject> byLot = new java.util.TreeMap<>();
        for (JSONObject label : all(labels)) {
            JSONObject location = find(locations, label.optString("last_location_id"));
            if (label.getString("status").equals("2") && label.getString("lbl_part_no").equals(part)
                    && (section.isEmpty() || location.getString("department_id").equals(section))) {
                String key = label.getString("lot_no") + "|" + label.getString("last_location_id");
                if (!byLot.containsKey(key)) {
                    byLot.put(key, object("item_id", part, "lot_no", label.getString("lot_no"),
                            "location_id", label.getString("last_location_id"), "qty", "0", "label_count", 0));
                }
                JSONObject row = byLot.get(key);
                row.put("qty", qty(number(row.getString("qty")) + number(label.getString("act_stock_qty"))));
                row.put("label_count", row.getInt("label_count") + 1);
            }
        }
        return new ArrayList<>(byLot.values());
    }

    /** The lots to take a quantity from, oldest first, each with the quantity to take. */
    private List<JSONObject> fifo(String part, double wanted, String section) throws JSONException {
        List<JSONObject> take = new ArrayList<>();
        for (JSONObject row : stock(part, section)) {
            if (wanted <= 0.000001) {
                break;
            }
            double some = Math.min(wanted, number(row.getString("qty")));
            // The rows from stock() are fresh objects, so their qty is overwritten with the amount
            // taken. Wanting 50 from lots of 30 and 40 gives 30 and 20, numbered 1 and 2.
            take.add(row.put("qty", qty(some)).put("id", String.valueOf(take.size() + 1)));
            wanted -= some;
        }
        return take;
    }

    private JSONArray stockCheck(JSONArray asked) throws JSONException {
        JSONArray sums = new JSONArray();
        for (JSONObject each : all(asked)) {
            double sum = 0;
            for (JSONObject row : stock(each.getString("item_id"), each.getString("section"))) {
                sum += number(row.getString("qty"));
            }
            sums.put(new JSONArray().put(object("item_id", each.getString("item_id"), "sum_qty", qty(sum))));
        }
        return sums;
    }

    private JSONArray fifoOutbound(JSONArray asked) throws JSONException {
        JSONArray lots = new JSONArray();
        for (JSONObject each : all(asked)) {
            List<JSONObject> take = fifo(each.getString("parts_no"), number(each.getString("qty")), each.getString("section"));
            if (!take.isEmpty()) {
                lots.put(new JSONArray(take));
            }
        }
        return lots;
    }

    /**
     * Outbound records without a label: each takes its quantity from the labels in stock at its
     * part, lot and location, oldest serial first; a label taken whole is issued.
     */
    private int takeFromStock(JSONArray records) throws JSONException {
        int rows = 0;
        for (JSONObject record : all(records)) {
            double wanted = number(record.getString("qty"));
            for (JSONObject label : all(labels)) {
                // Labels are walked in table order, so the lot's earlier-created labels are
                // drained first. A label emptied to within a millionth is issued.
                if (wanted > 0.000001 && label.getString("status").equals("2")
                        && label.getString("lbl_part_no").equals(record.getString("item_id"))
                        && label.getString("lot_no").equals(record.getString("lot_no"))
                        && label.getString("last_location_id").equals(record.getString("location_id"))) {
                    double left = number(label.getString("act_stock_qty"));
                    double some = Math.min(wanted, left);
                    label.put("act_stock_qty", qty(left - some));
                    if (left - some <= 0.000001) {
                        label.put("status", "3");
                    }
                    wanted -= some;
                }
            }
            if (wanted <= 0.000001) {
                moves.put(record);
                rows++;
            }
        }
        return rows;
    }

    /** A part's stock by lot and location, with its label (box) count. */
    private JSONArray itemStock(String part) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject row : stock(part, "")) {
            rows.put(row.put("id", String.valueOf(rows.length() + 1)));
        }
        return rows;
    }

    /**
     * Records each counted label for its month. A label that is not known, or that was counted
     * already that month, is refused.
     */
    private JSONArray stocktake(JSONArray counted) throws JSONException {
        JSONArray results = new JSONArray();
        for (JSONObject count : all(counted)) {
            boolean known = find(labels, count.getString("label_id")) != null;
            for (JSONObject earlier : all(stocktaking)) {
                // known starts true only for an existing label. Any earlier count of that label in
                // the same month clears it.
                known &= !(earlier.getString("label_id").equals(count.getString("label_id"))
                        && earlier.getString("taking_month").equals(count.getString("taking_month")));
            }
            if (known) {
                stocktaking.put(count);
            }
            results.put(object("label_id", count.getString("label_id"), "status", known ? "success" : "error",
                    "affected_rows", known ? 1 : 0));
        }
        return results;
    }

    /** The lots an outbound line takes its quantity from, oldest first. */
    private JSONArray stockFifo(JSONObject request) throws JSONException {
        return new JSONArray(fifo(request.getString("parts_no"), request.getDouble("qty"), request.getString("section")));
    }

    /** A quantity of a part in another unit, none when the part has no such packing. */
    private JSONArray convert(JSONObject request) throws JSONException {
        double qty = number(request.getString("qty"));
        String from = request.getString("from_unit"), to = request.getString("to_unit");
        JSONArray converted = new JSONArray();
        if (from.equals(to)) {
            return converted.put(object("qty", qty(qty)));
        }
        for (JSONObject packing : all(conversions)) {
            if (packing.getString("parts_no").equals(request.getString("parts_no"))
                    && packing.getString("from_unit").equals(from) && packing.getString("to_unit").equals(to)) {
                converted.put(object("qty", qty(qty * number(packing.getString("factor")))));
            }
        }
        return converted;
    }

    /** The crusher material a part may be mixed with for a product. */
    private JSONArray crusher(JSONObject request) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject crusher : all(crushers)) {
            if (crusher.getString("part_no").equals(request.getString("part_no"))
                    && crusher.getString("product_no").equals(request.getString("product_no"))) {
                found.put(crusher);
            }
        }
        return found;
    }

    /**
     * Splits a label in stock that is picked in part: a new label for the picked quantity first
     * (LABEL-RE), then one for what stays (new_qty), both prepared (status "0").
     */
    private JSONObject relabel(JSONObject request) throws JSONException {
        JSONObject original = find(labels, request.getString("ref_label_id"));
        if (original == null || !original.getString("status").equals("2")) {
            return object("status", "error", "error", "Label " + request.getString("ref_label_id") + " is not in stock");
        }
        double stays = request.getDouble("new_qty");
        // From a label holding 60 with new_qty 45, the 15 picked becomes LABEL-RE and the 45 a
        // LABEL. When nothing is picked, the single label for what stays is the one marked
        // LABEL-RE.
        double picked = number(original.getString("act_stock_qty")) - stays;
        JSONArray prepared = new JSONArray();
        for (double amount : new double[]{picked, stays}) {
            if (amount > 0.000001) {
                JSONObject label = newLabel(original.getString("lbl_part_no"), original.getString("lot_no"), amount,
                        original.getString("lbl_ng"), original.get("lbl_supplier_id"), original.getString("lbl_order_no"),
                        prepared.length() == 0 ? "LABEL-RE" : "LABEL").put("reprint_ref_id", original.getString("id"));
                prepared.put(object("id", label.getString("id"), "payload", label.getString("payload"),
                        "issue_qty", label.getString("issue_qty"), "reprint_ref_id", original.getString("id")));
            }
        }
        return object("status", "success", "value", prepared);
    }

    /** Keeps an injection line's crusher rate and the virgin and crusher quantities issued so far. */
    private JSONObject updateInjection(JSONObject request) throws JSONException {
        JSONObject schedule = find(schedules, request.getString("id"));
        if (schedule == null) {
            return done(0);
        }
        schedule.put("crusher_ratio", request.getString("crusher_ratio"));
        schedule.put("virgin_qty", qty(request.getDouble("virgin_qty")));
        schedule.put("crusher_qty", qty(request.getDouble("crusher_qty")));
        schedule.put("status", "WORKING");
        return done(1);
    }

    private JSONObject updateSchedule(JSONObject request) throws JSONException {
        JSONObject schedule = find(schedules, request.getString("id"));
        if (schedule == null) {
            return done(0);
        }
        schedule.put("action_act_qty", qty(request.getDouble("action_act_qty")));
        schedule.put("status", request.getString("status"));
        return done(1);
    }

    static JSONObject done(int rows) {
        return rows > 0 ? object("status", "success", "affected_rows", rows)
                : object("status", "error", "affected_rows", 0, "error", "No record changed");
    }

    /** A quantity as the tables keep it: "60", "12.5". */
    static String qty(double amount) {
        // Rounds to six decimals and drops trailing zeros, so 0.1 + 0.2 is kept as 0.3 and 60.0 as
        // 60.
        return java.math.BigDecimal.valueOf(amount).setScale(6, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** A typed quantity such as "1,250.00". */
    static double number(String text) {
        return Double.parseDouble(text.replace(",", ""));
    }

    public static JSONObject find(JSONArray table, String id) throws JSONException {
        for (JSONObject row : all(table)) {
            if (row.getString("id").equals(id)) {
                return row;
            }
        }
        return null;
    }

    public static List<JSONObject> all(JSONArray table) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < table.length(); i++) {
            rows.add(table.getJSONObject(i));
        }
        return rows;
    }
}
