package net.brivovia.selftalking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.brivovia.selftalking.util.PrefUtil;
import net.brivovia.selftalking.util.ShowToast;

/**
 * Registers the passcode: the code is typed, then typed again; only when both match are "password"
 * and "isLocked" stored. Leaving before that stores nothing.
 */
public class InitPassCodeActivity extends AppCompatActivity {

    TextView message;
    EditText passCode;
    /** The first entry, null until it is typed. */
    String firstCode;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, InitPassCodeActivity.class);
        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_pass_code);
        setTitle("パスコード登録");
        message = (TextView) findViewById(R.id.passCodeMessage);
        passCode = (EditText) findViewById(R.id.passCodeEdit);
        findViewById(R.id.passCodeOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = passCode.getText().toString();
                passCode.setText("");
                if (code.isEmpty()) return;
                if (firstCode == null) {
                    firstCode = code;
                    message.setText("確認のため、もう一度入力してください");
                } else if (firstCode.equals(code)) {
                    PrefUtil.setInt(getApplicationContext(), "password", Integer.parseInt(code));
                    PrefUtil.setBool(getApplicationContext(), "isLocked", true);
                    ShowToast.show("パスコードを設定しました", InitPassCodeActivity.this);
                    finish();
                } else {
                    // 最初からやり直し
                    firstCode = null;
                    message.setText("パスコードを入力してください");
                    ShowToast.show("パスコードが一致しません", InitPassCodeActivity.this);
                }
            }
        });
    }
}
