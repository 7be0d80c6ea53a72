/*
 * file_dat starts as an empty array rather than null and dspCeoff starts null, so a report read
 * before any frame has length 0 and no coefficients.
 */
package zalronia.venom.dsp;

/**
 * The last frame that AppUtils.DSP_ParseRespone found: iType its code, iSignal 1 once it is whole
 * with a right sum (else both 0), file.file_dat its payload.
 */
public class ReceiveReport {
    public int iSignal;
    public int iType;
    public FileData file = new FileData();
    public DspCeoff dspCeoff;

    public static class FileData {
        public byte[] file_dat = new byte[0];
    }
}
