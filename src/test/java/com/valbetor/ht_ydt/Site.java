/*
 * Shared setup for the Robolectric tests: it starts the WebApi, ConfigFtp and PrintServer servers,
 * installs the terminal's CSV config files and logs in. It also reads label and schedule records
 * back from WebApi's data by id.
 */
package com.valbetor.ht_ydt;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standins.ConfigFtp;
import standins.Handheld;
import standins.PrintServer;
import standins.Warehouse;
import standins.WebApi;

/** The stand-ins with their seed data, and a terminal configured for them. */
final class Site {

    /**
     * Settings.csv lines of key,value: device HT-01, the local server and its login, config path,
     * and printer P01, which the print checks expect.
     */
    static final String SETTINGS = "device_no,HT-01\nserver_mode,http\nserver,http://127.0.0.1:18080\n"
            + "user,ht\npassword,ht\npath,config\nprinter,P01\n";

    static void standIns() throws Exception {
        WebApi.start();
        ConfigFtp.start();
        PrintServer.start();
    }

    /**
     * Reads a whole file as UTF-8, and relative paths such as stubs/config resolve against the
     * working directory.
     */
    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** A configured terminal with U001 logged in, at the home screen. */
    static Handheld home() throws Exception {
        standIns();
        // All three files are installed before Handheld.start, so they are in place when the app
        // starts.
        Handheld.install("Settings.csv", SETTINGS);
        Handheld.install("MngInfo.csv", read("stubs/config/MngInfo.csv"));
        Handheld.install("UserInfo.csv", read("stubs/config/UserInfo.csv"));
        return Handheld.start().type("edt_userid", "U001").type("edt_password", "1234").tap("btn_login");
    }

    static JSONObject label(String id) throws Exception {
        return Warehouse.find(WebApi.data.labels, id);
    }

    static JSONObject schedule(String id) throws Exception {
        return Warehouse.find(WebApi.data.schedules, id);
    }

    /** The label's status and where it is, e.g. "2 WH-A1 60". */
    static String state(String id) throws Exception {
        JSONObject label = label(id);
        // Used as a compact check of a label after each operation.
        return label.getString("status") + " " + label.getString("last_location_id") + " " + label.getString("act_stock_qty");
    }
}
