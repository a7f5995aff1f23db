/*
 * Wraps an INetManager service binder with methods for Ethernet settings (DHCP or static,
 * addresses, enable), APN records and mobile data routing, none of which throw. Every method
 * checks the binder for null and catches any exception from the call. Either failure becomes a
 * fixed value: -1 for int results, null for objects, false for booleans, so callers never see a
 * RemoteException. Only setDefaultApn uses the TelephonyManager, to build an APN connect string
 * from the SIM operator code.
 */
package com.calsadex.sdk.system.net;

import android.content.ContentValues;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calsadex.android.util.SzztDebug;
import com.calsadex.sdk.system.aidl.INetManager;

public class NetManager {
    /**
     * These are the only values setConnectionType accepts; anything else returns -1 without
     * calling the service.
     */
    public static final int ETHERNET_TYPE_DHCP = 0;
    public static final int ETHERNET_TYPE_STATIC = 1;
    private Context mContext;
    private INetManager mINetManager;
    private TelephonyManager mTelephonyManager;

    /**
     * Either argument may be null. A null service makes every method return its failure value, and
     * a null TelephonyManager makes setDefaultApn return false through the caught exception.
     */
    public NetManager(INetManager netManager, TelephonyManager tm) {
        this.mINetManager = netManager;
        this.mTelephonyManager = tm;
    }

    public int setConnectionType(int type) {
        if (this.mINetManager == null) {
            return -1;
        }
        if (type != 0 && type != 1) {
            return -1;
        }
        try {
            // The service's own return code is passed back unchanged, so a -1 here can mean a
            // local check failed or that the service itself returned -1.
            return this.mINetManager.setConnectionType(type);
        } catch (Exception e) {
            return -1;
        }
    }

    public int setStaticIpAddress(String ipAddress) {
        if (this.mINetManager == null) {
            return -1;
        }
        try {
            return this.mINetManager.setStaticIpAddress(ipAddress);
        } catch (Exception e) {
            return -1;
        }
    }

    public int setGatewayAddress(String gatewayAddress) {
        if (this.mINetManager == null) {
            return -1;
        }
        try {
            return this.mINetManager.setGatewayAddress(gatewayAddress);
        } catch (Exception e) {
            return -1;
        }
    }

    public int setDNSAddress(String dnsAddress) {
        if (this.mINetManager == null) {
            return -1;
        }
        try {
            return this.mINetManager.setDNSAddress(dnsAddress);
        } catch (Exception e) {
            return -1;
        }
    }

    public int setSubNetMask(String subNetMask) {
        if (this.mINetManager == null) {
            return -1;
        }
        try {
            return this.mINetManager.setSubNetMask(subNetMask);
        } catch (Exception e) {
            return -1;
        }
    }

    public int setEthernetEnable(boolean enable) {
        if (this.mINetManager == null) {
            return -1;
        }
        try {
            return this.mINetManager.setEthernetEnable(enable);
        } catch (Exception e) {
            return -1;
        }
    }

    public String getStaticIp() {
        if (this.mINetManager == null) {
            return null;
        }
        try {
            return this.mINetManager.getStaticIp();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Failures are logged under the NET tag, unlike the Ethernet setters above, which fail
     * silently.
     */
    public int[] getAPNID(String MCCMNC) {
        if (this.mINetManager != null) {
            try {
                return this.mINetManager.getAPNID(MCCMNC);
            } catch (Exception e) {
                SzztDebug.e("NET", "getAPNID failed:" + e.getMessage());
                return null;
            }
        } else {
            SzztDebug.e("NET", "mINetManager null");
            return null;
        }
    }

    public int insertAPN(ContentValues values) {
        if (this.mINetManager == null) {
            return -1;
        }
        try {
            return this.mINetManager.insertAPN(values);
        } catch (Exception e) {
            SzztDebug.e("NET", "insertAPN failed:" + e.getMessage());
            return -1;
        }
    }

    public ContentValues getDefaultApn() {
        if (this.mINetManager != null) {
            try {
                return this.mINetManager.getDefaultApn();
            } catch (Exception e) {
                SzztDebug.e("NET", "getDefaultApn failed:" + e.getMessage());
                return null;
            }
        } else {
            SzztDebug.e("NET", "mINetManager null");
            return null;
        }
    }

    public int setDefaultAPN(int id) {
        if (this.mINetManager != null) {
            try {
                return this.mINetManager.setDefaultAPN(id);
            } catch (Exception e) {
                SzztDebug.e("NET", "setDefaultAPN failed:" + e.getMessage());
                return -1;
            }
        } else {
            SzztDebug.e("NET", "mINetManager null");
            return -1;
        }
    }

    public int setDataNetworkPassageway(int setSimEnable, boolean isUseMobilePassageway) {
        if (this.mINetManager == null) {
            return -1;
        }
        try {
            return this.mINetManager.setDataNetworkPassageway(setSimEnable, isUseMobilePassageway);
        } catch (Exception e) {
            SzztDebug.e("NET", "setDataNetworkPassageway failed:" + e.getMessage());
            return -1;
        }
    }

    public int deleteAPN(int id) {
        if (this.mINetManager == null) {
            return -1;
        }
        try {
            return this.mINetManager.deleteAPN(id);
        } catch (Exception e) {
            SzztDebug.e("NET", "deleteAPN failed:" + e.getMessage());
            return -1;
        }
    }

    /**
     * This differs from setDefaultAPN(int): it builds a connect string, sends it to the service's
     * setApnConnect, and returns false on any failure.
     */
    public boolean setDefaultApn(String apnName) {
        if (this.mINetManager == null) {
            return false;
        }
        try {
            // getSimOperator gives the MCC and MNC digits. For example, 31026 with apnName myapn
            // builds 1&&&&myapn&&&&310&&&&26. Only the fourth and fifth characters are taken as
            // the MNC. A code that is null or shorter than five characters throws inside the try,
            // and the method returns false.
            String mId = this.mTelephonyManager.getSimOperator();
            Log.e("NET", "mId-->" + mId);
            // Format: 1&&&&<apn>&&&&<MCC>&&&&<MNC>
            String tmp = "1&&&&" + apnName + "&&&&";
            String tmp2 = String.valueOf(tmp) + mId.substring(0, 3);
            String ttt = String.valueOf(tmp2) + "&&&&" + mId.substring(3, 5);
            Log.e("NET", ttt);
            return this.mINetManager.setApnConnect(ttt);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Despite its name, this forwards the values to the service's setApn, not setApnConnect.
     */
    public boolean setApnConnect(ContentValues values) {
        if (this.mINetManager == null) {
            return false;
        }
        try {
            return this.mINetManager.setApn(values);
        } catch (Exception e) {
            return false;
        }
    }
}
