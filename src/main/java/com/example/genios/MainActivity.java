package com.example.genios;

import android.app.PictureInPictureParams;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays the live stream full screen in landscape, retries up to MAX_RECONNECT_ATTEMPTS times when
 * playback completes, and switches to picture-in-picture when the user leaves.
 */
public class MainActivity extends AppCompatActivity {

    private VideoView videoView;
    private int currentPosition;
    private static final String VIDEO_URL = "https://stream.example/live/index.m3u8";
    private static final String VIDEO_POSITION = "videoPosition";
    private CountDownTimer reconnectTimer;
    private ProgressDialog progressDialog;
    private static final int MAX_RECONNECT_ATTEMPTS = 3;
    private int reconnectAttempts = 0;
    /**
     * Acquired in onCreate with no timeout and released only in onDestroy, so the CPU stays awake
     * for the whole life of the activity.
     */
    private WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Forzar rotación del dispositivo
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        videoView = findViewById(R.id.videoView);

        // Ocultar la barra de estado y la barra de navegación
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        // Ajustar las flags de la ventana (se activan FLAG_FULLSCREEN y FLAG_KEEP_SCREEN_ON)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Obtener una instancia del PowerManager
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Crear un objeto WakeLock de tipo PARTIAL_WAKE_LOCK
        // que mantendrá la CPU encendida pero permitirá que la pantalla se apague
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");

        // Adquirir el WakeLock para indicarle al sistema operativo que no duerma la CPU
        wakeLock.acquire();

        // Mantiene la pantalla encendida mientras el video está en reproducción
        videoView.setKeepScreenOn(true);

        // Obtiene la URL del video
        Uri uri = Uri.parse(VIDEO_URL);
        videoView.setVideoURI(uri);

        // Crear el diálogo de progreso antes de cargar el video
        progressDialog = ProgressDialog.show(this, "", "Un momento...", true);

        // Agrega el listener para los eventos de la pantalla táctil
        videoView.setOnTouchListener(new View.OnTouchListener() {
            // A single Handler and Runnable per listener lets each touch cancel the hide that the
            // previous touch scheduled.
            private final Handler handler = new Handler();
            private final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Uses the same flags as onCreate, so the screen returns to the state it
                    // started in.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Aparece la barra en la parte inferior sobre el video
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                // Remove before posting so only the latest touch counts. Taps 1 s apart keep the
                // bars visible until 3 s after the last one.
                handler.removeCallbacks(runnable);
                // Desaparece la barra de navegación después de un tiempo de inactividad
                handler.postDelayed(runnable, 3000);
                // Returning false leaves the event unconsumed, so the VideoView still gets its own
                // touch handling.
                return false;
            }
        });

        // Listener para cerrar el diálogo e iniciar el video
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Cerrar el diálogo de progreso
                progressDialog.dismiss();

                // Iniciar la reproducción del video
                videoView.start();
            }
        });

        // Cerrar el diálogo de progreso si el video no se puede cargar; devolver false deja a
        // VideoView su propio aviso de error
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                progressDialog.dismiss();
                return false;
            }
        });

        // Agregar un listener para el evento de finalización de video
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The count covers the whole life of the activity, and nothing here resets it.
                // After three retries, the fourth completion only shows the error toast.
                if (reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                    // Si no se ha alcanzado el número máximo de intentos, reconecta el video después de un retraso de 3 segundos
                    Toast.makeText(MainActivity.this, "Se ha perdido la conexión. Reconectando en 3 segundos...", Toast.LENGTH_LONG).show();
                    // Kept in a field so onDestroy can cancel a pending reconnect. Only onFinish
                    // does work, after 3000 ms.
                    reconnectTimer = new CountDownTimer(3000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {}

                        @Override
                        public void onFinish() {

                            // Vuelve a conectar el video desde el principio
                            videoView.setVideoURI(Uri.parse(VIDEO_URL));
                           
                            // Inicia la reproducción del video
                            videoView.start();
                            // Counted only when a retry actually starts, so a timer cancelled in
                            // onDestroy does not use up an attempt.
                            reconnectAttempts++;
                        }
                    }.start();

                } else {
                    // Si se ha alcanzado el número máximo de intentos, muestra un mensaje al usuario
                    Toast.makeText(MainActivity.this, "No se puede conectar al servidor.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onUserLeaveHint() {
        // Obtener una referencia al estilo de presentación en modo PiP
        PictureInPictureParams.Builder pip = new PictureInPictureParams.Builder();

        // Establecer el aspect ratio del video
        pip.setAspectRatio(new Rational(16, 9));

        // Establecer el tamaño y posición del ventana de presentación en modo PiP
        Rect sourceRectHint = new Rect(0, 0, 100, 100);
        pip.setSourceRectHint(sourceRectHint);

        // Aplicar la configuración de PiP
        PictureInPictureParams params = pip.build();

        // Verificar si ya está en modo PiP
        if (isInPictureInPictureMode()) {
            // Avoids requesting picture-in-picture again while the activity is already in it.
            return;
        }

        // Entrar en modo PiP
        enterPictureInPictureMode(params);

    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInPictureInPictureMode();
    }

    // Si el usuario cierra la aplicación, liberamos los recursos
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cerrar el diálogo de progreso para no filtrar su ventana
        progressDialog.dismiss();
        // Detener el timer cuando se destruye la actividad
        if (reconnectTimer != null) {
            // Stops onFinish from restarting playback after the activity is gone.
            reconnectTimer.cancel();
        }

        // Liberar wakelock
        if (wakeLock != null && wakeLock.isHeld()) {
            // The lock is acquired once in onCreate, so one release balances it. The isHeld check
            // avoids releasing a lock that is not held.
            wakeLock.release();
        }
    }
}
