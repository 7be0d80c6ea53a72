// Robolectric shadow of BluetoothDevice that links the app's SPP socket to a DspDevice stand-in.
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * For the device that DspDevice.install made, createRfcommSocketToServiceRecord hands back a new
 * socket whose piped streams the DspDevice serves. Use with
 * {@code @Config(shadows = ShadowDspBluetoothDevice.class)}.
 */
@Implements(BluetoothDevice.class)
public class ShadowDspBluetoothDevice extends ShadowBluetoothDevice {

    static final Map<String, DspDevice> DEVICES = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        DspDevice device = DEVICES.get(realDevice.getAddress());
        if (device == null) {
            return super.createRfcommSocketToServiceRecord(uuid);
        }
        // Android returns an unconnected RFCOMM socket to the remote device; this returns a
        // Robolectric socket whose streams the DspDevice thread already serves.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        device.attach(socket);
        return socket;
    }
}
