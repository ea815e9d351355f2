/*
 * Runs RentariaPresencaService under Robolectric with preferences written as iniciar writes them.
 * It delivers GPS fixes through the platform LocationManager shadow, to which
 * FusedLocationProviderClient passes its requests, and uses a loopback Servidor to record each
 * HTTP send and script the replies. The service's static fields ativo, ultimoEnvioOk, ultimoHttp
 * and falhas carry results from its threads to the test, so preparar resets the first two and
 * tests poll the rest with esperar. Fix ages follow ShadowSystemClock, while sends run on real
 * threads, so pedido and esperar wait in wall-clock time and keep running the main looper, where
 * the service posts its reschedules and stops.
 */
package app.rentaria.mobile;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/** The service run as Android runs it, with the settings that iniciar saves and a local server. */
@RunWith(RobolectricTestRunner.class)
public class RentariaPresencaServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
        app.getSharedPreferences(RentariaPresencaService.PREFS, Context.MODE_PRIVATE);
    private Servidor servidor;
    /**
     * Kept so encerrar can destroy it. Tests that destroy it themselves set it to null so it is
     * not destroyed twice.
     */
    private ServiceController<RentariaPresencaService> servico;
    /**
     * The value onStartCommand returned, which tells the system whether to restart the service.
     */
    private int modo;

    @Before
    public void preparar() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        RentariaPresencaService.ultimoEnvioOk = 0;
        RentariaPresencaService.ultimoHttp = 0;
        servidor = new Servidor();
    }

    @After
    public void encerrar() {
        // Destroying before closing the server stops a service a test left running.
        if (servico != null) {
            servico.destroy();
        }
        servidor.close();
    }

    /** Saves the settings as iniciar does and starts the service as the system does. */
    private RentariaPresencaService iniciar(String url, int intervalo) {
        SharedPreferences.Editor editor = prefs.edit().putInt("intervalo", intervalo)
            .putString("titulo", "Disponível").putString("texto", "Enviando sua posição");
        // With a null url neither url nor token is saved, which is the case where the service
        // stops at once.
        if (url != null) {
            editor.putString("url", url).putString("token", RentariaPresencaPluginTest.TOKEN);
        }
        editor.commit();
        // Only create() goes through the controller. onStartCommand is called directly with a null
        // intent, as the system passes when it restarts a sticky service, so the service must work
        // from the saved preferences alone.
        servico = Robolectric.buildService(RentariaPresencaService.class).create();
        modo = servico.get().onStartCommand(null, 0, 1);
        return servico.get();
    }

    /**
     * Gives a GPS fix (with accuracy 4 and bearing 90 when it has a speed) to the platform's
     * LocationManager, which the fused stand-in follows.
     */
    private void entregar(double lat, double lng, float velocidade) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Both timestamps come from the shadow clocks. A later ShadowSystemClock.advanceBy
        // therefore ages the fix: 90 s on gives idade_seg 90.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // A negative velocidade leaves accuracy, speed and bearing unset on the fix.
        if (velocidade >= 0) {
            fix.setAccuracy(4);
            fix.setSpeed(velocidade);
            fix.setBearing(90);
        }
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Fixes reach the listener on the main looper, so it is run before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    private static void esperar(BooleanSupplier condicao) throws InterruptedException {
        // Each pass checks the condition, fails if 10 s have gone, runs the looper and sleeps 10
        // ms.
        for (long fim = System.currentTimeMillis() + 10000; !condicao.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < fim);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startShowsTheNoticeAndIsRestartedFromTheSavedSettings() throws Exception {
        RentariaPresencaService s = iniciar(servidor.url, 20);
        // START_STICKY asks the system to restart the service after it is killed.
        assertEquals(Service.START_STICKY, modo);
        assertTrue(RentariaPresencaService.ativo);
        Notification aviso = shadowOf(s).getLastForegroundNotification();
        assertEquals("Disponível", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Enviando sua posição", aviso.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
            shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());
        servico.destroy();

        // Without url or token it stops at once and is not restarted.
        prefs.edit().clear().commit();
        s = iniciar(null, 20);
        assertEquals(Service.START_NOT_STICKY, modo);
        assertFalse(RentariaPresencaService.ativo);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void eachFixReachesThePageAsPosicao() throws Exception {
        // The Pagina and its listener exist before the service starts, so its first events have a
        // page to reach.
        Pagina pagina = new Pagina();
        // Events for posicao come back under this callbackId.
        String ouvinte = pagina.chamar("addListener", "{\"eventName\":\"posicao\"}");
        iniciar(servidor.url, 20);
        entregar(-23.5, -46.6, 12.5f);
        JSONObject posicao = pagina.resposta(ouvinte).getJSONObject("data");
        assertEquals(-23.5, posicao.getDouble("latitude"), 0);
        assertEquals(-46.6, posicao.getDouble("longitude"), 0);
        assertEquals(4, posicao.getDouble("accuracy"), 0);
        assertEquals(12.5, posicao.getDouble("speed"), 0);
        assertEquals(90, posicao.getDouble("bearing"), 0);

        // A fix without accuracy, speed or bearing gives nulls; the platform wants the interval between fixes.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        // -1 leaves accuracy, speed and bearing unset.
        entregar(-23.6, -46.7, -1);
        posicao = pagina.resposta(ouvinte).getJSONObject("data");
        assertEquals(-23.6, posicao.getDouble("latitude"), 0);
        assertTrue(posicao.isNull("accuracy") && posicao.isNull("speed") && posicao.isNull("bearing"));
    }

    @Test
    public void sendsThePositionEveryIntervalAndCountsFailures() throws Exception {
        // The service reports this capacity as bateria.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77);
        iniciar(servidor.url, 5);
        entregar(-23.5, -46.6, 12.5f);
        // Moves the shadow clock 90 s past the fix's timestamp, so the age sent is 90.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        // The request that pedido(5) returns next gets this 500.
        servidor.responder(500, "{}");
        Servidor.Pedido pedido = servidor.pedido(5);
        assertEquals("application/json", pedido.tipo());
        assertEquals("Bearer " + RentariaPresencaPluginTest.TOKEN, pedido.autorizacao());
        JSONObject corpo = new JSONObject(pedido.corpo());
        assertEquals(-23.5, corpo.getDouble("lat"), 0);
        assertEquals(-46.6, corpo.getDouble("lng"), 0);
        assertEquals(90, corpo.getInt("idade_seg"));
        assertEquals(4, corpo.getDouble("precisao"), 0);
        assertEquals(12.5, corpo.getDouble("velocidade"), 0);
        assertEquals(90, corpo.getDouble("direcao"), 0);
        assertEquals(77, corpo.getInt("bateria"));
        // falhas is set on the service's thread, so the test polls for it. A 500 leaves
        // ultimoEnvioOk at 0.
        esperar(() -> RentariaPresencaService.falhas == 1);
        assertEquals(500, RentariaPresencaService.ultimoHttp);
        assertEquals(0, RentariaPresencaService.ultimoEnvioOk);

        // A speed outside 0 to 100 is left out; a 2xx records the success and clears falhas.
        entregar(-23.6, -46.7, 150);
        // 8 s leaves room past the 5 s interval.
        corpo = new JSONObject(servidor.pedido(8).corpo());
        assertEquals(-23.6, corpo.getDouble("lat"), 0);
        assertFalse(corpo.has("velocidade"));
        esperar(() -> RentariaPresencaService.falhas == 0);
        assertEquals(200, RentariaPresencaService.ultimoHttp);
        assertTrue(RentariaPresencaService.ultimoEnvioOk != 0);

        // A fix older than 24 h sends no coordinates.
        ShadowSystemClock.advanceBy(Duration.ofHours(25));
        corpo = new JSONObject(servidor.pedido(8).corpo());
        assertFalse(corpo.has("lat") || corpo.has("lng") || corpo.has("idade_seg"));
        // Battery is still sent without coordinates.
        assertEquals(77, corpo.getInt("bateria"));
    }

    @Test
    public void aServerThatDoesNotAnswerCountsAFailure() throws Exception {
        // url still names the now-closed port, so every send fails to connect.
        servidor.close();
        iniciar(servidor.url, 5);
        esperar(() -> RentariaPresencaService.falhas == 1);
        assertEquals(0, RentariaPresencaService.ultimoEnvioOk);
    }

    @Test
    public void intervaloSegFromTheServerReschedulesTheSends() throws Exception {
        // With 60 s, only the server's intervalo_seg can bring a send within the next few seconds.
        iniciar(servidor.url, 60);
        servidor.responder(200, "{\"intervalo_seg\":5}");
        assertNotNull(servidor.pedido(5));
        // The next send comes about 1 s later, not after the old 60 s.
        servidor.responder(200, "{\"intervalo_seg\":4}");
        assertNotNull(servidor.pedido(4));
        // Under 5 is ignored: the sends keep the 5 s interval.
        assertNull(servidor.pedido(3));
        assertNotNull(servidor.pedido(5));

        // A reschedule still waiting on the main thread when the service stops sends nothing more.
        servidor.responder(200, "{\"intervalo_seg\":6}");
        // Waits until the send thread has posted its reschedule for 6 s to the main looper,
        // without running it.
        for (long fim = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < fim);
        }
        servico.destroy();
        servico = null;
        assertNotNull(servidor.pedido(3)); // the send that asked for 6 s
        // pedido runs the reschedule left pending after destroy, and no further send follows.
        assertNull(servidor.pedido(3));
    }

    @Test
    public void encerrarStopsTheServiceAndTellsThePage() throws Exception {
        Pagina pagina = new Pagina();
        // encerrado events come back under this callbackId for both services in this test.
        String ouvinte = pagina.chamar("addListener", "{\"eventName\":\"encerrado\"}");
        NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Queued before start so the service's first send gets it.
        servidor.responder(200, "{\"encerrar\":true,\"motivo\":\"credencial_revogada\"}");
        RentariaPresencaService s = iniciar(servidor.url, 20);
        assertEquals("credencial_revogada",
            pagina.resposta(ouvinte).getJSONObject("data").getString("motivo"));
        assertTrue(shadowOf(s).isForegroundStopped() && shadowOf(s).isStoppedBySelf());
        assertFalse(RentariaPresencaService.ativo);
        // The saved settings are cleared, so a restart would stop at once.
        assertTrue(prefs.getAll().isEmpty());
        // The notice shown after stopping for credencial_revogada.
        Notification fim = shadowOf(avisos).getAllNotifications().get(0);
        assertEquals("Rentaria parou de enviar sua localização", fim.extras.getString(Notification.EXTRA_TITLE));
        servico.destroy();

        // On a 4xx too; a motivo that is not about the credential leaves no notice.
        avisos.cancelAll();
        servidor.responder(403, "{\"encerrar\":true,\"motivo\":\"manutencao\"}");
        RentariaPresencaService outro = iniciar(servidor.url, 20);
        // The stop comes from the send thread via the main looper, so the test polls for it.
        esperar(() -> shadowOf(outro).isStoppedBySelf());
        assertEquals("manutencao", pagina.resposta(ouvinte).getJSONObject("data").getString("motivo"));
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(shadowOf(avisos).getAllNotifications().isEmpty());
    }

    @Test
    public void pararStopsTheRunningServiceWithItsGpsAndSends() throws Exception {
        Pagina pagina = new Pagina();
        iniciar(servidor.url, 5);
        // The first send shows the service is running before parar.
        assertNotNull(servidor.pedido(5));
        assertTrue(pagina.executar("parar", "{}").getBoolean("success"));
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(RentariaPresencaService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        servico.destroy(); // as Android does with a stopped service
        servico = null;
        assertFalse(RentariaPresencaService.ativo);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Destroying the service removed its GPS listener.
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        // 7 s is past the 5 s interval, so any send still scheduled would have come.
        assertNull(servidor.pedido(7));
    }
}
