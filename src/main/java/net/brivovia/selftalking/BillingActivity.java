package net.brivovia.selftalking;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import net.brivovia.selftalking.util.ShowToast;

import billing.BillingService;

/**
 * Offers removing the ads through the billing service. Only a paid answer turns the ads off, in
 * "user_pref" and in Globals.
 */
public class BillingActivity extends AppCompatActivity implements BillingService.Listener {

    Globals globals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globals = (Globals) getApplication();
        setContentView(R.layout.activity_billing);
        setTitle("広告の削除");
        findViewById(R.id.billingBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingService.purchase("remove_ads", BillingActivity.this);
            }
        });
    }

    @Override
    public void onResult(String productId, boolean paid) {
        if (!paid) {
            ShowToast.show("購入できませんでした", this);
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences("user_pref", MODE_PRIVATE).edit();
        editor.putBoolean("adsEnabled", false);
        editor.commit();
        globals.adsEnabled = false;
        ShowToast.show("広告を削除しました", this);
        finish();
    }
}
