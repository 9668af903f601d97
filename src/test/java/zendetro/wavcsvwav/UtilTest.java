/*
 * Checks that Util decodes PCM frames into per-channel BigInteger and Double values, and encodes
 * them back, following the AudioFormat's signedness and byte order. The last argument of the
 * decoders is the byte offset where the frame starts.
 */
package zendetro.wavcsvwav;

import static org.junit.Assert.assertArrayEquals;

import java.math.BigInteger;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

public class UtilTest {

    @Test
    public void framesDecodeAndEncodeBySignAndByteOrder() {
        // 24-bit signed big-endian stereo: -2 and 0x010203
        AudioFormat signedBig = new AudioFormat(8, 24, 2, true, true);
        byte[] frame = {(byte) 0xff, (byte) 0xff, (byte) 0xfe, 1, 2, 3};
        BigInteger[] values = {BigInteger.valueOf(-2), BigInteger.valueOf(0x010203)};
        assertArrayEquals(values, Util.byteToBigInteger(frame, signedBig, 0));
        assertArrayEquals(new Double[] {-2.0, (double) 0x010203}, Util.byteToDouble(frame, signedBig, 0));
        // Encoding the decoded values must reproduce the original six bytes exactly.
        assertArrayEquals(frame, Util.BigIntegerToByte(values, signedBig));

        // 16-bit unsigned little-endian mono, read at an offset: 0xfffe stays positive
        AudioFormat unsignedLittle = new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 8, 16, 1, 2, 8, false);
        byte[] buffer = {0, 0, (byte) 0xfe, (byte) 0xff};
        // Offset 2 skips the two leading zeros. The low byte 0xfe comes first, giving 65534.
        assertArrayEquals(new BigInteger[] {BigInteger.valueOf(0xfffe)}, Util.byteToBigInteger(buffer, unsignedLittle, 2));
        assertArrayEquals(new Double[] {(double) 0xfffe}, Util.byteToDouble(buffer, unsignedLittle, 2));
    }
}
