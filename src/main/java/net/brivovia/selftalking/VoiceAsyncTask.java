/*
 * Sends one text-to-speech request over HTTP on a background thread and hands the resulting audio
 * bytes to a registered VoiceCompleteListner. The caller passes six strings to execute in the
 * order text, speaker, emotion, emotion level, pitch and speed. doInBackground posts them as a
 * form, reports success or failure through the listener, then sleeps for conf_interval before the
 * task finishes. setListener must be called before execute for the result to be delivered, and
 * cancelling the attached dialog interrupts the worker thread.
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

public class VoiceAsyncTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener{

    final String TAG = "VoiceAsyncTask";
    private AppCompatActivity m_Activity;
    /**
     * Milliseconds to wait after each request; with 2000 the task ends about two seconds after the
     * listener has been called.
     */
    private long conf_interval = 2000;

    private VoiceCompleteListner listener; //call back

    //コンストラクタ
    public VoiceAsyncTask(AppCompatActivity activity){
        m_Activity = activity;
    }

    protected void onPreExecute(){
        super.onPreExecute();
    };

    //非同期処理
    protected Integer doInBackground(String... params) {
        // Indexes 0 to 5 must follow the caller's argument order; fewer than six arguments throws
        // ArrayIndexOutOfBoundsException.
        String text = params[0];
        String speaker = params[1];
        String emotion = params[2];
        String emotion_level = params[3];
        String pitch = params[4];
        String speed = params[5];
        Request request;
        // Starts as true so that both an IOException and a non-success status report an error with
        // null audio.
        boolean error = true;
        byte[] audio_bytes = null;

        RequestBody body = new FormEncodingBuilder()
                .add("text", text)
                .add("speaker", speaker)
                .add("pitch", pitch)
                .add("speed", speed)
                .build();

        // Emotion fields are sent only when an emotion is given and the speaker is not "show"; for
        // example, speaker "show" with any emotion keeps the first body, which has no emotion or
        // emotion_level.
        if (!emotion.equals("") && !speaker.equals("show")){
            body = new FormEncodingBuilder()
                    .add("text", text)
                    .add("speaker", speaker)
                    .add("emotion", emotion)
                    .add("emotion_level", emotion_level)
                    .add("pitch", pitch)
                    .add("speed", speed)
                    .build();
        }

        request = new Request.Builder()
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .url("https://api.apigw.smt.jalraro.ne.jp/voiceText/v1/textToSpeech?APIKEY=YOUR_API_KEY")
                .post(body)
                .build();

        OkHttpClient client = new OkHttpClient();
        try {
            Response response = client.newCall(request).execute();

            if(response.isSuccessful()){
                audio_bytes = response.body().bytes();
                error = false;
            } else {
                // A failed response's body is never read, so it is closed here instead.
                response.body().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The listener runs on the worker thread, not the UI thread. It is read once, so a
        // removePostListener on the UI thread in between cannot leave a null to call.
        VoiceCompleteListner listener = this.listener;
        if (listener != null){
            listener.onVoiceComplete(audio_bytes, error, text);
        }

        // The interval after each request is kept here, on the worker thread, not on the UI thread.
        try {
            Thread.sleep(conf_interval);
        } catch (InterruptedException e) { }

        // Always null, so onPostExecute logs a null result.
        return null;
    }

    protected void onProgressUpdate(Integer... values){
        Log.d(TAG, "onProgressUpdate - " + values[0]);
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled");
    }

    @Override
    protected void onPostExecute(Integer result){
        Log.d(TAG, "onPostExecute - " + result);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d(TAG, "Dialog onCancell... calling cancel(true)");
        // cancel(true) interrupts the worker thread, and an interrupt that arrives during the
        // final sleep is swallowed there.
        this.cancel(true);
    }

    //call back用
    public void setListener(VoiceCompleteListner listener){
        this.listener = listener;
    }

    public void removePostListener(){
        this.listener = null;
    }
}
