/*
 * Shows a help screen with the action bar hidden. Tapping the link text opens a web page in
 * whatever app handles ACTION_VIEW, and gotoAuth opens FirstScreen.
 */
package com.galvofen.couriers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AuthHelp extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_auth_help);

        TextView apps_link = findViewById(R.id.hrefForSite);
        apps_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoSite(view);
            }
        });
    }

    /**
     * Starts a new FirstScreen without finishing this activity, so this activity stays on the back
     * stack behind it.
     */
    public void gotoAuth(View view) {
        Intent intent = new Intent(AuthHelp.this, FirstScreen.class);
        startActivity(intent);
    }

    public void gotoSite(View view) {
        Intent authSiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.courier-site.example?from=android_app"));
        startActivity(authSiteIntent);
    }
}
