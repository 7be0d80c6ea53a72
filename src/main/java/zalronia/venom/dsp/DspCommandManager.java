/*
 * Keeps no state. frame builds every command, and typed payloads are packed into little-endian
 * buffers of exact size. The ceoff methods convert a DspCeoff to and from its 810 bytes in one
 * fixed field order, both for the preset upload and for .ceoff files.
 */
package zalronia.venom.dsp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import zalronia.venom.entity.Bypass;
import zalronia.venom.entity.DspSource;
import zalronia.venom.entity.FilterType;
import zalronia.venom.entity.MuteStatus;
import zalronia.venom.entity.Phase;
import zalronia.venom.utils.FileUtil;
import zalronia.venom.utils.LogUtil;

/**
 * Builds the commands of the DSP link (Bluetooth SPP). Numbers are little-endian, floats IEEE-754 32-bit.
 * <p>
 * App to device: {@code A5 code len payload[len] sum}, sum = low byte of code + len + payload bytes.
 * 01 handshake; 07 {@code 01} status query; 22 read the current preset; 30 main volume; 31 bass
 * (25 = muted); 32 source; 33 preset 0..9; 34 EQ bypass (1 bypassed, 0 active); 35/36 HPF/LPF
 * {@code ch, bypass, slope, type, fs:f32}; 37 gain {@code ch, mute (0 muted), phase (1 positive),
 * gain:f32}; 38 delay {@code ch, ms:f32}; 39 EQ {@code ch, band 1..7, freq:f32, q:f32, gain:f32};
 * preset write: 40 slot, settings 34..39, 41 their payload length:u32, 42 slot, 43 ceoff part (at
 * most 64 bytes) each, 44 ceoff length:u32, 45 done.
 * <p>
 * Device to app: to 01 the byte {@code 11}; to 07 {@code A5 07 01 source main bass index occA occB sum}
 * (occA bits 7..0 = presets 2..9 saved, occB bit 1 = preset 0, bit 0 = preset 1); to 22
 * {@code A5 22 lenLo lenHi ceoff sum}, possibly over several reads; to 30..45 {@code FF} done or
 * {@code 00} refused.
 * <p>
 * Ceoff bytes (also a .ceoff file), 810 in all: flag 'a', peq[6][7][3] f32 (gain, Q, freq),
 * cross_over[6][8] f32, gain[8] f32, mute[8] i32, delay[6] f32, phase[6] i32, peq_bypass (1 byte).
 */
public class DspCommandManager {
    private static final String TAG = "DspCommandManager";
    /**
     * 810 = 1 flag byte + 126 PEQ floats × 4 + 48 crossover floats × 4 + 8 gains × 4 + 8 mutes × 4
     * + 6 delays × 4 + 6 phases × 4 + 1 bypass byte.
     */
    public static final int CEOFF_LENGTH = 810;

    /**
     * The payload length goes into one byte, so a payload must be at most 255 bytes. For example,
     * frame(0x30, 0x10) gives A5 30 01 10 41, since 0x30 + 1 + 0x10 = 0x41, and frame(0x45) gives
     * A5 45 00 45.
     */
    public static byte[] frame(int code, byte... payload) {
        byte[] cmd = new byte[payload.length + 4];
        cmd[0] = (byte) 0xA5;
        cmd[1] = (byte) code;
        cmd[2] = (byte) payload.length;
        System.arraycopy(payload, 0, cmd, 3, payload.length);
        int sum = code + payload.length;
        for (byte b : payload) {
            // Masking adds each byte unsigned, so 0xFF counts as 255 rather than -1.
            sum += b & 0xFF;
        }
        cmd[cmd.length - 1] = (byte) sum;
        return cmd;
    }

    /**
     * Callers size the buffer to exactly the bytes they put, so array() is the whole payload; a
     * larger size would send trailing zeros and a smaller one throws BufferOverflowException.
     */
    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public byte[] genSetMainVolumeCommand(byte volume) {
        return frame(0x30, volume);
    }

    public byte[] genSetBassVolumeCommand(byte volume) {
        return frame(0x31, volume);
    }

    public byte[] genSwitchSourceCommand(DspSource source) {
        // A null source gives a null command, which SendManager.sendValue skips.
        return source == null ? null : frame(0x32, (byte) source.getSource());
    }

    public byte[] genSwitchSceneCommand(byte index) {
        return frame(0x33, index);
    }

    public byte[] enableEqCmd(boolean bypass) {
        // true sends 1, the bypassed state.
        return frame(0x34, (byte) (bypass ? 1 : 0));
    }

    public byte[] getEQBypassCmd(Bypass bypass) {
        // Anything but BYPASS_ENABLE, null included, sends 0.
        return enableEqCmd(bypass == Bypass.BYPASS_ENABLE);
    }

    public byte[] getHpfCmd(int ch, int bypass, float fs, int slope, FilterType type) {
        return filterCmd(0x35, ch, bypass, fs, slope, type);
    }

    public byte[] getLpfCmd(int ch, int bypass, float fs, int slope, FilterType type) {
        return filterCmd(0x36, ch, bypass, fs, slope, type);
    }

    /**
     * The parameters take fs before slope, but the payload holds ch, bypass, slope and type as one
     * byte each and then fs as 4 bytes, 8 in all; type must not be null.
     */
    private byte[] filterCmd(int code, int ch, int bypass, float fs, int slope, FilterType type) {
        return frame(code, buffer(8).put((byte) ch).put((byte) bypass).put((byte) slope)
                .put((byte) type.ordinal()).putFloat(fs).array());
    }

