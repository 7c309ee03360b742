package com.valbetor.ht_ydt.lib.common;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Map;

public class Utils {

    /** Closes the soft keyboard that the view opened; a screen without a scan field passes null. */
    public static void hideKeyboardFrom(Context context, View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Tells two quantities equal when they differ by less than a millionth. */
    public static boolean CompareDouble(double a, double b) {
        return Math.abs(a - b) < 0.000001;
    }

    /** One "key,value" line for each entry, as Settings reads its files. */
    public static String mapToCsv(Map<String, String> map) {
        StringBuilder csv = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            csv.append(entry.getKey()).append(',').append(entry.getValue()).append('\n');
        }
        return csv.toString();
    }
}
