/*
 * Sends one chat post as a URL-encoded form to the base URL plus post.php and hands the server's
 * reply to a listener. doInBackground expects eight strings in a fixed order: base URL, device id,
 * name, message, foreground color, background color, icon data and referring page. The request
 * runs synchronously on the worker thread with a new OkHttpClient. The reply body reaches the
 * listener on that same thread, or null when the response was not successful or an IOException
 * occurred.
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

public class CoactionAsyncTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener {
    private AppCompatActivity m_Activity;         // UIスレッドのActivity

    private CoactionPostCompleteListner listener;

    final String TAG = "CoactionAsyncTask";

    /**
     * コンストラクタ
     */
    public CoactionAsyncTask(AppCompatActivity activity) {
        m_Activity = activity;

    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... params) {
        // params[0] must end with a slash, since post.php is appended directly.
        String url = params[0] + "post.php";

        RequestBody postData = new FormEncodingBuilder()
                .add("deviceuid", params[1])
                .add("name", params[2])
                .add("mes", params[3])
                .add("fgcolor", params[4])
                .add("bgcolor", params[5])
                .add("icon", params[6])
                .add("ref", params[7])
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(postData)
                .build();

        OkHttpClient client = new OkHttpClient();

        String postResult = null;
        try {
            Response response = client.newCall(request).execute();
            // A non-2xx reply's body is closed unread, which releases its connection, and
            // postResult stays null.
            if (response.isSuccessful()) {
                postResult = response.body().string();
                Log.d("kuma", "doPost success");

            } else {
                response.body().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("kuma", "error orz:" + e.getMessage(), e);
        }

        Log.d("kuma", String.valueOf(postResult));

        // The listener runs on this worker thread, not on the UI thread. It is read once, so a
        // removePostListener on the UI thread in between cannot leave a null to call.
        CoactionPostCompleteListner listener = this.listener;
        if (listener != null) {
            listener.onCoactionPostComplete(postResult);
        }

        // Callers get the outcome only through the listener, so the Integer result is always null.
        return null;
    }

    /**
     * onProgressUpdateは、doInBackgroundでpublishProgressを呼び出すと呼び出されます。
     ＊onProgressUpdateはUIスレッドでの実行になるので、ここでUIの更新処理をします。
     * @param values
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.d(TAG, "onProgressUpdate - " + values[0]);
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled");
    }

    @Override
    protected void onPostExecute(Integer result) {
        Log.d(TAG, "onPostExecute - " + result);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d(TAG, "Dialog onCancell... calling cancel(true)");
        this.cancel(true);
    }

    public void setListener(CoactionPostCompleteListner listener) {
        this.listener = listener;
    }

    /**
     * A post still running afterwards completes without notifying anyone.
     */
    public void removePostListener() {
        this.listener = null;
    }

}
