/*
 * Robolectric shadow standing in for liboposcalesoft's getNetDevice (native code of the scale,
 * not part of this project): the other scales on the network, one host a line, read from the
 * setting opo.netDevice (a system property; empty when unset).
 */
package shadows;

import com.selletix.oposcalesoft.opoFmxjar;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(opoFmxjar.class)
public class ShadowOpoFmxjar {
    @Implementation
    protected static String getNetDevice() {
        return System.getProperty("opo.netDevice", "");
    }
}
