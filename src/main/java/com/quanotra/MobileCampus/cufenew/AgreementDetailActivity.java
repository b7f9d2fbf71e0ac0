package com.quanotra.MobileCampus.cufenew;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows an agreement page from the privacy dialog: "url" in a WebView under a title bar that shows
 * "title" in the colour "color".
 */
public class AgreementDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement_detail);
        Intent intent = getIntent();

        TextView titleV = findViewById(R.id.tv_title);
        titleV.setText(intent.getStringExtra("title"));
        titleV.setTextColor(Color.parseColor(intent.getStringExtra("color")));
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = findViewById(R.id.web_view);
        // Links in the agreement page stay in this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(intent.getStringExtra("url"));
    }
}
