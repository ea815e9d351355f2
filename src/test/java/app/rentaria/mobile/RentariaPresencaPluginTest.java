/*
 * Calls RentariaPresencaPlugin through Pagina, as the page does. The tests check the preferences
 * saved under RentariaPresencaService.PREFS, the services the application was asked to start, the
 * location permission flow, and how estado reports the service's static fields. Both location
 * permissions are granted before each Pagina is built. The estado test sets the static fields
 * itself before each call, since they are not per instance.
 */
package app.rentaria.mobile;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The plugin's methods, called as the web page calls them: through the bridge of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class RentariaPresencaPluginTest {
    /**
     * 32 characters. The refusal test drops the first one to get a 31-character token, and
     * RentariaPresencaServiceTest reuses this value.
     */
    static final String TOKEN = "0123456789abcdef0123456789abcdef";
    /**
     * Has no closing brace, so tests can append more fields before adding '}'.
     */
    private static final String BOA = "{\"url\":\"https://rentaria.test/presenca\",\"token\":\"" + TOKEN + "\"";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
        app.getSharedPreferences(RentariaPresencaService.PREFS, Context.MODE_PRIVATE);
    private Pagina pagina;

    @Before
    public void abrir() {
        // Granted first, so iniciar finds permission already given and asks for nothing.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        pagina = new Pagina();
    }

    @Test
    public void iniciarSavesTheSettingsAndStartsTheService() throws Exception {
        assertTrue(pagina.executar("iniciar", BOA + "}").getBoolean("success"));
        assertEquals("https://rentaria.test/presenca", prefs.getString("url", null));
        assertEquals(TOKEN, prefs.getString("token", null));
        // 20 is what the plugin stores when the options carry no intervaloSeg, and the titulo and
        // texto below are likewise its defaults.
        assertEquals(20, prefs.getInt("intervalo", 0));
        assertEquals("Rentaria está usando sua localização", prefs.getString("titulo", null));
        assertEquals("Você está disponível para chamados.", prefs.getString("texto", null));
        // The shadow records startService calls, so this is the service that iniciar asked for.
        assertEquals(RentariaPresencaService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());

        // intervaloSeg under 5 is raised to 5; titulo and texto are the page's.
        pagina.executar("iniciar", BOA + ",\"intervaloSeg\":3,\"titulo\":\"T\",\"texto\":\"X\"}");
        assertEquals(5, prefs.getInt("intervalo", 0));
        assertEquals("T", prefs.getString("titulo", null));
        assertEquals("X", prefs.getString("texto", null));
    }

    @Test
    public void iniciarRefusesAnUrlWithoutHttpsOrAShortToken() throws Exception {
        // The first has an http url and a valid token. The second has a https url and a
        // 31-character token.
        String[] ruins = {
            "{\"url\":\"http://rentaria.test/presenca\",\"token\":\"" + TOKEN + "\"}",
            "{\"url\":\"https://rentaria.test/presenca\",\"token\":\"" + TOKEN.substring(1) + "\"}"};
        for (String opcoes : ruins) {
            JSONObject resposta = pagina.executar("iniciar", opcoes);
            assertEquals("CONFIG", resposta.getJSONObject("error").getString("code"));
        }
        // Both refusals happen before anything is saved or started.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void iniciarAsksForLocationAndRefusesWhenItIsDenied() throws Exception {
        // Reverses the grant made in abrir.
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        String chamada = pagina.chamar("iniciar", BOA + "}");
        // Runs the main looper so the permission request is made before the shadow is asked for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest pedido = shadowOf(pagina.activity).getLastRequestedPermission();
        // Answers every requested permission as denied by calling the activity's callback
        // directly, as the system would after a refusal.
        int[] negadas = new int[pedido.requestedPermissions.length];
        java.util.Arrays.fill(negadas, PackageManager.PERMISSION_DENIED);
        pagina.activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, negadas);

        assertEquals("NOT_AUTHORIZED", pagina.resposta(chamada).getJSONObject("error").getString("code"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void estadoAnswersWhatTheServiceLeft() throws Exception {
        RentariaPresencaService.ativo = false;
        RentariaPresencaService.ultimoEnvioOk = 0;
        RentariaPresencaService.ultimoHttp = 0;
        RentariaPresencaService.falhas = 0;
        JSONObject antes = pagina.executar("estado", "{}").getJSONObject("data");
        assertEquals(false, antes.getBoolean("ativo"));
        // With ultimoEnvioOk at 0, segundosDesdeEnvio is a JSON null rather than a number.
        assertTrue(antes.isNull("segundosDesdeEnvio"));

        RentariaPresencaService.ativo = true;
        // 65500 ms ago is 65.5 s, and the answer is 65, so the seconds are truncated.
        RentariaPresencaService.ultimoEnvioOk = SystemClock.elapsedRealtime() - 65500;
        RentariaPresencaService.ultimoHttp = 500;
        RentariaPresencaService.falhas = 2;
        JSONObject depois = pagina.executar("estado", "{}").getJSONObject("data");
        assertEquals(true, depois.getBoolean("ativo"));
        assertEquals(65, depois.getLong("segundosDesdeEnvio"));
        assertEquals(500, depois.getInt("ultimoHttp"));
        assertEquals(2, depois.getInt("falhas"));
    }
}
