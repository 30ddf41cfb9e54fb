package ru.quaralix.utranscontrol;

/**
 * Bridge to native code that handles status intents.
 */
class BroadcastProcessApi {
    public static native void processStatusIntent(Object intent);
}
