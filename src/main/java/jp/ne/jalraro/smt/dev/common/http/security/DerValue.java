package jp.ne.jalraro.smt.dev.common.http.security;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * ASN.1(DER)でエンコードされた値を読み取るクラス.
 */
public class DerValue {

    /** 値のデータを保持するバッファ */
    protected DerInputBuffer buffer;

    /** ASN.1タグ */
    public byte  tag;

    /** 長さ */
    private int length;

    /** データ */
    private final DerInputStream data;

    /**
     * Reads one tag-length-value item from a shared buffer. The item keeps a copy cut to its
     * length, and the shared buffer skips past the value so the next read starts at the following
     * item.
     */
    DerValue(DerInputBuffer buffer) throws IOException {
        this.tag = (byte) buffer.read();
        byte lenByte = (byte) buffer.read();
        // Masking with 0xff makes the length byte unsigned (0..255) before decoding. A result of
        // -1 is rejected.
        this.length = DerInputStream.getLength(lenByte & 0xff, buffer);
        if (length == -1) {
            throw new IOException("No supported DerValue.");
        }
        this.buffer = buffer.dup();
        this.buffer.truncate(this.length);
        this.data = new DerInputStream(this.buffer);
        buffer.skip(this.length);
    }

    /**
     * Reads the tag, the length and the data fields from the
     * given DER encoded bytes to build a single data item.
     *
     * @param data the DER encoded bytes of exactly one data item
     */
    public DerValue(byte[] data) throws IOException {

        ByteArrayInputStream derIn = new ByteArrayInputStream(data);

        this.tag = (byte) derIn.read();

        byte lenByte = (byte) derIn.read();
        this.length = DerInputStream.getLength(lenByte & 0xff, derIn);

        // The array must hold exactly one item: the bytes left after tag and length must equal the
        // decoded length. Trailing or missing bytes both throw.
        if (this.length == -1 || (derIn.available() != this.length)) {
            throw new IOException("No supported DerValue.");
        }

        byte[] buf = readFully(derIn, this.length, true);

        this.buffer = new DerInputBuffer(buf);
        this.data = new DerInputStream(buffer);
    }

    /**
     * The array grows by at most 1024 bytes beyond its current size per step, so a large declared
     * length is not allocated at once. For length 3000 the array grows to 1024 and then to 3000.
     * With readAll and a real length, an early end throws EOFException. A length of -1 reads to
     * the end and trims the array.
     */
    private byte[] readFully(InputStream in, int length, boolean readAll) throws IOException {
        byte[] output = {};
        int pos = 0;
        if (length == -1) {
            length = Integer.MAX_VALUE;
        }
        while (pos < length) {
            int bytesToRead;
            if (pos >= output.length) {
                bytesToRead = Math.min(length - pos, output.length + 1024);
                if (output.length < pos + bytesToRead) {
                    output = Arrays.copyOf(output, pos + bytesToRead);
                }
            } else {
                bytesToRead = output.length - pos;
            }
            int cc = in.read(output, pos, bytesToRead);
            if (cc < 0) {
                if (readAll && length != Integer.MAX_VALUE) {
                    throw new EOFException("Detect premature EOF");
                } else {
                    if (output.length != pos) {
                        output = Arrays.copyOf(output, pos);
                    }
                    break;
                }
            } else {
                pos += cc;
            }
        }
        return output;
    }

    /**
     * Get an value of type DER wrapping the byte array.
     * Allows nested DER-encoded entities. When a sequence
     * has been read, this method is used to module each of
     * the sequenced values in turn.
     *
     * @return value of DER.
     */
    public DerValue getDerValue() throws IOException {
        return new DerValue(data.getDerInputBuffer());
    }

    /**
     * Returns the bytes held in this octet string DER value.
     *
     * @return the bytes held in this value.
     */
    public byte[] getOctetString() throws IOException {
        byte[] retval = new byte[this.length];
        if (this.length == 0) {
            return retval;
        }
        // The read advances the buffer, so a second call finds it exhausted and throws.
        if (buffer.read(retval) != this.length) {
            throw new IOException("short read on DerValue buffer");
        }
        // 構造化(constructed)タグはサポートしない
        if ((this.tag & 0x20) == 0x20) {
            throw new IOException("No supported DerValue.");
        }
        return retval;
    }

}
