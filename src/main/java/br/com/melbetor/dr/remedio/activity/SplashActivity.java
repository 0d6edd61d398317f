package br.com.melbetor.dr.remedio.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import br.com.melbetor.dr.remedio.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity {

    private ImageView logoGuiaMed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.tela_splash);

        logoGuiaMed = (ImageView) findViewById(R.id.logo_guia_mede);

        // Fades the logo from fully transparent to fully opaque.
        ObjectAnimator animLogoGuia = ObjectAnimator.ofFloat(logoGuiaMed, "alpha", 0.f, 1.f);

        animLogoGuia.setDuration(1400);

        animLogoGuia.start();

        final Timer timer = new Timer();

        // The 1500 ms delay is just longer than the 1400 ms fade, so the logo is fully shown
        // before the main screen opens. TimerTask runs on the timer's own thread, not the UI
        // thread, which the task ends by cancelling the timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                finish();

                startActivity(new Intent(SplashActivity.this, MainMobileActivity.class));

                timer.cancel();

            }
        }, 1500);

    }


}
