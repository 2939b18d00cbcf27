package jp.ne.jalraro.smt.dev.common.http.security;

import java.io.IOException;
import java.io.InputStream;

/**
 * DERでエンコードされた値の並びを読み取るストリーム.
 * 保持するバッファを共有するので、getDerInputBufferから読むたびに次の値へ進む.
 */
class DerInputStream {

    /** 読み取り対象のバッファ */
    private final DerInputBuffer buffer;

    /**
     * コンストラクタ.
     * @param buffer 読み取り対象のバッファ
     */
    DerInputStream(DerInputBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * 読み取り対象のバッファを返す(コピーではない).
     * @return バッファ
     */
    DerInputBuffer getDerInputBuffer() {
        return buffer;
    }

    /**
     * 長さのフィールドを読み取る.
     * 0x00-0x7f はその値そのもの、0x81-0x84 は続く1-4バイトのビッグエンディアンの値.
     * 不定長(0x80)、4バイトを超える長さ、負になる長さは -1 を返す.
     * @param lenByte 長さの最初のバイト(0-255)
     * @param in 続くバイトを読むストリーム
     * @return 長さ、サポートしない形式の場合は -1
     * @throws IOException 途中でデータが終わった場合
     */
    static int getLength(int lenByte, InputStream in) throws IOException {
        if ((lenByte & 0x80) == 0) {
            return lenByte;
        }
        int n = lenByte & 0x7f;
        if (n == 0 || n > 4) {
            return -1;
        }
        int length = 0;
        for (int i = 0; i < n; i++) {
            int b = in.read();
            if (b == -1) {
                throw new IOException("Detect premature EOF");
            }
            length = (length << 8) | b;
        }
        return length < 0 ? -1 : length;
    }
}
