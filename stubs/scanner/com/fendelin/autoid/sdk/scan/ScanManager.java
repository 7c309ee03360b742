package com.fendelin.autoid.sdk.scan;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the terminal's scan service, which is a device. The app gets the manager, adds
 * and removes its data listeners and releases it as on the terminal; scan(text) takes the place
 * of the trigger and hands the text to every listener as a decoded QR code.
 */
public class ScanManager {

    private static ScanManager instance;

    private final List<IScanManagerServiceDataListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized ScanManager getDefaultInstance(Context context) {
        if (instance == null) {
            instance = new ScanManager();
        }
        return instance;
    }

    public void addDataListener(IScanManagerServiceDataListener listener) {
        listeners.add(listener);
    }

    public void removeDataListener(IScanManagerServiceDataListener listener) {
        listeners.remove(listener);
    }

    public void releaseScanManager() {
        listeners.clear();
        synchronized (ScanManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** The trigger: delivers one scanned text to the listeners of the current manager. */
    public static void scan(String barcode) throws android.os.RemoteException {
        ScanManager manager = instance;
        if (manager == null) {
            return;
        }
        for (IScanManagerServiceDataListener listener : manager.listeners) {
            listener.onDataReceived(new DecodeResult(barcode, "QR", DecodeResult.Result.SUCCESS));
        }
    }
}
