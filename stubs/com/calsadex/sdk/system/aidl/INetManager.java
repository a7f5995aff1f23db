/*
 * Stand-in for the card terminal SDK's network service interface
 * (com.calsadex.sdk.system.aidl.INetManager, an AIDL interface), which no registry serves. Only
 * the interface is here: this terminal has no such service (NetManager then answers its failure
 * values), and nothing in the app opens it.
 */
package com.calsadex.sdk.system.aidl;

import android.content.ContentValues;
import android.os.IInterface;
import android.os.RemoteException;

public interface INetManager extends IInterface {

    int setConnectionType(int type) throws RemoteException;

    int setStaticIpAddress(String ipAddress) throws RemoteException;

    int setGatewayAddress(String gatewayAddress) throws RemoteException;

    int setDNSAddress(String dnsAddress) throws RemoteException;

    int setSubNetMask(String subNetMask) throws RemoteException;

    int setEthernetEnable(boolean enable) throws RemoteException;

    String getStaticIp() throws RemoteException;

    int[] getAPNID(String mccMnc) throws RemoteException;

    int insertAPN(ContentValues values) throws RemoteException;

    ContentValues getDefaultApn() throws RemoteException;

    int setDefaultAPN(int id) throws RemoteException;

    int setDataNetworkPassageway(int setSimEnable, boolean isUseMobilePassageway) throws RemoteException;

    int deleteAPN(int id) throws RemoteException;

    boolean setApnConnect(String connect) throws RemoteException;

    boolean setApn(ContentValues values) throws RemoteException;
}
