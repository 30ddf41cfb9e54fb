package ru.quaralix.utranscontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.util.ArrayList;

/**
 * Switches the NFC adapter between host card emulation and reader mode, and forwards discovered
 * tags and APDUs to native code. Each mode disables the other first. mContext must be a
 * MainActivity for the mode switches.
 */
public class CardEmulator {
    private Context mContext = null;
    private CardEmulation mEmul = null;
    private NfcAdapter mNfc = null;
    private IsoDep mIso = null;
    private MifareClassic mMifare = null;

    public CardEmulator() {
    }

    public CardEmulator(Context context) {
        mContext = context;
        mNfc = NfcAdapter.getDefaultAdapter(mContext);
        mEmul = CardEmulation.getInstance(mNfc);
    }

    public static native void nativeTagDiscovered(byte[] uid, boolean mifare);
    public static native byte[] nativeProcessApdu(byte[] apdu);

    public MifareApi getMifare() {
        return new MifareApi(mMifare, mContext);
    }

    /**
     * Registers the service's AIDs in the payment category. If the service is not the default
     * payment handler, it asks the user to make it so, using request code 1.
     */
    public void enableHce() {
        disableReader();
        try {
            ArrayList<String> list = new ArrayList<String>();
            list.add("325041592E5359532E4444463031");
            list.add("F2010101020304");
            mEmul.registerAidsForService(new ComponentName(mContext, NfcExchService.class), CardEmulation.CATEGORY_PAYMENT, list);

            try {
                MainActivity activity = (MainActivity)mContext;
                Log.d("EMULATOR", "isDefaultServiceForCategory " + mEmul.isDefaultServiceForCategory(new ComponentName(mContext, NfcExchService.class), CardEmulation.CATEGORY_PAYMENT));

                if (!mEmul.isDefaultServiceForCategory(new ComponentName(mContext, NfcExchService.class), CardEmulation.CATEGORY_PAYMENT)) {
                    Intent intent = new Intent(CardEmulation.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(CardEmulation.EXTRA_CATEGORY, CardEmulation.CATEGORY_PAYMENT);
                    intent.putExtra(CardEmulation.EXTRA_SERVICE_COMPONENT, new ComponentName(mContext, NfcExchService.class));
                    activity.startActivityForResult(intent, 1);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableHce() {
        try {
            mEmul.removeAidsForService(new ComponentName(mContext, NfcExchService.class), CardEmulation.CATEGORY_PAYMENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enableReader() {
        disableHce();
        try {
            // Polls every NFC technology and skips the NDEF check, so each tag goes straight to
            // tagDiscovered.
            mNfc.enableReaderMode((MainActivity)mContext, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    tagDiscovered(tag);
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
                    | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
            mIso = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableReader() {
        try {
            mNfc.disableReaderMode((MainActivity)mContext);
            mIso = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty array when no IsoDep tag is connected or the exchange fails.
     */
    public byte[] execApdu(byte[] apdu) {
        byte[] res = new byte[0];

        try {
            if (mIso != null && mIso.isConnected()) {
                res = mIso.transceive(apdu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * IsoDep tags are reported with mifare=false. Otherwise the tag is patched and tried as MIFARE
     * Classic, reported with mifare=true and a 5000 ms timeout.
     */
    public void tagDiscovered(Tag tag) {
        Log.d("CARD EMULATOR", "tagDiscovered");

        try {

            mIso = IsoDep.get(tag);
            if (mIso != null) {
                mIso.connect();

                if (mIso.isConnected()) {
                    nativeTagDiscovered(tag.getId(), false);
                }
            } else {
                Tag patchedTag = patchTag(tag);

                mMifare = MifareClassic.get(patchedTag);
                if(mMifare != null) {
                    mMifare.connect();
                    mMifare.setTimeout(5000);

                    if (mMifare.isConnected()) {
                        Log.d("MIFARE", "SECTORS: " + mMifare.getSectorCount() + " BLOCKS: " + mMifare.getBlockCount());
                        nativeTagDiscovered(tag.getId(), true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called for incoming HCE APDUs. If native code throws, the two-byte reply 00 00 is returned.
     */
    public static byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        try {
            return nativeProcessApdu(commandApdu);
        } catch (Exception e){
            e.printStackTrace();
        }

        return new byte[]{0x00, 0x00};
    }

    /**
     * Rebuilds the Tag from its parcel so that MifareClassic can be created. The SAK of all NfcA
     * entries is merged into the first one, and MifareClassic gets the NfcA extras when it has
     * none. Returns the original tag if nothing changed.
     */
    public static Tag patchTag(Tag oldTag) {
        if (oldTag == null) {
            return null;
        }
        // Parse the existing tag parcel
        String[] oldTechList = oldTag.getTechList();
        Parcel oldParcel = Parcel.obtain();
        oldTag.writeToParcel(oldParcel, 0);
        oldParcel.setDataPosition(0);
        // The field order read here must match the order Tag writes; from API 34 on a long cookie
        // follows the service handle. A length below zero means no id.
        int len = oldParcel.readInt();
        byte[] id = new byte[0];
        if (len >= 0) {
            id = new byte[len];
            oldParcel.readByteArray(id);
        }
        int[] oldTechIds = new int[oldParcel.readInt()];
        oldParcel.readIntArray(oldTechIds);

        Bundle[] oldTechExtras = oldParcel.createTypedArray(Bundle.CREATOR);
        int serviceHandle = oldParcel.readInt();
        long cookie = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? oldParcel.readLong() : 0;
        int isMock = oldParcel.readInt();
        IBinder tagService;
        // The binder is only present in the parcel for non-mock tags.
        if (isMock == 0) {
            tagService = oldParcel.readStrongBinder();
        } else {
            tagService = null;
        }
        oldParcel.recycle();
        // Find the tech extras
        int nfcaIdx = -1;
        int mcIdx = -1;
        short oldSak = 0;
        boolean sakOnFirstNfca = true;
        boolean modified = false;

        // Collect the SAK of all NfcA entries into the first one and
        // give MifareClassic the NfcA extras if it has none.
        for (int i = 0; i < oldTechList.length; i++) {
            if (oldTechList[i].equals(NfcA.class.getName())) {
                if (nfcaIdx == -1) {
                    nfcaIdx = i;
                }
                if (oldTechExtras[i] != null &&
                        oldTechExtras[i].containsKey("sak")) {
                    // Example: SAK values 0x08 and 0x10 merge into 0x18.
                    oldSak |= oldTechExtras[i].getShort("sak");
                    sakOnFirstNfca = (nfcaIdx == i);
                }
            } else if (oldTechList[i].equals(MifareClassic.class.getName())) {
                mcIdx = i;
            }
        }
        // Set only when the last SAK seen was on a later NfcA entry. The merged value then goes
        // onto the first entry.
        if (!sakOnFirstNfca) {
            oldTechExtras[nfcaIdx].putShort("sak", oldSak);
            modified = true;
        }
        if (nfcaIdx != -1 && mcIdx != -1 && oldTechExtras[mcIdx] == null) {
            oldTechExtras[mcIdx] = oldTechExtras[nfcaIdx];
            modified = true;
        }
        if (!modified) {
            return oldTag;
        }
        // Write out a new tag parcel
        Parcel newParcel = Parcel.obtain();
        // Written in exactly the order it was read, so the Tag creator can parse it.
        newParcel.writeInt(id.length);
        newParcel.writeByteArray(id);
        newParcel.writeInt(oldTechIds.length);
        newParcel.writeIntArray(oldTechIds);
        newParcel.writeTypedArray(oldTechExtras, 0);
        newParcel.writeInt(serviceHandle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            newParcel.writeLong(cookie);
        }
        newParcel.writeInt(isMock);
        if (isMock == 0) {
            newParcel.writeStrongBinder(tagService);
        }
        newParcel.setDataPosition(0);

        Tag newTag = Tag.CREATOR.createFromParcel(newParcel);

        newParcel.recycle();

        return newTag;
    }
}
