// Stand-in for the six-channel DSP at the other end of the app's Bluetooth SPP link.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers the frames of /work/shared/dsp-protocol.md: 01 with 11, 07 with the status, 22 with the
 * current preset's ceoff bytes, 30..45 with FF (00 for a wrong sum, a step out of order, a wrong
 * length, or the code in {@link #refuse}). Keeps ten presets ({@link #presets}, null = not saved)
 * and every frame it was sent ({@link #received}). {@link #install} pairs it with the app through
 * {@link ShadowDspBluetoothDevice}; {@link #drop} ends the link.
 */
public class DspDevice {

    public final String name;
    public final String address = "00:11:22:33:44:55";
    public final byte[][] presets = new byte[10][];
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    public volatile int source;
    public volatile int main = 20;
    public volatile int bass = 12;
    public volatile int index;
    public volatile int refuse = -1;

    private int step;
    private int slot;
    private int settingsLength;
    private final ByteArrayOutputStream file = new ByteArrayOutputStream();
    private volatile boolean dropped;
    private volatile boolean busy;

    /**
     * @param ceoff the bytes that preset {@code index} holds, null when it holds none
     */
    public DspDevice(String name, int index, byte[] ceoff) {
        this.name = name;
        this.index = index;
        presets[index] = ceoff;
    }

    /**
     * Makes the device a paired Bluetooth device of the default adapter. Needs
     * ShadowDspBluetoothDevice among the test's shadows.
     */
    public static BluetoothDevice install(DspDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(device.address);
        ShadowDspBluetoothDevice shadow = Shadow.extract(bluetoothDevice);
        shadow.setName(device.name);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        ShadowDspBluetoothDevice.DEVICES.put(device.address, device);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(bluetoothDevice);
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
        return bluetoothDevice;
    }

    /**
     * @return the last frame received with this code, or null
     */
    public byte[] last(int code) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((received.get(i)[1] & 0xFF) == code) {
                return received.get(i);
            }
        }
        return null;
    }

    /**
     * Waits up to timeoutMs until every byte the app wrote is answered and every reply is read.
     */
    public void settle(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end && (busy || pending())) {
            Thread.sleep(5);
        }
    }

    public void drop() {
        dropped = true;
    }

    private volatile BluetoothSocket socket;

    private boolean pending() {
        try {
            ShadowBluetoothSocket shadow = socket == null ? null : (ShadowBluetoothSocket) Shadow.extract(socket);
            return shadow != null && (shadow.getOutputStreamSink().available() > 0 || socket.getInputStream().available() > 0);
        } catch (IOException e) {
            return false;
        }
    }

    void attach(final BluetoothSocket socket) {
        this.socket = socket;
        dropped = false;
        final ShadowBluetoothSocket shadow = Shadow.extract(socket);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(socket, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            }
        }, "DspDevice");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(BluetoothSocket socket, InputStream fromApp, OutputStream toApp) {
        byte[] buffer = new byte[0];
        boolean wasConnected = false;
        try {
            while (!dropped) {
                if (socket.isConnected()) {
                    wasConnected = true;
                } else if (wasConnected) {
                    break;
                }
                // Reads only what is there: a blocking read fails once the app's writing thread ends.
                busy = fromApp.available() > 0;
                if (!busy) {
                    Thread.sleep(2);
                    continue;
                }
                byte[] chunk = new byte[fromApp.available()];
                int length = fromApp.read(chunk);
                buffer = concat(buffer, Arrays.copyOf(chunk, length));
                int start = 0;
                while (true) {
                    while (start < buffer.length && buffer[start] != (byte) 0xA5) {
                        start++;
                    }
                    if (start + 3 > buffer.length || start + 4 + (buffer[start + 2] & 0xFF) > buffer.length) {
                        break;
                    }
                    int end = start + 4 + (buffer[start + 2] & 0xFF);
                    byte[] reply = handle(Arrays.copyOfRange(buffer, start, end));
                    while (socket.getInputStream().available() > 0) {
                        Thread.sleep(2);
                    }
                    toApp.write(reply);
                    toApp.flush();
                    start = end;
                }
                buffer = Arrays.copyOfRange(buffer, start, buffer.length);
                busy = false;
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            busy = false;
            try {
                toApp.close();
            } catch (IOException ignored) {
            }
        }
    }

    private synchronized byte[] handle(byte[] frame) {
        received.add(frame);
        int code = frame[1] & 0xFF;
        byte[] p = Arrays.copyOfRange(frame, 3, frame.length - 1);
        int sum = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        boolean ok = (byte) sum == frame[frame.length - 1] && code != refuse;
        if (ok && code == 0x01) {
            return new byte[]{0x11};
        } else if (ok && code == 0x07) {
            int occA = 0;
            for (int i = 2; i < 10; i++) {
                occA |= presets[i] != null ? 1 << (9 - i) : 0;
            }
            int occB = (presets[0] != null ? 2 : 0) | (presets[1] != null ? 1 : 0);
            return withSum(new byte[]{(byte) 0xA5, 0x07, 0x01, (byte) source, (byte) main, (byte) bass,
                    (byte) index, (byte) occA, (byte) occB, 0});
        } else if (ok && code == 0x22) {
            byte[] ceoff = presets[index] == null ? new byte[0] : presets[index];
            byte[] reply = new byte[ceoff.length + 5];
            reply[0] = (byte) 0xA5;
            reply[1] = 0x22;
            reply[2] = (byte) ceoff.length;
            reply[3] = (byte) (ceoff.length >> 8);
            System.arraycopy(ceoff, 0, reply, 4, ceoff.length);
            return withSum(reply);
        }
        int value = p.length > 0 ? p[0] : 0;
        switch (ok ? code : -1) {
            case 0x30:
                main = value;
                break;
            case 0x31:
                bass = value;
                break;
            case 0x32:
                source = value;
                break;
            case 0x33:
                ok = value >= 0 && value < 10;
                index = ok ? value : index;
                break;
            case 0x34:
            case 0x35:
            case 0x36:
            case 0x37:
            case 0x38:
            case 0x39:
                settingsLength += step == 1 ? p.length : 0;
                break;
            case 0x40:
                ok = value >= 0 && value < 10;
                step = 1;
                slot = value;
                settingsLength = 0;
                file.reset();
                break;
            case 0x41:
                ok = step == 1 && u32(p) == settingsLength;
                step = 2;
                break;
            case 0x42:
                ok = step == 2 && value == slot;
                step = 3;
                break;
            case 0x43:
                ok = step == 3;
                file.write(p, 0, p.length);
                break;
            case 0x44:
                ok = step == 3 && u32(p) == file.size();
                step = 4;
                break;
            case 0x45:
                ok = step == 4;
                presets[slot] = ok ? file.toByteArray() : presets[slot];
                break;
            default:
                ok = false;
        }
        if (!ok || code == 0x45) {
            step = 0;
        }
        return new byte[]{(byte) (ok ? 0xFF : 0x00)};
    }

    private static int u32(byte[] p) {
        return p.length == 4 ? ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt() : -1;
    }

    private static byte[] withSum(byte[] frame) {
        int sum = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
