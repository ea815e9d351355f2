/*
 * Runs as a foreground location service that keeps the newest fused-location fix and posts it,
 * along with the battery level, to the configured endpoint on a fixed delay. onStartCommand loads
 * the url, token and interval from the preferences the plugin writes, enters the foreground with a
 * persistent notice, and then starts GPS updates on the main looper and sending on one background
 * thread. The two threads share the last fix, the configuration and the status through volatile
 * fields, and the plugin reads those statics. A server reply can change the interval or ask for
 * shutdown. encerrar clears the preferences so a system restart does not resume, and liberar tears
 * down the schedule, the location updates and the wake lock.
 */
package app.rentaria.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Servico em primeiro plano (tipo location) que acompanha o GPS e envia
 * a posicao periodicamente ao servidor configurado.
 */
public class RentariaPresencaService extends Service {

    /**
     * Both callbacks run on the main thread: aoPosicao from the location callback bound to the
     * main looper, and aoEncerrar from encerrar.
     */
    interface Ouvinte {
        void aoPosicao(Location loc);
        void aoEncerrar(String motivo);
    }

    /** Preenchido pelo plugin enquanto o WebView esta vivo. */
    static volatile Ouvinte ouvinte;
    /** Estado lido pelo plugin para o painel de diagnostico. */
    static volatile boolean ativo;
    /**
     * Stays 0 until the first 2xx reply, and the plugin reports 0 as null.
     */
    static volatile long ultimoEnvioOk; // SystemClock.elapsedRealtime()
    static volatile int ultimoHttp;
    /**
     * Counts consecutive failed sends. It is reset on start and on each 2xx reply, and incremented
     * for other codes and for exceptions.
     */
    static volatile int falhas;

    /**
     * Same file the plugin writes; the service only reads it and clears it.
     */
    static final String PREFS = "rentaria_presenca";
    private static final String CANAL = "rentaria_presenca";
    private static final int AVISO_ID = 48211;
    /**
     * A separate id lets the credential notice stay visible after stopForeground(true) removes the
     * notice with id AVISO_ID.
     */
    private static final int AVISO_FIM_ID = 48212;

    /**
     * Moves encerrar and agendar from the send thread back to the main thread.
     */
    private final Handler principal = new Handler(Looper.getMainLooper());
    private FusedLocationProviderClient cliente;
    private LocationCallback retorno;
    private ScheduledExecutorService agenda;
    private ScheduledFuture<?> tarefa;
    private PowerManager.WakeLock trava;

