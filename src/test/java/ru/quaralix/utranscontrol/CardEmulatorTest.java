/*
 * Robolectric tests of CardEmulator in its three roles: host card emulation through
 * NfcExchService, reader mode with ISO-DEP tags, and MIFARE Classic tags backed by a MifareCard.
 * setUp turns on the NFC features, launches the activity, builds the emulator and the adapter, and
 * swaps the system card emulation service for a proxy that records calls into nfcServiceCalls. The
 * native side is NativeSide, whose static fields show what CardEmulator handed it. exchange()
 * drives an APDU through the bound service the way a reader's messages would.
 */
package ru.quaralix.utranscontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcCardEmulation;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.cardemulation.AidGroup;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.cardemulation.HostApduService;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCardEmulation;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import nfccard.MifareCard;
import qtnative.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class CardEmulatorTest {
    static final byte[] UID = {1, 2, 3, 4};
    /**
     * Key A and key B of sector 1. Sector 0 gets all-zero keys in setUp.
     */
    static final byte[] KEY_A = {(byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5};
    static final byte[] KEY_B = {(byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3, (byte) 0xB4, (byte) 0xB5};

    MainActivity activity;
    CardEmulator emulator;
    MifareCard card;
    NfcAdapter adapter;
    // Calls that reached the system's card emulation service, by method name.
    Map<String, Object[]> nfcServiceCalls = new HashMap<>();

    @Before
    public void setUp() {
        // The features are set before the activity, emulator and adapter are made, so those
        // objects see an NFC device with host card emulation.
        PackageManager packages = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        activity = MainActivityTest.launch();
        emulator = new CardEmulator(activity);
        adapter = NfcAdapter.getDefaultAdapter(activity);
        // Each call records its arguments under the method name, so a later call of the same name
        // replaces the earlier one. Boolean methods answer true and all others null.
        ReflectionHelpers.setStaticField(CardEmulation.class, "sService", Proxy.newProxyInstance(
                INfcCardEmulation.class.getClassLoader(), new Class<?>[] {INfcCardEmulation.class},
                (proxy, method, args) -> {
                    nfcServiceCalls.put(method.getName(), args);
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        // Eight blocks make sectors 0 and 1 (four blocks each). Block 5 lies in sector 1, which
        // key index 1 guards, and its first byte is 0x55.
        byte[][] blocks = new byte[8][16];
        blocks[5][0] = 0x55;
        card = new MifareCard(UID, new byte[][] {new byte[6], KEY_A}, new byte[][] {new byte[6], KEY_B}, blocks);
    }

    /**
     * NfcA extras with the given SAK and ATQA 04 00.
     */
    static Bundle sak(int sak) {
        Bundle extras = new Bundle();
        extras.putShort("sak", (short) sak);
        extras.putByteArray("atqa", new byte[] {4, 0});
        return extras;
    }

    /**
     * Two NFC_A entries with SAK 0x08 and 0x10, then MIFARE_CLASSIC with no extras. This is the
     * shape patchTag merges.
     */
    Tag mifareTag() {
        return card.tag(new int[] {TagTechnology.NFC_A, TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC},
                new Bundle[] {sak(0x08), sak(0x10), null});
    }

    /**
     * Binds the service on SERVICE_INTERFACE and sends MSG_COMMAND_APDU with a replyTo messenger
     * on the main looper. Idling delivers the command and then the reply, whose KEY_DATA bytes are
     * returned, or null if no reply came.
     */
    byte[] exchange(byte[] apdu) throws Exception {
        NfcExchService service = Robolectric.buildService(NfcExchService.class).create().get();
        byte[][] reply = new byte[1][];
        Messenger reader = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            reply[0] = message.getData().getByteArray(HostApduService.KEY_DATA);
            return true;
        }));
        Message command = Message.obtain(null, HostApduService.MSG_COMMAND_APDU);
        command.getData().putByteArray(HostApduService.KEY_DATA, apdu);
        command.replyTo = reader;
        new Messenger(service.onBind(new Intent(HostApduService.SERVICE_INTERFACE))).send(command);
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    @Test
    public void enableHceRegistersAidsAndAsksToBeDefault() {
        // On the first enableHce a group of two AIDs in the payment category is registered for
        // NfcExchService. Because the service is not yet the default for payments, a
        // change-default screen is started for result.
        ComponentName service = new ComponentName(activity, NfcExchService.class);
        emulator.enableHce();
        Object[] registered = nfcServiceCalls.get("registerAidGroupForService");
        assertEquals(service, registered[1]);
        AidGroup group = (AidGroup) registered[2];
        assertEquals(CardEmulation.CATEGORY_PAYMENT, group.getCategory());
        assertEquals(Arrays.asList("325041592E5359532E4444463031", "F2010101020304"), group.getAids());
        Intent change = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CardEmulation.ACTION_CHANGE_DEFAULT, change.getAction());
        assertEquals(service, change.getParcelableExtra(CardEmulation.EXTRA_SERVICE_COMPONENT));

        shadowOf(activity).clearNextStartedActivities();
        // Once the service is the payment default, enableHce starts no screen.
        ShadowCardEmulation.setDefaultServiceForCategory(service, CardEmulation.CATEGORY_PAYMENT);
        emulator.enableHce();
        assertNull(shadowOf(activity).getNextStartedActivity());

        emulator.disableHce();
        Object[] removed = nfcServiceCalls.get("removeAidGroupForService");
        assertEquals(service, removed[1]);
        assertEquals(CardEmulation.CATEGORY_PAYMENT, removed[2]);
    }

    @Test
    public void apduToServiceIsAnsweredByNativeSide() throws Exception {
        // SELECT header: NativeSide answers with the command followed by 90 00, and keeps the
        // command it was handed.
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00};
        assertArrayEquals(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, (byte) 0x90, 0x00}, exchange(select));
        assertArrayEquals(select, NativeSide.apdu);
        // The native side throws on a command shorter than its header.
        assertArrayEquals(new byte[] {0x00, 0x00}, exchange(new byte[] {0x01}));
    }

    @Test
    public void isoDepTagReachesNativeSideAndExchangesApdus() {
        // With no tag yet, execApdu gives an empty array. Enabling reader mode also removes the
        // AID group.
        assertEquals(0, emulator.execApdu(new byte[] {0x00}).length);
        emulator.enableReader();
        assertTrue(shadowOf(adapter).isInReaderMode());
        assertNotNull(nfcServiceCalls.get("removeAidGroupForService"));

        // A tag with no tag service behind it, whose techs are NFC_A and ISO_DEP. NativeSide is
        // told its UID, and that it is not MIFARE.
        Tag tag = new Tag(UID, new int[] {TagTechnology.NFC_A, TagTechnology.ISO_DEP}, new Bundle[] {sak(0x20), null}, 0, 0L, null);
        shadowOf(adapter).dispatchTagDiscovered(tag);
        assertArrayEquals(UID, NativeSide.tagUid);
        assertFalse(NativeSide.tagMifare);
        // The IsoDep object is read from the emulator so its shadow can be given a transceive
        // reply.
        IsoDep isoDep = ReflectionHelpers.getField(emulator, "mIso");
        shadowOf(isoDep).setTransceiveResponse(new byte[] {(byte) 0x90, 0x00});
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, emulator.execApdu(new byte[] {0x00, (byte) 0xB0, 0x00, 0x00}));
    }

    @Test
    public void mifareTagReachesNativeSideAndIsRead() {
        // Before any tag, authentication fails and reads give an empty array.
        assertFalse(emulator.getMifare().authenticateSectorWithKeyA(1, KEY_A));
        assertEquals(0, emulator.getMifare().readBlock(5).length);
        emulator.enableReader();
        shadowOf(adapter).dispatchTagDiscovered(mifareTag());
        assertArrayEquals(UID, NativeSide.tagUid);
        assertTrue(NativeSide.tagMifare);
        // Connecting set a 5000 ms timeout on the card.
        assertEquals(5000, card.getTimeout(TagTechnology.MIFARE_CLASSIC));

        MifareApi mifare = emulator.getMifare();
        assertTrue(mifare.isConnected());
        // Steps: a read before authentication fails, and key B offered as key A fails. B as B,
        // then A as A, succeed; block 5 reads 0x55 then zeros. Block 1 is in sector 0, which is
        // not authenticated, so it reads empty.
        assertEquals(0, mifare.readBlock(5).length);
        assertFalse(mifare.authenticateSectorWithKeyA(1, KEY_B));
        assertTrue(mifare.authenticateSectorWithKeyB(1, KEY_B));
        assertTrue(mifare.authenticateSectorWithKeyA(1, KEY_A));
        assertEquals("55000000000000000000000000000000", MifareApi.ByteArrayToHexString(mifare.readBlock(5)));
        assertEquals(0, mifare.readBlock(1).length);
        mifare.close();
        assertFalse(mifare.isConnected());
        // Hex output is upper case with two digits per byte.
        assertEquals("0AFF", MifareApi.ByteArrayToHexString(new byte[] {0x0A, (byte) 0xFF}));
    }

    @Test
    public void patchTagMergesSakAndGivesMifareClassicNfcAExtras() {
        // The merged SAK is 0x08 | 0x10 = 0x18, on both NfcA and the MIFARE_CLASSIC extras, and
        // the UID is kept.
        Tag patched = CardEmulator.patchTag(mifareTag());
        assertEquals(0x18, NfcA.get(patched).getSak());
        assertEquals(0x18, patched.getTechExtras(TagTechnology.MIFARE_CLASSIC).getShort("sak"));
        assertArrayEquals(UID, patched.getId());

        // With a single NFC_A entry there is nothing to merge, and the same Tag object comes back.
        Tag plain = card.tag(new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC}, new Bundle[] {sak(0x08), sak(0x08)});
        assertSame(plain, CardEmulator.patchTag(plain));
    }
}
