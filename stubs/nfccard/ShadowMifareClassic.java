// Part of the MIFARE Classic card stand-in: Robolectric's shadow of BasicTagTechnology keeps
// connect, isConnected and close to itself, so a MifareClassic never reached its card. This shadow,
// named in robolectric.properties, lets them run as Android's own code, through the tag service.
package nfccard;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.nfc.tech.MifareClassic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MifareClassic.class)
public class ShadowMifareClassic extends ShadowBasicTagTechnology {
    @RealObject
    private MifareClassic realTech;

    @Implementation
    @Override
    protected void connect() throws java.io.IOException {
        reflector(TechReflector.class, realTech).connect();
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return reflector(TechReflector.class, realTech).isConnected();
    }

    @Implementation
    @Override
    protected void close() {
        reflector(TechReflector.class, realTech).close();
    }

    @ForType(className = "android.nfc.tech.BasicTagTechnology")
    interface TechReflector {
        @Direct
        void connect() throws java.io.IOException;

        @Direct
        boolean isConnected();

        @Direct
        void close();
    }
}
