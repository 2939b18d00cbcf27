package jp.ne.jalraro.smt.dev.common.http.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * 引数が指定されたデータを保持してByteArrayInputStreamのコンストラクタを呼ぶクラス.
 * dupメソッドで自分自身のクローンを作成することができる.
 */
class DerInputBuffer extends ByteArrayInputStream implements Cloneable {

    /**
     * コンストラクタ.
     * @param buf byte配列
     */
    DerInputBuffer(byte[] buf) {
        super(buf);
    }

    /**
     * コンストラクタ.
     * @param buf byte配列
     * @param offset オフセット
     * @param length 長さ
     */
    DerInputBuffer(byte[] buf, int offset, int length) {
        super(buf, offset, length);
    }

    /**
     * DerInputBufferインスタンスのクローンを生成する.
     * @return クローンしたDerInputBufferインスタンス
     */
    DerInputBuffer dup() {
        try {
            // The clone is shallow. The copy shares the byte array but keeps its own pos, count
            // and mark, so reading or truncating the copy leaves this buffer's position unchanged.
            // Cloneable is implemented, so the catch is not expected to run.
            return (DerInputBuffer) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
     * 指定した長さで切り詰める.
     * @param len 長さ
     * @throws IOException 切り詰めに失敗した場合
     */
    void truncate(int len) throws IOException {
        // Sets the end to pos + len. For example, with pos 2, count 10 and len 3, count becomes 5.
        // A len beyond what is available fails rather than extending past the data.
        if (len > available()) {
            throw new IOException("insufficient data");
        }
        count = pos + len;
    }
}
