package pak.PMPiaggio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Robolectric hands out one RFCOMM socket for every device; with both stand-in devices bonded,
 * each address needs its own: a socket per address, a new one once the last was connected and
 * is closed.
 */
@Implements(BluetoothDevice.class)
public class PerDeviceSocketShadow extends ShadowBluetoothDevice {

    private static final Map<String, BluetoothSocket> SOCKETS = new HashMap<>();

    @RealObject private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        synchronized (SOCKETS) {
            BluetoothSocket socket = SOCKETS.get(device.getAddress());
            if (socket == null || closed(socket)) {
                socket = Shadow.newInstanceOf(BluetoothSocket.class);
                SOCKETS.put(device.getAddress(), socket);
            }
            return socket;
        }
    }

    private static boolean closed(BluetoothSocket socket) {
        try {
            Object shadow = Shadow.extract(socket);
            Field state = shadow.getClass().getDeclaredField("state");
            state.setAccessible(true);
            return "CLOSED".equals(String.valueOf(state.get(shadow)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
