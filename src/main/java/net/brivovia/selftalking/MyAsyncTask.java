/*
 * Uploads a post as an HTML form on a background thread with OkHttp. It reports the server's reply
 * body, or null on any failure, to one PostCompleteListner. Callers set the listener and then call
 * execute with six strings: the base URL, then the conf, icon, attr and poster JSON, then a device
 * id. The listener is called from doInBackground, so it runs on the worker thread, not the UI
 * thread. Registering the task as a dialog's cancel listener cancels it when that dialog is
 * cancelled.
 */
package net.brivovia.selftalking;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class MyAsyncTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener {
    final String TAG = "MyAsyncTask";
    private AppCompatActivity m_Activity;
    private PostCompleteListner listener;

    //コンストラクタ
    public MyAsyncTask(AppCompatActivity a) {
        m_Activity = a;
    }

    //タスク実行前に呼ばれるメソッド
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    //バックグランドで処理されるメソッド　（パラメータはAsyncTaskの第一引数の型）
    @Override
    protected Integer doInBackground(String... params) {
        // アップロード先のurl
        String target_url = params[0] + "post.php";

        // リクエストボディの準備
        FormEncodingBuilder builder = new FormEncodingBuilder();
        // Params 1 to 5 fill the form fields in this fixed order, and a call with fewer than six
        // params throws ArrayIndexOutOfBoundsException. params[0] is only a base, so X/ posts to
        // X/post.php.
        builder.add("json_conf", params[1]);
        builder.add("json_icon", params[2]);
        builder.add("json_attr", params[3]);
        builder.add("json_poster", params[4]);
        builder.add("deviceuid", params[5]);
        RequestBody requestBody = builder.build();

        // リクエストの準備
        Request request = new Request.Builder()
                .url(target_url)
                .post(requestBody)
                .build();

        OkHttpClient client = new OkHttpClient();
        Response response = null;
        String str_response = null;
        try {
            // 送信後の戻り値
            response = client.newCall(request).execute();

            // A non-2xx status counts as failure: the body is closed unread and the listener gets
            // null, the same as when execute throws IOException.
            if(response.isSuccessful()) {
                // 送信成功
                str_response = response.body().string();
                Log.d("kuma","doPost success");
            } else {
                // 送信成功だがサーバー側でエラー
                str_response = null;
                response.body().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("kuma", "error orz:" + e.getMessage(), e);
        }

        Log.d("kuma", String.valueOf(str_response));

        // 投稿完了時のイベントを親へ渡す
        // The listener is read once, so a removePostListener on the UI thread in between cannot
        // leave a null to call.
        PostCompleteListner listener = this.listener;
        if (listener != null)
            listener.onPostComplete(str_response);

        // This always returns null, so onPostExecute logs null; the outcome reaches callers only
        // through the listener.
        return null;
    }

    //別スレッドの状態を更新するときに使う onProgressUpdate(Progress...);
    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.d(TAG, "onProgressUpdate - " + values[0]);

    }

    //タスクがキャンセルされたときに呼ばれるメソッド
    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled");

    }

    //doInBackgroundの処理が終わったときに呼ばれるメソッド
    @Override
    protected void onPostExecute(Integer result) {
        Log.d(TAG, "onPostExecute - " + result);
    }

    //Dialog#setOnCancelListenerで割りあてたDialogがキャンセルされたときに呼ばれるメソッド
    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d(TAG, "Dialog onCancell... calling cancel(true)");
        // cancel(true) allows the running worker thread to be interrupted.
        this.cancel(true);
    }

    //リスナ
    public void setListener(PostCompleteListner listener) {
        this.listener = listener;
    }
    public void removePostListener() {
        this.listener = null;
    }
}
