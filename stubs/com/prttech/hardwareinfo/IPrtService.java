/*
 * Stand-in for the AIDL interface of another app's service (com.prttech.hardwareinfo), which is
 * not part of this project: the interface and Stub.asInterface, nothing else.
 */
package com.prttech.hardwareinfo;

import android.os.IBinder;
import android.os.IInterface;

public interface IPrtService extends IInterface {

    abstract class Stub {
        private static final String DESCRIPTOR = "com.prttech.hardwareinfo.IPrtService";

        public static IPrtService asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPrtService) {
                return (IPrtService) local;
            }
            // A remote binder gets a bare wrapper here, not a Proxy like the one AIDL generates.
            return new IPrtService() {
                @Override
                public IBinder asBinder() {
                    return obj;
                }
            };
        }
    }
}
