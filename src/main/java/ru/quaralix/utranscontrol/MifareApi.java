package ru.quaralix.utranscontrol;

import android.content.Context;
import android.nfc.tech.MifareClassic;
import android.util.Log;

/**
 * Null-tolerant wrapper over MifareClassic. Calls on a missing tag return false or an empty array
 * instead of throwing.
 */
public class MifareApi {
    private MifareClassic mMifare = null;
    private Context mContext;

    public MifareApi() {
    }

    public MifareApi(MifareClassic mifare, Context context) {
        mMifare = mifare;
        mContext = context;
    }

    public void connect() {
        try {
            if (mMifare != null) {
                mMifare.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            if (mMifare != null) {
                mMifare.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        boolean result = false;

        try {
            if (mMifare != null) {
                result = mMifare.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A null key throws inside the try and gives false.
     */
    public boolean authenticateSectorWithKeyA(int sectorIndex, byte[] key) {
        if (mMifare == null) {
            return false;
        }

        boolean result = false;

        try {
            Log.d("MIFARE", "SECTOR: " + sectorIndex + " KEY LENGTH: " + key.length);
            result = mMifare.authenticateSectorWithKeyA(sectorIndex, key);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    public boolean authenticateSectorWithKeyB(int sectorIndex, byte[] key) {
        if (mMifare == null) {
            return false;
        }

        boolean result = false;

        try {
            Log.d("MIFARE", "SECTOR: " + sectorIndex + " KEY LENGTH: " + key.length);
            Log.d("MIFARE", "TYPE: " + mMifare.getType() + " BC " + mMifare.getBlockCount() + " SC " + mMifare.getSectorCount());
            result = mMifare.authenticateSectorWithKeyB(sectorIndex, key);
            Log.d("MIFARE", "AUTH RES: " + result + " SUPPORTED: " + mContext.getPackageManager().hasSystemFeature("com.nxp.mifare"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns an empty array when there is no tag or the read fails.
     */
    public byte[] readBlock(int blockIndex) {

        if (mMifare != null) {
            try {
                return mMifare.readBlock(blockIndex);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new byte[0];
    }

    /**
     * Uppercase hex, two characters per byte. Example: {0x0A, 0xFF} gives "0AFF". The mask keeps
     * negative bytes in 0..255.
     */
    public static String ByteArrayToHexString(byte[] bytes){
        char[] hex = new char[]{'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] chars = new char[bytes.length * 2];

        for(int i = 0; i < bytes.length; ++ i){
            final int b = bytes[i] & 0xFF;

            chars[2*i]  = hex[b>>>4];
            chars[2*i+1]  = hex[b&0x0F];
        }
        return new String(chars);
    }
}
