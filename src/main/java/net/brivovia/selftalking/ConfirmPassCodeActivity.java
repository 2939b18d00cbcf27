package net.brivovia.selftalking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import net.brivovia.selftalking.util.PrefUtil;
import net.brivovia.selftalking.util.ShowToast;

/**
 * Shown by Globals over the app while it is locked. Only the stored passcode closes it; Back sends
 * the app to the background instead of getting past it.
 */
public class ConfirmPassCodeActivity extends AppCompatActivity {

    EditText passCode;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ConfirmPassCodeActivity.class);
        // Started from the application context. SINGLE_TOP keeps a return from the background
        // from stacking a second one on top of this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_pass_code);
        setTitle("パスコード");
        passCode = (EditText) findViewById(R.id.passCodeEdit);
        findViewById(R.id.passCodeOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = passCode.getText().toString();
                passCode.setText("");
                if (!code.isEmpty() && Integer.parseInt(code) == PrefUtil.getInt(getApplicationContext(), "password")) {
                    finish();
                } else {
                    ShowToast.show("パスコードが違います", ConfirmPassCodeActivity.this);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
