/*
 * Checks the DSP byte protocol without a device: command frames built by DspCommandManager,
 * replies parsed by AppUtils.DSP_ParseRespone, and a preset read back into a Profile. framed() and
 * readReply() build the expected frames by hand. The split-read test passes one ReceiveReport
 * through several parses, the way a stream would arrive.
 */
package zalronia.venom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import zalronia.venom.dsp.DspCeoff;
import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.dsp.ReceiveReport;
import zalronia.venom.entity.MuteStatus;
import zalronia.venom.entity.Profile;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.ByteUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    private final DspCommandManager commands = new DspCommandManager();

    /** A5, then the bytes with the low byte of their sum appended. */
    private static byte[] framed(int... body) {
        // The frame is two bytes longer than the body, with the 0xA5 header in front and the sum
        // at the end; framed(0x30, 1, 40) sums 48 + 1 + 40 = 89 and gives A5 30 01 28 59.
        byte[] frame = new byte[body.length + 2];
        frame[0] = (byte) 0xA5;
        int sum = 0;
        for (int i = 0; i < body.length; i++) {
            frame[i + 1] = (byte) body[i];
            sum += body[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    private static byte[] readReply(byte[] ceoff) {
        // Type 0x22 comes first, then the content length as two bytes, low byte first; for content
        // {1, 2} the frame is A5 22 02 00 01 02 27, since 0x22 + 2 + 1 + 2 = 0x27.
        byte[] head = {0x22, (byte) ceoff.length, (byte) (ceoff.length >> 8)};
        int[] body = new int[3 + ceoff.length];
        byte[] all = DspHarness.cat(head, ceoff);
        for (int i = 0; i < all.length; i++) {
            body[i] = all[i] & 0xFF;
        }
        return framed(body);
    }

    @Test
    public void commandsCarryTheirLengthAndLowByteSumAndABadSumIsNoReply() {
        assertArrayEquals(framed(0x30, 1, 40), commands.genSetMainVolumeCommand((byte) 40));
        // 810 is 0x32A, so the step-2 body is that value as four bytes, low byte first.
        assertArrayEquals(framed(0x41, 4, 0x2A, 3, 0, 0), commands.getStep2Command(810));
        // Only the first ten of the gain command's eleven bytes are compared; its sum is covered
        // by the loop below.
        assertArrayEquals(DspHarness.cat(new byte[]{(byte) 0xA5, 0x37, 7, 2, 0, 1}, DspHarness.f32(-3.5f)),
                Arrays.copyOf(commands.getGainCmd(2, -3.5f, MuteStatus.MUTE, null), 10));
        for (byte[] cmd : Arrays.asList(commands.getEqCmd(5, 7, 16000f, 1.41f, -12f),
                commands.getGainCmd(2, -3.5f, MuteStatus.MUTE, null), commands.getStep6Command())) {
            int sum = 0;
            for (int i = 1; i < cmd.length - 1; i++) {
                sum += cmd[i] & 0xFF;
            }
            // Byte 2 holds the body length, four less than the frame, which adds header, type,
            // length and sum.
            assertEquals(cmd.length - 4, cmd[2]);
            assertEquals((byte) sum, cmd[cmd.length - 1]);
        }
        byte[] reply = readReply(new byte[]{1, 2});
        // Bumping the last byte breaks the sum, and the parse then leaves signal and type at 0.
        reply[reply.length - 1]++;
        ReceiveReport report = AppUtils.DSP_ParseRespone(reply, new ReceiveReport());
        assertEquals(0, report.iSignal);
        assertEquals(0, report.iType);
    }

    @Test
    public void aPresetReplySplitOverReadsIsWholeOnlyAtTheLastOne() {
        byte[] ceoff = DspHarness.ceoff(2f);
        byte[] reply = readReply(ceoff);
        byte[] buffer = new byte[0];
        ReceiveReport report = new ReceiveReport();
        // Cuts at 2 bytes, at 300 bytes and one byte short of the end; each partial buffer parses
        // as incomplete, and the same report is passed on.
        for (int end : new int[]{2, 300, reply.length - 1}) {
            buffer = ByteUtils.appendByteArray(buffer, Arrays.copyOfRange(reply, buffer.length, end));
            report = AppUtils.DSP_ParseRespone(buffer, report);
            assertEquals(0, report.iSignal);
        }
        buffer = ByteUtils.appendByteArray(buffer, Arrays.copyOfRange(reply, buffer.length, reply.length));
        report = AppUtils.DSP_ParseRespone(buffer, report);
        assertEquals(1, report.iSignal);
        assertEquals(0x22, report.iType);
        assertArrayEquals(ceoff, report.file.file_dat);

        Profile profile = new Profile();
        assertTrue(profile.buildFromDspCeoff(commands.parseDspCeoff(report.file.file_dat)));
        assertEquals(1.5f, profile.channels[0].delay, 0f);
        assertEquals(2f, profile.channels[2].delay, 0f);
        assertEquals(-7f, profile.channels[1].gain, 0f);
        // A preset one byte short must not build a profile.
        DspCeoff cut = commands.parseDspCeoff(Arrays.copyOf(ceoff, ceoff.length - 1));
        assertFalse(new Profile().buildFromDspCeoff(cut));
    }

    @Test
    public void bytesBeforeAHeaderAreSkippedAndTheLastFrameIsDescribed() {
        byte[] part = {1, 2, 3};
        // The three bytes before the 0xA5 header are skipped.
        ReceiveReport report = AppUtils.DSP_ParseRespone(DspHarness.cat(new byte[]{0x11, (byte) 0xFF, 0}, readReply(part)), null);
        assertEquals(1, report.iSignal);
        assertEquals(0x22, report.iType);
        assertArrayEquals(part, report.file.file_dat);

        // With two frames and a stray byte between them, the report describes the second frame.
        report = AppUtils.DSP_ParseRespone(DspHarness.cat(readReply(part), new byte[]{(byte) 0xFF}, framed(0x33, 1, 4)), report);
        assertEquals(1, report.iSignal);
        assertEquals(0x33, report.iType);
        assertArrayEquals(new byte[]{4}, report.file.file_dat);
    }
}
