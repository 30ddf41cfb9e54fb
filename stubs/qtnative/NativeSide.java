// Stand-in for the Qt program's native (C++) side, which is not part of this project: Robolectric
// shadows that answer the native methods of CardEmulator and BroadcastProcessApi, named in
// robolectric.properties. It keeps what it was handed so that a run can show it.
// Its one rule for an APDU: the reply is the command followed by the status word 90 00; a command
// shorter than the four header bytes is refused with an exception.
package qtnative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

public class NativeSide {
    public static byte[] tagUid;
    public static boolean tagMifare;
    public static byte[] apdu;
    public static Object statusIntent;

    @Implements(className = "ru.quaralix.utranscontrol.CardEmulator", isInAndroidSdk = false)
    public static class Card {
        @Implementation
        protected static void nativeTagDiscovered(byte[] uid, boolean mifare) {
            tagUid = uid;
            tagMifare = mifare;
        }

        @Implementation
        protected static byte[] nativeProcessApdu(byte[] command) {
            apdu = command;
            if (command.length < 4) {
                throw new IllegalArgumentException("APDU shorter than its header");
            }
            byte[] reply = Arrays.copyOf(command, command.length + 2);
            reply[command.length] = (byte) 0x90;
            return reply;
        }
    }

    @Implements(className = "ru.quaralix.utranscontrol.BroadcastProcessApi", isInAndroidSdk = false)
    public static class Status {
        @Implementation
        protected static void processStatusIntent(Object intent) {
            statusIntent = intent;
        }
    }
}
