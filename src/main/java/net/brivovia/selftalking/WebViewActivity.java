/*
 * Shows a fixed web page introducing the developer's other apps in a WebView, with JavaScript
 * allowed.
 */
package net.brivovia.selftalking;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

//WebView表示画面
public class WebViewActivity extends AppCompatActivity {
    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle("新作アプリのご紹介");

        //Layoutを適用
        setContentView(R.layout.activity_web_view);

        // The layout must hold a WebView with this id; otherwise the calls below throw
        // NullPointerException.
        webView = (WebView)findViewById(R.id.webView);

        //URL指定
        webView.loadUrl("https://developer.example/app/mytter_android_lp.html");

        // JavaScriptの実行を許可する
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
    }
}
