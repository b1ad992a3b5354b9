package com.elsalia.tpms.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.elsalia.tpms.utility.PreferenceStore;
import com.saicmotor.tpms.app.R;

/**
 * The launcher: enter offline, or sign in. An alert notification opens it with the sensor id,
 * which it hands to ServiceScan to mute that sensor's alerts for a while.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sensorId = getIntent().getStringExtra("com.elsalia.broadcast.data.sensor.id");
        if (sensorId != null) {
            Intent intent = new Intent(this, ServiceScan.class);
            intent.putExtra("com.elsalia.broadcast.data.sensor.id", sensorId);
            startService(intent);
        }

        setContentView(R.layout.activity_home);

        findViewById(R.id.btnOffline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceStore.getInstance(HomeActivity.this).setLoginMode("offline");
                Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                intent.putExtra("LoginMode", "offline");
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceStore.getInstance(HomeActivity.this).setLoginMode("online");
                startActivity(new Intent(HomeActivity.this, LoginActivity.class));
            }
        });
    }
}
