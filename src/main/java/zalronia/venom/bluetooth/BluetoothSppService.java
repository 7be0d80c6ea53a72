/*
 * Runs one DSP link across two threads. The main thread runs scanDevice, stopService, the
 * discovery receiver, the timeout and every listener call. A worker thread started by connect
 * blocks in the socket connect and then stays in read for the life of the link. The volatile
 * socket, connecting and connected fields carry state between them. stopService ends a link
 * silently, while a read failure on the current socket reaches receivedException.
 */
package zalronia.venom.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import zalronia.venom.manager.SendManager;
import zalronia.venom.utils.Common;
import zalronia.venom.utils.LogUtil;

/**
 * Finds the DSP (a paired device, else through discovery, named with Common.DSP_NAME_PREFIX),
 * connects to it over SPP, hands the link to SendManager and reads it. Listeners are called on the
 * main thread; a chunk read while SendManager awaits a reply is broadcast after the data listener
 * had it.
 */
public class BluetoothSppService {
    private static final String TAG = "BluetoothSppService";
    /**
     * The standard Serial Port Profile service UUID, which the RFCOMM socket looks up on the
     * remote device.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnDataReceivedListener dataReceivedListener;
    private BluetoothConnectionListener connectionListener;
    /**
     * Written by the worker after a connect and cleared by stopService or a read failure; read
     * compares against it to tell a deliberate stop from a lost link.
     */
    private volatile BluetoothSocket socket;
    /**
     * Set when an attempt starts and never cleared, so getDeviceName keeps naming the last device
     * tried, even after a stop.
     */
    private BluetoothDevice device;
    private volatile boolean connecting;
    private volatile boolean connected;
    private boolean receiverRegistered;

    public BluetoothSppService(Context context) {
        this.context = context;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public void setDataReceivedListener(OnDataReceivedListener listener) {
        dataReceivedListener = listener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    /**
     * Connects to a paired DSP, or with needScan looks for one by discovery; onConnectTimeOut
     * follows when no link stands after Common.SEARCH_DEVICE_TIME_OUT.
     */
    public void scanDevice(boolean needScan) {
        if (connected) {
            return;
        }
        // Removing first restarts the timer on each call instead of stacking timeouts; it is
        // re-armed even while a connect runs, so a repeated call pushes the deadline back.
        handler.removeCallbacks(timeOutRunnable);
        handler.postDelayed(timeOutRunnable, Common.SEARCH_DEVICE_TIME_OUT);
        if (connecting) {
            return;
        }
        // Bonded devices are tried before discovery and the first name with the DSP prefix wins;
        // without needScan and with no such device, only the timeout reports.
        for (BluetoothDevice d : bluetoothAdapter.getBondedDevices()) {
            if (isDsp(d)) {
                connect(d);
                return;
            }
        }
        if (needScan) {
            if (!receiverRegistered) {
                context.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
                receiverRegistered = true;
            }
            bluetoothAdapter.startDiscovery();
        }
    }

    public void cancelDiscovery() {
        bluetoothAdapter.cancelDiscovery();
    }

    public boolean isDeviceConnected() {
        return connected;
    }

    public String getDeviceName() {
        return device == null ? "" : device.getName();
    }

    public void stopService() {
        // Drops the pending timeout and any posted data or listener calls that have not run yet.
        handler.removeCallbacksAndMessages(null);
        if (receiverRegistered) {
            context.unregisterReceiver(foundReceiver);
            receiverRegistered = false;
        }
        cancelDiscovery();
        connected = false;
        // socket is nulled before the close, so the read loop, woken by the close with an
        // IOException, sees another socket and returns without reporting.
        BluetoothSocket s = socket;
        socket = null;
        close(s);
        // SendManager's stream is nulled, so later sends are dropped.
        SendManager.getInstance().disconnect();
    }

    private static boolean isDsp(BluetoothDevice d) {
        return d.getName() != null && d.getName().startsWith(Common.DSP_NAME_PREFIX);
    }

    private void connect(final BluetoothDevice d) {
        LogUtil.d(TAG, "connect " + d.getName());
        // Set on the calling thread before the worker starts, so scanDevice and the receiver skip
        // further attempts at once.
        connecting = true;
        device = d;
        connectionListener.startConnect();
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket s = null;
                try {
                    // Discovery is stopped before the blocking connect, since both compete for the
                    // radio.
                    bluetoothAdapter.cancelDiscovery();
                    s = d.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    // The stream is handed over before connected turns true, so no caller sees a
                    // connected state without an output stream.
                    SendManager.getInstance().connect(s.getOutputStream());
                    socket = s;
                    connected = true;
                } catch (IOException e) {
                    LogUtil.e(TAG, "connect failed :" + e);
                    close(s);
                }
                connecting = false;
                // A failure leaves the timeout armed, so onDisconnected is later followed by
                // onConnectTimeOut unless another attempt connects in time.
                final boolean success = connected;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            handler.removeCallbacks(timeOutRunnable);
                            connectionListener.onConnected();
                        } else {
                            connectionListener.onDisconnected();
                        }
                    }
                });
                // The listener call was posted first, so on the main thread onConnected always
                // runs before the first onDataReceived.
                if (success) {
                    read(s);
                }
            }
        }).start();
    }

    private void read(final BluetoothSocket s) {
        // One buffer serves every read; each chunk is copied because the posted runnable may run
        // after the next read has overwritten it.
        byte[] buffer = new byte[1024];
        try {
            InputStream in = s.getInputStream();
            while (true) {
                int length = in.read(buffer);
                // A length of -1 means the remote side closed the stream; it is handled like a
                // read failure.
                if (length < 0) {
                    throw new IOException("end of stream");
                }
                final byte[] data = Arrays.copyOf(buffer, length);
                // Sampled here on the reader thread, not when the runnable runs, so a chunk that
                // arrives before sendComplete is still broadcast; a reply spread over several
                // reads gives one broadcast per chunk.
                final boolean needWait = SendManager.getInstance().needWait;
                final int type = SendManager.getInstance().type;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dataReceivedListener.onDataReceived(data);
                        if (needWait) {
                            context.sendBroadcast(new Intent("zalronia.mohawk.action.RECEIVER_DATA")
                                    .putExtra("data", data).putExtra("orderType", type));
                        }
                    }
                });
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "read failed :" + e);
            // A socket other than s means stopService or a newer connection replaced it, so this
            // failure is not reported.
            if (socket != s) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dataReceivedListener.receivedException();
                    connected = false;
                    socket = null;
                    close(s);
                }
            });
        }
    }

    private static void close(BluetoothSocket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "close failed :" + e);
        }
    }

    private final Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // A connect still in progress is not stopped, so onConnected or onDisconnected can
            // still follow this.
            if (!connected) {
                cancelDiscovery();
                connectionListener.onConnectTimeOut();
            }
        }
    };

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only the first DSP found while idle starts a connect; discovery keeps running until
            // that connect's worker cancels it.
            if (d != null && isDsp(d) && !connected && !connecting) {
                connect(d);
            }
        }
    };

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data);

        void receivedException();
    }

    public interface BluetoothConnectionListener {
        void startConnect();

        void onConnected();

        void onDisconnected();

        void onConnectTimeOut();
    }
}
