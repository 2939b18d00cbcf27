package jp.ne.jalraro.smt.dev.common.http;

import java.util.ArrayList;

/**
 * @~ja マルチパートのリクエストボディを設定するオブジェクトです。
 * @~en The object is an object that sets a multipart body.
 */
public final class RestApiMultiPartBody extends RestApiBody {

    /**
     * マルチパートのパラメータリストを格納
     */
    private ArrayList<RestApiMultiPartParam> paramList = new ArrayList<RestApiMultiPartParam>();

    /**
     * @~ja バイナリのパラメータを追加します。
     * @~en Adds binary parameter.
     * @param keyName
     *              @~ja パラメータのKEY
     *              @~en Parameter key
     * @param binaryValue
     *              @~ja バイナリData
     *              @~en binary data
     * @param contentType
     *              @~ja バイナリDataのContent-Type
     *              @~en Content-type of binary data
     * @return void
     */
    public void addBinaryData(String keyName, byte[] binaryValue, String contentType) {
        // Nothing is validated when a parameter is added. Incomplete parameters are detected only
        // by isEmpty.
        RestApiMultiPartParam param = new RestApiMultiPartParam(keyName, binaryValue, contentType);
        paramList.add(param);
    }

   /**
     * @~ja ファイルのバイナリを追加します。
     * @~en Adds file binary data.
     * @param keyName
     *              @~ja パラメータのKEY
     *              @~en Parameter key
     * @param value
     *              @~ja ファイルのパス
     *              @~en Path of the file
     * @param contentType
     *              @~ja Content-Type
     *              @~en Content-type
     * @return void
     */
    public void  addFileData(String keyName, String value, String contentType) {
        RestApiMultiPartParam param = new RestApiMultiPartParam(keyName, value, contentType);
        paramList.add(param);
    }

   /**
     * @~ja 文字列のパラメータを追加します。
     * @~en Adds String parameter.
     * @param keyName
     *              @~ja パラメータのKEY
     *              @~en Parameter key
     * @param value
     *              @~ja パラメータのVALUE
     *              @~en Parameter value
     * @return void
     */
    public void addStringData(String keyName, String value) {
        RestApiMultiPartParam param = new RestApiMultiPartParam(keyName, value);
        paramList.add(param);
    }

    /**
     * マルチパートのパラメータリストを返却
     * @return パラメータリスト
     */
    ArrayList<RestApiMultiPartParam> getParamList() {
        // Returns the list itself rather than a copy, so changes made through it change this body.
        return paramList;
    }

    /**
     * パラメータが一つも存在しない場合、または必要な値が欠けたパラメータがある場合trueを返す
     * @return 空判定の結果
     */
    @Override
    public boolean isEmpty() {
        // Rules per parameter: every parameter needs a non-empty key. Binary needs non-empty bytes
        // and a content type, a file needs a path and a content type, and a string needs a
        // non-empty value. A parameter of any other type is checked only for its key. One
        // incomplete parameter, e.g. addStringData("k", ""), makes the whole body count as empty.
        if (paramList.size() == 0) {
            return true;
        } else {
            for (RestApiMultiPartParam param : paramList) {
                if (param.getKeyName() == null || param.getKeyName().equals("")) {
                    return true;
                }
                if (param.getType() == RestApiMultiPartParam.TYPE_BINARY) { // バイナリ
                    if (param.getBinaryValue() == null || param.getBinaryValue().length == 0) {
                        return true;
                    }
                    if (param.getContentType() == null || param.getContentType().equals("")) {
                        return true;
                    }
                } else if (param.getType() == RestApiMultiPartParam.TYPE_FILE) { // ファイル
                    if (param.getValue() == null || param.getValue().equals("")) {
                        return true;
                    }
                    if (param.getContentType() == null || param.getContentType().equals("")) {
                        return true;
                    }
                } else if (param.getType() == RestApiMultiPartParam.TYPE_STRING) { // 文字列
                    if (param.getValue() == null || param.getValue().equals("")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
