/*
 * A single lazily created instance is shared by BluetoothSppService and the senders. connect and
 * disconnect set or drop the output stream and reset both flags. Writes are synchronized, so
 * frames from different threads never interleave. A send does nothing while the stream is null or
 * when the command is null.
 */
package zalronia.venom.manager;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

import zalronia.venom.VenomApplication;
import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.LogUtil;

/**
 * Writes commands to the DSP over the connection that BluetoothSppService hands over. needWait and
 * type tell BluetoothSppService that a reply is awaited and for which request.
 */
public class SendManager {
    private static final String TAG = "SendManager";
    private static SendManager instance;

    /**
     * Becomes true only through handShakeComplete and is reset by connect and disconnect.
     */
    public volatile boolean handShake = false;
    public volatile boolean needWait = false;
    public volatile byte type;

    private OutputStream outputStream;

    public static synchronized SendManager getInstance() {
        if (instance == null) {
            instance = new SendManager();
        }
        return instance;
    }

    public synchronized void connect(OutputStream outputStream) {
        this.outputStream = outputStream;
        handShake = false;
        needWait = false;
    }

    public void handShakeDevice() {
        // Sends the four-byte frame A5 01 00 01.
        sendValue(DspCommandManager.frame(0x01));
    }

    public void handShakeComplete() {
        handShake = true;
    }

    public void initCommand() {
        // Sends A5 07 01 01 09, the status query.
        sendValue(DspCommandManager.frame(0x07, (byte) 1));
    }

    public void getReadCurrentProfilesCmd() {
        // 34 is 0x22, the read-preset code, so the reader thread tags each reply chunk with it;
        // the frame is A5 22 00 22.
        sendNeedReturn(DspCommandManager.frame(0x22), (byte) 34);
    }

    public synchronized void sendValue(byte[] command) {
        if (command == null || outputStream == null) {
            return;
        }
        LogUtil.d(TAG, "send :" + AppUtils.getHexString(command));
        try {
            outputStream.write(command);
            outputStream.flush();
        } catch (IOException e) {
            LogUtil.e(TAG, "send failed :" + e);
            // needWait is left as it was, so a failed sendNeedReturn keeps waiting until
            // sendComplete, connect or disconnect.
            VenomApplication.getApplication().sendBroadcast(new Intent("zalronia.mohawk.action.WRITE_EXCEPTION"));
        }
    }

    public synchronized void sendNeedReturn(byte[] command, byte type) {
        // type and needWait are set before the write, so a reply that arrives at once is already
        // seen as awaited by the reader thread.
        this.type = type;
        needWait = true;
        sendValue(command);
    }

    public void sendComplete() {
        needWait = false;
    }

    public synchronized void disconnect() {
        handShake = false;
        needWait = false;
        // The stream is not closed here; BluetoothSppService.stopService closes the socket itself.
        outputStream = null;
    }
}
