package com.elsalia.tpms.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.ProgressDialogs;
import com.elsalia.tpms.utility.WebServiceCaller;
import com.elsalia.tpms.utility.WebServiceDO;
import com.saicmotor.tpms.app.R;

/**
 * Signs the member in through the web service, then opens MainActivity online.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final EditText etEmail = findViewById(R.id.etEmail);
        final EditText etPassword = findViewById(R.id.etPassword);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new WebServiceCaller().login(LoginActivity.this, new LoginHandler(etEmail.getText().toString()),
                        etEmail.getText().toString(), etPassword.getText().toString(), "0", "0",
                        ProgressDialogs.createProgressDialog(LoginActivity.this));
            }
        });
    }

    private class LoginHandler extends Handler {
        private final String email;

        LoginHandler(String email) {
            super(Looper.getMainLooper());
            this.email = email;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3 && msg.obj instanceof WebServiceDO.LoginDO) {
                WebServiceDO.LoginDO login = (WebServiceDO.LoginDO) msg.obj;
                if (login.ResponseCode == 200) {
                    PreferenceStore store = PreferenceStore.getInstance(LoginActivity.this);
                    store.setLoginMode("online");
                    store.setMemberEmail(email);
                    store.setMemberId(login.ResponseData.MemberId);
                    store.setMemberToken(login.ResponseData.Token);
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.putExtra("LoginMode", "online");
                    startActivity(intent);
                    finish();
                    return;
                }
                Toast.makeText(LoginActivity.this, login.Message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(LoginActivity.this, R.string.network_service_hint, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
