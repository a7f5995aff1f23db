/*
 * Adapts the CardReaer API onto a remote ICardReader service that the device manager supplies for
 * type 26. Every method is a one-to-one pass-through, and the service fills the out-parameter
 * arrays. A RemoteException is printed and mapped to -1, or to an empty string for the two
 * String-returning calls, so callers cannot tell a transport failure from a -1 or empty result
 * reported by the service itself.
 */
package com.calsadex.sdk.device.impl;

import android.os.RemoteException;

import com.calsadex.android.util.HexDump;
import com.calsadex.sdk.device.aidl.ICardReader;
import com.calsadex.sdk.device.card.CardReaer;

public class CardReaderImpl extends CardReaer{

	public CardReaderImpl(DeviceManagerImpl holder) {
		// Field initializers run before this constructor body even though they are written below
		// it, so mType is already 26 here and cardReader is assigned by this line.
		cardReader = ICardReader.Stub.asInterface(holder.getDeviceBinderByType(mType));
	}
	private ICardReader cardReader;
	private int mType = 26;
	@Override
	public int card_type(byte[] bCardType) {
		try {
			return cardReader.card_type(bCardType);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int close() {
		try {
			return cardReader.close();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int contact_apdu(byte[] pApdu, byte[] pResponse) {
		try {
			// The APDU is not sent as raw bytes. It is turned into a String by
			// HexDump.toHexString, and that String's bytes in the platform default charset are
			// passed on, while the service fills pResponse directly.
			String apdu = HexDump.toHexString(pApdu);
			return cardReader.contact_apdu(apdu.getBytes(), pResponse);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int contact_reset(int mod, byte[] pAtr) {
		try {
			return cardReader.contact_reset(mod, pAtr);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int entry(int entry) {
		try {
			return cardReader.entry(entry);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public String get_version() {
		try {
			return cardReader.get_version();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public int goto_positon(int position) {
		try {
			return cardReader.goto_positon(position);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int have_card() {
		try {
			return cardReader.have_card();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int magread(byte[] trace1, byte[] trace2, byte[] trace3) {
		try {
			return cardReader.magread(trace1, trace2, trace3);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int magread_all(byte[] trace1, byte[] trace2, byte[] trace3, byte[] trace4) {
		try {
			return cardReader.magread_all(trace1, trace2, trace3, trace4);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int open() {
		try {
			return cardReader.open();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int reject() {
		try {
			return cardReader.reject();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public String reset() {
		try {
			return cardReader.reset();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public int rfid_apdu(byte[] pApdu, byte[] pResponse) {
		try {
			// Uses the same hex-text conversion as contact_apdu, so the contactless channel
			// receives the string's bytes rather than pApdu itself.
			String apdu = HexDump.toHexString(pApdu);
			return cardReader.rfid_apdu(apdu.getBytes(), pResponse);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int rfid_polling(int polling, byte[] bUid) {
		try {
			return cardReader.rfid_polling(polling, bUid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int set_defpositon(int position) {
		try {
			return cardReader.set_defpositon(position);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

}