    private volatile String url;
    private volatile String token;
    private volatile int intervalo = 20; // segundos
    /**
     * Written by the location callback on the main thread and read by enviar on the schedule
     * thread.
     */
    private volatile Location ultima;
    /**
     * Touched only on the main thread, and makes encerrar run at most once.
     */
    private boolean encerrado = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Everything comes from preferences rather than the intent, so a restart after START_STICKY
     * works the same way as the first start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        url = p.getString("url", null);
        token = p.getString("token", null);
        intervalo = Math.max(5, p.getInt("intervalo", 20));
        // startForeground logo no inicio; a partir do Android 10 com o
        // tipo "location".
        try {
            // Entering the foreground comes first. If it throws, encerrar(null) stops the service
            // without any listener event.
            Notification aviso = montarAviso(
                p.getString("titulo", "Rentaria está usando sua localização"),
                p.getString("texto", "Você está disponível para chamados."));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(AVISO_ID, aviso,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(AVISO_ID, aviso);
            }
        } catch (Exception ex) {
            // Ex.: sem permissao de localizacao para o servico
            encerrar(null);
            return START_NOT_STICKY;
        }
        // A missing url or token, as after parar, stops the service silently, because a null
        // reason notifies no one.
        if (url == null || token == null) {
            encerrar(null);
            return START_NOT_STICKY;
        }
        ativo = true;
        falhas = 0;
        // On a repeated start command, iniciarGps returns early, while agendar replaces the task
        // using the reloaded interval.
        iniciarGps();
        agendar();
        // Asks the system to recreate the service after it is killed, and the saved preferences
        // let it resume.
        return START_STICKY;
    }

    /** Cria o canal (Android 8+) e monta o aviso fixo do servico. */
    private Notification montarAviso(String titulo, String texto) {
        NotificationManager nm =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel canal = new NotificationChannel(
                CANAL, "Localização em uso", NotificationManager.IMPORTANCE_LOW);
            canal.setShowBadge(false);
            nm.createNotificationChannel(canal);
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CANAL)
            : new Notification.Builder(this);
        b.setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(new Notification.BigTextStyle().bigText(texto))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setColor(0xFFF59E0B)
            .setOngoing(true)
            .setOnlyAlertOnce(true);
        // Tocar no aviso reabre o aplicativo
        Intent abrir = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Can be null, in which case tapping the notice does nothing.
        if (abrir != null) {
            abrir.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            b.setContentIntent(PendingIntent.getActivity(
                this, 0, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return b.build();
    }

    private void iniciarGps() {
        // Prevents a second location subscription for the same service instance.
        if (retorno != null) {
            return;
        }
        try {
            if (trava == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                trava = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "rentaria:presenca");
                // Without reference counting, repeated acquire calls are undone by the single
                // release in liberar.
                trava.setReferenceCounted(false);
            }
            // Acquired with no timeout and held until liberar.
            trava.acquire();
        } catch (Exception ignorada) {
            // sem wakelock o GPS ainda continua via foreground service
        }
        cliente = LocationServices.getFusedLocationProviderClient(this);
        retorno = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult resultado) {
                Location loc = resultado.getLastLocation();
                if (loc == null) {
                    return;
                }
                // Only the newest fix is kept. enviar sends whatever is here at its tick, so fixes
                // that arrive between two sends are overwritten.
                ultima = loc;
                Ouvinte o = ouvinte;
                if (o != null) {
                    try {
                        o.aoPosicao(loc);
                    } catch (Exception ignorada) {
                        // falha do ouvinte nao interrompe o GPS
                    }
                }
            }
        };
        // Asks for a fix about every 5 s, accepts one as often as every 3 s, and allows at most 5
        // s of batching. This is independent of the send interval.
        LocationRequest req = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, 5000)
            .setMinUpdateIntervalMillis(3000)
            .setMaxUpdateDelayMillis(5000)
            .build();
        try {
            cliente.requestLocationUpdates(req, retorno, Looper.getMainLooper());
        } catch (SecurityException semAutorizacao) {
            // Without permission the service shuts down and reports "sem_permissao" to the
            // listener.
            encerrar("sem_permissao");
        }
    }

    /**
     * Shares the instance lock with liberar, so this method never runs while the schedule is being
     * torn down.
     */
    private synchronized void agendar() {
        // After liberar (retorno is null) a late reschedule must not revive the executor.
        if (retorno == null) {
            return;
        }
        if (agenda == null) {
            agenda = Executors.newSingleThreadScheduledExecutor();
        }
        if (tarefa != null) {
            tarefa.cancel(false);
        }
        // The first send happens 1 s after scheduling, and each later one starts intervalo seconds
        // after the previous one finishes, so sends never overlap. For example, an interval of 20
        // s plus a 10 s timeout gives 30 s between starts.
        tarefa = agenda.scheduleWithFixedDelay(
            this::enviar, 1, intervalo, TimeUnit.SECONDS);
    }

    /** Roda na thread de agenda. */
    private void enviar() {
        HttpURLConnection cx = null;
        try {
            JSONObject corpo = new JSONObject();
            // Read once, so every field in the body comes from the same fix.
            Location loc = ultima;
            if (loc != null) {
                // idade pelo relogio elapsed, independente do relogio de parede
                long agora = SystemClock.elapsedRealtimeNanos();
                // Age in whole seconds, truncated, so a fix 90.7 s old gives 90. The clamp keeps
                // it from going negative.
                long idade = Math.max(0, (agora - loc.getElapsedRealtimeNanos())
                    / 1000000000L);
                // acima de 24 h a coordenada nao e enviada
                if (idade <= 86400) {
                    corpo.put("lat", loc.getLatitude());
                    corpo.put("lng", loc.getLongitude());
                    corpo.put("idade_seg", idade);
                    if (loc.hasAccuracy()) {
                        corpo.put("precisao", loc.getAccuracy());
                    }
                    // velocidade e direcao so dentro da faixa valida
                    if (loc.hasSpeed() && loc.getSpeed() >= 0 && loc.getSpeed() <= 100) {
                        corpo.put("velocidade", loc.getSpeed());
                    }
                    if (loc.hasBearing() && loc.getBearing() >= 0 && loc.getBearing() <= 360) {
                        corpo.put("direcao", loc.getBearing());
                    }
                }
            }
            try {
                BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
                int pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                // Values outside 0..100 are left out of the body.
                if (pct >= 0 && pct <= 100) {
                    corpo.put("bateria", pct);
                }
            } catch (Exception ignorada) {
            }
            byte[] bytes = corpo.toString().getBytes(StandardCharsets.UTF_8);
            cx = (HttpURLConnection) new URL(url).openConnection();
            cx.setConnectTimeout(10000);
            cx.setReadTimeout(10000);
            cx.setRequestMethod("POST");
            cx.setDoOutput(true);
            cx.setRequestProperty("Content-Type", "application/json");
            cx.setRequestProperty("Authorization", "Bearer " + token);
            // The body is built in full beforehand, so its exact length can be declared for
            // streaming.
            cx.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = cx.getOutputStream()) {
                os.write(bytes);
            }
            int codigo = cx.getResponseCode();
            ultimoHttp = codigo;
            // Error bodies are parsed too, so a 4xx or 5xx reply can still ask for shutdown.
            JSONObject resp = lerJson(codigo >= 400 ? cx.getErrorStream() : cx.getInputStream());
            // A shutdown request wins over the status code. The return skips the success and
            // failure accounting.
            if (resp != null && resp.optBoolean("encerrar", false)) {
                final String motivo = resp.optString("motivo", "encerrado");
                principal.post(() -> encerrar(motivo));
                return;
            }
            if (codigo >= 200 && codigo < 300) {
                ultimoEnvioOk = SystemClock.elapsedRealtime();
                falhas = 0;
                if (resp != null) {
                    // The server can change the interval: 60 replaces 20 and triggers a
                    // reschedule, while 3, or a value equal to the current one, is ignored.
                    int novo = resp.optInt("intervalo_seg", intervalo);
                    if (novo >= 5 && novo != intervalo) {
                        intervalo = novo;
                        // agendar cancels the running task with cancel(false), so the send in
                        // progress finishes before the new schedule takes over.
                        principal.post(this::agendar);
                    }
                }
            } else {
                // Non-2xx replies count as failures but bring no backoff; the schedule keeps its
                // interval.
                falhas++;
            }
        } catch (Exception ex) {
            falhas++;
        } finally {
            if (cx != null) {
                cx.disconnect();
            }
        }
    }

    /**
     * Returns null for a null stream, a read error or a body that is not a JSON object.
     */
    private static JSONObject lerJson(InputStream stream) {
        if (stream == null) {
            return null;
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            byte[] pedaco = new byte[1024];
            int lidos;
            // Reading stops once 16384 bytes are buffered, so at most one more 1024-byte chunk is
            // taken. A body cut short this way fails to parse and yields null.
            while ((lidos = in.read(pedaco)) > 0 && bao.size() < 16384) {
                bao.write(pedaco, 0, lidos);
            }
            return new JSONObject(bao.toString("UTF-8"));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A null reason stops the service without the credential notice and without a listener event.
     */
    private void encerrar(String motivo) {
        if (encerrado) {
            return;
        }
        // Set before anything else, so a second shutdown posted by a send already in flight
        // returns at once.
        encerrado = true;
        liberar();
        // Limpa a configuracao: o servico nao recomeca sozinho
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
        // Credencial recusada: avisa para abrir o aplicativo
        if (motivo != null && motivo.startsWith("credencial")) {
            try {
                Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, CANAL)
                    : new Notification.Builder(this);
                b.setContentTitle("Rentaria parou de enviar sua localização")
                    .setContentText("Abra o aplicativo para continuar disponível para chamados.")
                    .setStyle(new Notification.BigTextStyle()
                        .bigText("Abra o aplicativo para continuar disponível para chamados."))
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setAutoCancel(true);
                Intent abrir = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (abrir != null) {
                    // Request code 1, unlike 0 in montarAviso, keeps this PendingIntent separate
                    // from the one behind the ongoing notice.
                    b.setContentIntent(PendingIntent.getActivity(
                        this, 1, abrir,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(AVISO_FIM_ID, b.build());
            } catch (Exception ignorada) {
            }
        }
        Ouvinte o = ouvinte;
        if (o != null && motivo != null) {
            try {
                o.aoEncerrar(motivo);
            } catch (Exception ignorada) {
            }
        }
        // stopSelf leads to onDestroy, which calls liberar again and then finds nothing left to
        // release.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Called from both encerrar and onDestroy. Fields are nulled after use, so a second call
     * releases nothing twice. It is synchronized with agendar, which does nothing once this has
     * run, so a reschedule cannot revive the executor during or after a release.
     */
    private synchronized void liberar() {
        // Cleared first so that estado stops reporting the service as active right away.
        ativo = false;
        if (tarefa != null) {
            // Interrupts a send that is in progress; shutdownNow then interrupts the thread as
            // well.
            tarefa.cancel(true);
            tarefa = null;
        }
        if (agenda != null) {
            agenda.shutdownNow();
            agenda = null;
        }
        if (cliente != null && retorno != null) {
            try {
                cliente.removeLocationUpdates(retorno);
            } catch (Exception ignorada) {
            }
        }
        // A null retorno is what agendar checks before it creates or reschedules anything.
        retorno = null;
        try {
            if (trava != null && trava.isHeld()) {
                trava.release();
            }
        } catch (Exception ignorada) {
        }
    }

    @Override
    public void onDestroy() {
        // Runs whether or not encerrar ran, which covers the stopService call from parar.
        liberar();
        super.onDestroy();
    }
}