    public byte[] getGainCmd(int ch, float gain, MuteStatus mute, Phase phase) {
        // MUTE sends 0 and any other value sends 1; a null phase counts as positive. The size of 7
        // is three bytes plus one float.
        return frame(0x37, buffer(7).put((byte) ch).put((byte) (mute == MuteStatus.MUTE ? 0 : 1))
                .put((byte) (phase == null || phase == Phase.POSITIVE_PHASE ? 1 : 0)).putFloat(gain).array());
    }

    public byte[] getDelayCmd(int ch, float ms) {
        return frame(0x38, buffer(5).put((byte) ch).putFloat(ms).array());
    }

    public byte[] getEqCmd(int ch, int band, float freq, float q, float gain) {
        // 14 = the channel and band bytes plus three floats.
        return frame(0x39, buffer(14).put((byte) ch).put((byte) band).putFloat(freq).putFloat(q).putFloat(gain).array());
    }

    /**
     * Steps 1 and 3 each send one slot byte; together with the settings, the lengths, the parts
     * and the done step, they must follow the upload order in the class comment.
     */
    public byte[] getStep1Command(byte slot) {
        return frame(0x40, slot);
    }

    public byte[] getStep2Command(int dspLength) {
        return frame(0x41, buffer(4).putInt(dspLength).array());
    }

    public byte[] getStep3Command(int slot) {
        return frame(0x42, (byte) slot);
    }

    /**
     * Each Byte is unboxed, so the list must not hold null; a 64-byte part makes a 68-byte frame.
     */
    public byte[] getDspCeoffFilePacakgeCommand(List<Byte> part) {
        byte[] payload = new byte[part.size()];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = part.get(i);
        }
        return frame(0x43, payload);
    }

    public byte[] getStep5Command(int fileLength) {
        return frame(0x44, buffer(4).putInt(fileLength).array());
    }

    public byte[] getStep6Command() {
        return frame(0x45);
    }

    public byte[] convertDspCeoffStructToByteArray(DspCeoff ceoff) {
        // Only the low 8 bits of the flag char are kept.
        ByteBuffer b = buffer(CEOFF_LENGTH).put((byte) ceoff.flag);
        // Channel, then band, then value index (gain, Q, freq): the same order parseDspCeoff
        // reads, so changing one order without the other scrambles presets.
        for (float[][] ch : ceoff.peq) {
            for (float[] band : ch) {
                for (float v : band) {
                    b.putFloat(v);
                }
            }
        }
        for (float[] ch : ceoff.cross_over) {
            for (float v : ch) {
                b.putFloat(v);
            }
        }
        for (float v : ceoff.gain) {
            b.putFloat(v);
        }
        for (int v : ceoff.mute) {
            b.putInt(v);
        }
        for (float v : ceoff.delay) {
            b.putFloat(v);
        }
        for (int v : ceoff.phase) {
            b.putInt(v);
        }
        return b.put((byte) ceoff.peq_bypass).array();
    }

    /**
     * Bytes of another length than CEOFF_LENGTH give a DspCeoff without the 'a' flag.
     */
    public DspCeoff parseDspCeoff(byte[] data) {
        DspCeoff ceoff = new DspCeoff();
        // A null input is accepted and gives the same empty result, with flag '\0' and every value
        // 0.
        if (data == null || data.length != CEOFF_LENGTH) {
            LogUtil.e(TAG, "parseDspCeoff wrong length");
            return ceoff;
        }
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The flag is stored unchecked.
        ceoff.flag = (char) b.get();
        for (float[][] ch : ceoff.peq) {
            for (float[] band : ch) {
                for (int i = 0; i < band.length; i++) {
                    band[i] = b.getFloat();
                }
            }
        }
        for (float[] ch : ceoff.cross_over) {
            for (int i = 0; i < ch.length; i++) {
                ch[i] = b.getFloat();
            }
        }
        for (int i = 0; i < ceoff.gain.length; i++) {
            ceoff.gain[i] = b.getFloat();
        }
        for (int i = 0; i < ceoff.mute.length; i++) {
            ceoff.mute[i] = b.getInt();
        }
        for (int i = 0; i < ceoff.delay.length; i++) {
            ceoff.delay[i] = b.getFloat();
        }
        for (int i = 0; i < ceoff.phase.length; i++) {
            ceoff.phase[i] = b.getInt();
        }
        ceoff.peq_bypass = (char) b.get();
        return ceoff;
    }

    /**
     * @return the number of bytes written, -1 on failure
     */
    public int saveProfileToLocalFile(String path, DspCeoff ceoff) {
        byte[] data = convertDspCeoffStructToByteArray(ceoff);
        // Opening truncates an existing file, so a failed write can leave it shorter than 810
        // bytes; the stream is closed either way.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return data.length;
        } catch (IOException e) {
            LogUtil.e(TAG, "saveProfileToLocalFile " + e);
            return -1;
        }
    }

    public DspCeoff readFromLocalFile(String path) {
        // Any result that is null or not 810 bytes long gives the empty DspCeoff without a flag.
        return parseDspCeoff(FileUtil.readFromFile(path, 0, -1));
    }
}
