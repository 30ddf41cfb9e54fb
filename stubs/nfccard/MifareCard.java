// Stand-in for a MIFARE Classic card held to the reader (a device): the tag service behind an
// android.nfc.Tag. It holds its uid, per-sector keys A and B and 16-byte blocks, and answers
// connect, timeout, authenticate (0x60 key A, 0x61 key B) and read (0x30) as such a card does:
// authentication holds only with the sector's right key, a read of a block of the authenticated
// sector gives its 16 bytes, and anything else fails.
package nfccard;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;

import java.util.Arrays;

public class MifareCard extends INfcTag.Stub {
    private static final int SUCCESS = 0;
    private static final int ERROR = -1;

    private final byte[] mUid;
    private final byte[][] mKeysA;
    private final byte[][] mKeysB;
    private final byte[][] mBlocks;
    private int mAuthenticatedSector = -1;
    private int mTimeout;

    public MifareCard(byte[] uid, byte[][] keysA, byte[][] keysB, byte[][] blocks) {
        mUid = uid;
        mKeysA = keysA;
        mKeysB = keysB;
        mBlocks = blocks;
    }

    /** The tag that the reader sees for this card, with the given technologies and their extras. */
    public Tag tag(int[] techList, android.os.Bundle[] techExtras) {
        return new Tag(mUid, techList, techExtras, 1, 0L, this);
    }

    /** Sectors 0-31 have 4 blocks, sectors from 32 on have 16. */
    private static int sectorOf(int block) {
        return block < 128 ? block / 4 : 32 + (block - 128) / 16;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        int command = data[0] & 0xFF;
        int block = data.length > 1 ? data[1] & 0xFF : -1;
        int sector = sectorOf(block);
        if ((command == 0x60 || command == 0x61) && data.length == 12 && sector < mKeysA.length) {
            byte[] key = Arrays.copyOfRange(data, 6, 12);
            byte[] expected = (command == 0x60 ? mKeysA : mKeysB)[sector];
            mAuthenticatedSector = Arrays.equals(key, expected) ? sector : -1;
            if (mAuthenticatedSector >= 0) {
                return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[0]);
            }
        } else if (command == 0x30 && block >= 0 && block < mBlocks.length && sector == mAuthenticatedSector) {
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, mBlocks[block].clone());
        }
        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }

    @Override
    public int connect(int handle, int technology) {
        mAuthenticatedSector = -1;
        return SUCCESS;
    }

    @Override
    public int reconnect(int handle) {
        return connect(handle, 0);
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        mTimeout = timeout;
        return SUCCESS;
    }

    @Override
    public int getTimeout(int technology) {
        return mTimeout;
    }

    @Override
    public void resetTimeouts() {
        mTimeout = 0;
    }

    @Override
    public boolean isPresent(int handle) {
        return true;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }

    // A MIFARE Classic card has no NDEF and no extended APDUs.

    @Override
    public int[] getTechList(int handle) {
        return null;
    }

    @Override
    public boolean isNdef(int handle) {
        return false;
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return null;
    }

    @Override
    public int ndefWrite(int handle, NdefMessage message) {
        return ERROR;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        return ERROR;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return false;
    }

    @Override
    public int formatNdef(int handle, byte[] key) {
        return ERROR;
    }

    @Override
    public Tag rediscover(int handle) {
        return null;
    }

    @Override
    public boolean canMakeReadOnly(int type) {
        return false;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }
}
