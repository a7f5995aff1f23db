/*
 * Stand-in for the card terminal SDK's device manager (com.calsadex.sdk.device.impl.
 * DeviceManagerImpl), which no registry serves. On the terminal it binds the device service and
 * hands out one binder per device type; here the only device is the magnetic stripe reader
 * (type 26), served by the stand-in CardReaderService in this process.
 */
package com.calsadex.sdk.device.impl;

import android.os.IBinder;

public class DeviceManagerImpl {

    public static final int TYPE_CARD_READER = 26;

    private static DeviceManagerImpl instance;

    private final CardReaderService cardReaderService = new CardReaderService();

    public static synchronized DeviceManagerImpl getInstance() {
        if (instance == null) {
            instance = new DeviceManagerImpl();
        }
        return instance;
    }

    /** The binder of the device service of that type, or null when the terminal has none. */
    public IBinder getDeviceBinderByType(int type) {
        if (type == TYPE_CARD_READER) {
            return cardReaderService;
        }
        return null;
    }
}
