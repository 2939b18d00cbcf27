package jp.ne.jalraro.smt.dev.common.http;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @~ja HTTPヘッダーを保持するクラスです。
 * @~en Holds HTTP headers.
 */
public class RestApiHeader {

    /** ヘッダー名と値のリスト */
    private Map<String, List<String>> headerInfo = new HashMap<String, List<String>>();

    /**
     * @~ja ヘッダーのマップを返します。コピーではないため、変更はこのヘッダーに反映されます。
     * @~en Returns the header map itself; changes to it change this header.
     * @return headerInfo
     */
    public Map<String, List<String>> getHeaderInfo() {
        return headerInfo;
    }
}
