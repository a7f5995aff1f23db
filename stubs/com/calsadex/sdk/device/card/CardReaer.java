/*
 * Stand-in for the card terminal SDK's card reader API (com.calsadex.sdk.device.card.CardReaer,
 * spelled as the SDK spells it), which no registry serves. CardReaderImpl implements it over the
 * card reader service.
 */
package com.calsadex.sdk.device.card;

public abstract class CardReaer {

    public abstract int card_type(byte[] bCardType);

    public abstract int close();

    public abstract int contact_apdu(byte[] pApdu, byte[] pResponse);

    public abstract int contact_reset(int mod, byte[] pAtr);

    public abstract int entry(int entry);

    public abstract String get_version();

    public abstract int goto_positon(int position);

    public abstract int have_card();

    public abstract int magread(byte[] trace1, byte[] trace2, byte[] trace3);

    public abstract int magread_all(byte[] trace1, byte[] trace2, byte[] trace3, byte[] trace4);

    public abstract int open();

    public abstract int reject();

    public abstract String reset();

    public abstract int rfid_apdu(byte[] pApdu, byte[] pResponse);

    public abstract int rfid_polling(int polling, byte[] bUid);

    public abstract int set_defpositon(int position);
}
