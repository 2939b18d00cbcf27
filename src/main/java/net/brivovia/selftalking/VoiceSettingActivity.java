/*
 * Lets the user tune a voice profile (speaker, emotion, emotion level, pitch and speed) for the
 * currently selected row and hear a sample of it. On play, startVoice queues one line in VoiceText
 * and getVoice fetches that line's audio through VoiceAsyncTask. onVoiceComplete then plays the
 * audio on an AudioTrack whose end marker asks VoiceText for the next line. getVoice sets the hz
 * field for each request and playVoice reads it when the audio arrives. Settings are read into the
 * controls in onCreate and saved back as JSON on pause.
 */
package net.brivovia.selftalking;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceSettingActivity extends AppCompatActivity implements VoiceCompleteListner {
    Spinner spinner_speaker;
    Spinner spinner_emotion;
    TextView tv_emotion_level;
    TextView tv_speed;
    TextView tv_pitch;
    TextView sample_text;
    VoiceText voiceText;
    VoiceAsyncTask voiceTask;
    AudioTrack audioTrack;
    Globals globals;
    private IconAdapter iconAdapter;
    private ArrayList<String> beforeList;
    private ArrayList<String> afterList;

    SharedPreferences pref;
    /**
     * Sample rate for the next AudioTrack; getVoice sets it before the matching audio arrives.
     */
    int hz = 44100;

    SeekBar seekBar_emotion_level;
    SeekBar seekBar_pitch;
    SeekBar seekBar_speed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Application object must be a Globals; its speaker and emotion arrays, their codes
        // and SelectId are all read by this screen.
        globals = (Globals) this.getApplication();

        voiceText = new VoiceText();
        iconAdapter = new IconAdapter (this);

        pref = getSharedPreferences("user_pref", MODE_PRIVATE);

        setContentView(R.layout.activity_voice_setting);

        sample_text = (TextView) findViewById(R.id.sample_text);
        //話者
        spinner_speaker = (Spinner) findViewById(R.id.spinner_speaker);
        // Spinner positions index into both globals.Speakers and globals.SpeakersCode, so the two
        // arrays must line up; the same holds for the two emotion arrays.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, globals.Speakers);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_speaker.setAdapter(adapter);
        spinner_speaker.setOnItemSelectedListener(new SpeakerItemSelectedListner());


        //感情
        spinner_emotion = (Spinner) findViewById(R.id.spinner_emotion);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, globals.Emotions);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_emotion.setAdapter(adapter2);
        spinner_emotion.setOnItemSelectedListener(new EmotionItemSelectedListner());

        //感情の強度
        seekBar_emotion_level = (SeekBar) findViewById(R.id.seekBar_emotion_level);
        tv_emotion_level = (TextView) findViewById(R.id.tv_emotion_level);
        seekBar_emotion_level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The displayed level is progress plus one, so progress 0 shows 1; pitch and speed
                // below add 50, so progress 50 shows 100.
                String emotion_level = String.valueOf(seekBar_emotion_level.getProgress() + 1);
                tv_emotion_level.setText("感情の強さ：" + emotion_level);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        //声の高さ
        seekBar_pitch = (SeekBar) findViewById(R.id.seekBar_pitch);
        tv_pitch = (TextView) findViewById(R.id.tv_pitch);
        seekBar_pitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String pitch = String.valueOf(seekBar_pitch.getProgress() + 50);
                tv_pitch.setText("声の高さ：" + pitch);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        //声の速さ
        seekBar_speed = (SeekBar) findViewById(R.id.seekBar_speed);
        tv_speed = (TextView) findViewById(R.id.tv_speed);
        seekBar_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String speed = String.valueOf(seekBar_speed.getProgress() + 50);
                tv_speed.setText("声の速さ：" + speed);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        //デフォルトボタン押下時の動作
        Button btn_default = (Button) findViewById(R.id.btn_default);
        btn_default.setOnClickListener(new DefaultBtnClickListener());
        //再生ボタン押下時の動作
        Button btn_play = (Button) findViewById(R.id.btn_play);
        btn_play.setOnClickListener(new PlayBtnClickListener());

        KeyboardUtils.initHidden(this);

        // Runs only after every control and listener exists, since it sets their values.
        loadProp(); //props読み込み

        //アド広告
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    //パラメーター情報の更新
    public void updateParams(){
        // Labels are refreshed directly because setProgress with an unchanged value does not fire
        // onProgressChanged.
        String emotion_level = String.valueOf(seekBar_emotion_level.getProgress() + 1);
        tv_emotion_level.setText("感情の強さ：" + emotion_level);

        String pitch = String.valueOf(seekBar_pitch.getProgress() + 50);
        tv_pitch.setText("声の高さ：" + pitch);

        String speed = String.valueOf(seekBar_speed.getProgress() + 50);
        tv_speed.setText("声の速さ：" + speed);
    }

    //デフォルト情報に設定
    public void setDefault(){
        sample_text.setText("これはサンプルだよ");
        // Defaults are position 1 in both spinners, emotion level 2, pitch 100 and speed 100 once
        // the offsets are added.
        spinner_speaker.setSelection(1);
        spinner_emotion.setSelection(1);
        seekBar_emotion_level.setProgress(1);
        seekBar_pitch.setProgress(50);
        seekBar_speed.setProgress(50);

        updateParams();
    }

    //ボイスの開始
    private void startVoice(){
        Log.d("VoiceSetting", "ここから");
        stopVoice(); //ここで再生中を止める

        //ネットワークチェック。
        if(!Util.netWorkCheck(getApplicationContext())){
            Toast.makeText(this, "端末がインターネット接続状態ではないようです", Toast.LENGTH_LONG).show();
            return;
        }

        //再生するトークリスト
        ArrayList<Tuple> talkList = new ArrayList<>();

        //おしゃべりテキスト選択
        String sampleText = sample_text.getText().toString();
        // An empty sample falls back to the default sentence, and a full-width space is then
        // appended to whichever text is used.
        String text = "これはサンプルだよ";
        if (!sampleText.isEmpty()){
            text = sampleText;
        }
        text += "\u3000";

        //話者
        String code_speaker = globals.SpeakersCode[spinner_speaker.getSelectedItemPosition()];
        //感情
        String code_emotion = globals.EmotionsCode[spinner_emotion.getSelectedItemPosition()];
        //感情レベル
        String code_emotion_level = String.valueOf(seekBar_emotion_level.getProgress() + 1);
        //声の高さ
        String code_pitch = String.valueOf(seekBar_pitch.getProgress() + 50);
        //声の速さ
        String code_speed = String.valueOf(seekBar_speed.getProgress() + 50);

        // The field order text, speaker, emotion, level, pitch, speed is the order in which
        // getVoice passes the values to the task.
        Tuple<String, String, String, String, String, String> temp = new Tuple<>(text,code_speaker, code_emotion, code_emotion_level, code_pitch, code_speed);
        talkList.add(temp);

        Log.d("VoiceSetting", temp.speaker.toString() + temp.emotion + temp.emotion_level + temp.pitch + temp.speed);

        //置換リストを開く
        beforeList = loadList("before");
        // The replacement lists are reread from preferences on every play, so edits saved
        // elsewhere apply to the next sample.
        afterList = loadList("after");

        // Starting at index 0 with a single line means the marker callback finds no further line,
        // and playback stops after this one.
        voiceText.setConf(talkList, 0, beforeList, afterList);

        //データを読んで再生。次の再生は再生終了時にonMarkerReachedで行う。
        Tuple line = voiceText.getConfLine();
        // getConfLine returns null only when the queue is empty or used up.
        if (line != null){
            getVoice(line);
        }

        return;
    }

    //音声の取得
    private void getVoice(Tuple line){
        if(voiceTask != null){
            // Any earlier request still running is cancelled with interruption before the new one
            // starts.
            voiceTask.cancel(true);
        }
        voiceTask = new VoiceAsyncTask(this);
        voiceTask.setListener(this); //Listenerの登録
        hz = 44100; //既定のサンプリングレート
        // Only the speaker code at index 0 uses 16000 Hz; every other speaker uses 44100 Hz, and
        // playVoice reads hz when the audio arrives.
        if (globals.SpeakersCode[0].equals(line.speaker)){
            hz = 16000; //先頭の話者のみ16000Hz
        }
        voiceTask.execute(
                String.valueOf(line.text),
                String.valueOf(line.speaker),
                String.valueOf(line.emotion),
                String.valueOf(line.emotion_level),
                String.valueOf(line.pitch),
                String.valueOf(line.speed)
        );
    }

    @Override
    public void onVoiceComplete(byte[] audio, boolean error, String text){
        if(!error){
            stopVoice(); //ここで再生中を止める
            playVoice(audio); //再生
        }
    }

    @Override
    public  void onDestroy(){
        super.onDestroy();
        // Releases whatever track playVoice created last.
        if (audioTrack != null){
            audioTrack.release();
        }
    }

    private void stopVoice(){
        if (audioTrack == null){
            return;
        }
        // Only a track in the playing state is stopped; every track is released, since playVoice
        // replaces it with a new one.
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
            audioTrack.stop();
        }
        audioTrack.release();
    }

    //音声の再生
    private void playVoice(byte[] audio){
        // The buffer is hz times 2 bytes per 16-bit mono frame times 20, i.e. 20 seconds:
        // 1,764,000 bytes at 44100 Hz or 640,000 at 16000 Hz. MODE_STATIC needs all audio written
        // before play.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, hz, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, hz * (16 / 8) * 20, AudioTrack.MODE_STATIC);

        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack track) {
                    if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        track.stop();
                    }
                    // Reaching the end marker fetches the next queued line, if any; this is how
                    // the queue advances line by line.
                    Tuple line = voiceText.getConfLine();
                    if (line != null) {
                        getVoice(line);
                    }
                }
                @Override
                public void onPeriodicNotification(AudioTrack track) {

                }
        });
        int headerSize = 46;
        audioTrack.write(audio, headerSize, audio.length - headerSize); //最初の46バイトはいらない
        // The marker counts frames of two bytes each: a 32,046-byte response gives 32,000 bytes
        // after the offset, which is 16,000 frames, or one second at 16000 Hz.
        audioTrack.setNotificationMarkerPosition((audio.length - headerSize) / 2);
        try {
            // An IllegalStateException from play is caught and ignored, and no sound is produced.
            audioTrack.play();
        }catch (IllegalStateException e){
        }

    }

    /*------
    話者
    ------*/
    class SpeakerItemSelectedListner implements AdapterView.OnItemSelectedListener{
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            //　アイテムが選択された時
            Log.d("VoiceSetting", String.valueOf(position));
        }

        public void onNothingSelected(AdapterView<?> parent) {
            //　アイテムが選択されなかった
        }
    }

    /*------
    感情
    ------*/
    class EmotionItemSelectedListner implements AdapterView.OnItemSelectedListener{
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            //　アイテムが選択された時
            Log.d("VoiceSetting", String.valueOf(position));

        }

        public void onNothingSelected(AdapterView<?> parent) {

            //　アイテムが選択されなかった
        }
    }


    /*------
    デフォルトボタンのクリック処理
    ------*/
    class DefaultBtnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            setDefault();
        }
    }


    /*------
    再生ボタンのクリック処理
    ------*/
    class PlayBtnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // ボタンがクリックされた時に呼び出され
            startVoice();
        }
    }

    public String getProp(){
        String rs ="";
        try {
            // Speaker and emotion are stored as spinner positions, the other three as displayed
            // values with their offsets already added.
            int speaker = spinner_speaker.getSelectedItemPosition();
            int emotion = spinner_emotion.getSelectedItemPosition();
            int emotion_level = seekBar_emotion_level.getProgress() + 1;
            int pitch = seekBar_pitch.getProgress() + 50;
            int speed = seekBar_speed.getProgress() + 50;

            JSONObject jo = new JSONObject();
            jo.put("speaker", speaker);
            jo.put("emotion", emotion);
            jo.put("emotion_level", emotion_level);
            jo.put("pitch", pitch);
            jo.put("speed", speed);

            // On JSONException rs stays the empty string.
            rs = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("VoiceSetting", "保存：" + rs);
        return rs;
    }

    public void saveProp(){
        //保存したいものはクリックしたもの。つまりselectIdのもの。
        String profile = getProp();

        String name = "";
        // Fallback colours stored as signed int strings, "#ffffff" giving "-1" and "#333333"
        // giving "-13421773"; they are used when the cursor has no row.
        String bgcolor = String.valueOf(Color.parseColor("#ffffff"));
        String fgcolor = String.valueOf(Color.parseColor("#333333"));
        String updated = "";

        //　select_idの部分だけ
        Cursor cursor = iconAdapter.getItem(globals.SelectId);
        if (cursor.moveToFirst()) {
            // If several rows come back, the values of the last row are kept.
            do{
                name = cursor.getString(cursor.getColumnIndex("name"));
                bgcolor = cursor.getString(cursor.getColumnIndex("bgcolor"));
                fgcolor = cursor.getString(cursor.getColumnIndex("fgcolor"));
                updated = cursor.getString(cursor.getColumnIndex("updated"));
            }while(cursor.moveToNext());
        }
        cursor.close();
        //更新
        iconAdapter.update(globals.SelectId, updated, name, profile, bgcolor, fgcolor);

    }

    public void loadProp(){
        // Defaults are set first, so an empty or unreadable profile leaves the controls on default
        // values.
        setDefault(); //とりあえずデフォルト
        //読み込むものはクリックしたもの。つまりselectIdのもの。
        String profile = "";

        Cursor cursor = iconAdapter.getItem(globals.SelectId);
        if (cursor.moveToFirst()) {
            do{
                Log.d("VoiceSetting",cursor.getString(cursor.getColumnIndex("profile")));
                profile = cursor.getString(cursor.getColumnIndex("profile"));
            }while(cursor.moveToNext());
        }
        cursor.close();
        if (profile == ""){
            return;
        }

        Log.d("VoiceSetting" , "読み込み: " + profile);

        //JSON文字列を解析する
        try {
            JSONObject jsonObject = new JSONObject(profile); //JSON文字列を渡して、JSONObjectを作成

            // All five keys are read before any control changes, so a missing key throws and
            // leaves every control on its default.
            int speaker = jsonObject.getInt("speaker");
            int emotion = jsonObject.getInt("emotion");
            int emotion_level = jsonObject.getInt("emotion_level");
            int pitch = jsonObject.getInt("pitch");
            int speed = jsonObject.getInt("speed");

            //数値を更新
            spinner_speaker.setSelection(speaker);
            spinner_emotion.setSelection(emotion);
            // Offsets are subtracted to undo getProp; for example, a stored pitch of 120 becomes
            // progress 70.
            seekBar_emotion_level.setProgress(emotion_level - 1);
            seekBar_pitch.setProgress(pitch - 50);
            seekBar_speed.setProgress(speed - 50);

            updateParams();

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("VoiceSettingJson", "JSONエラーだよ！");
        }

    }

    //一時停止
    @Override
    protected void onPause(){
        // Settings are written each time the screen pauses.
        saveProp(); //一時停止のときは保存しとく
        stopVoice(); //ここで再生中を止める
        // Emptying the queue makes a pending marker callback get null from getConfLine, so no
        // further line is fetched.
        voiceText.confTuples.clear();
        super.onPause();
    }

    //preferenceからリストに読み込み
    public ArrayList<String> loadList(String pref_key){
        ArrayList<String> array_list = new ArrayList<String>();
        // The preference holds a JSON array of strings; a missing key or text that cannot be
        // parsed yields an empty list.
        String json = pref.getString(pref_key, "");
        if (!json.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    array_list.add(jsonArray.getString(i));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return array_list;
    }
}
