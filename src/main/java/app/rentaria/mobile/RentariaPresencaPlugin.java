/*
 * Bridges JavaScript calls to the location presence foreground service. iniciar checks the
 * endpoint and token, asks for the location permission when needed, and then comecar writes the
 * settings to shared preferences and starts the service, which reads them back in its
 * onStartCommand. parar clears those settings and stops the service, and estado reports the
 * service's static status fields. While loaded, the plugin sits in the service's single static
 * listener slot, so GPS fixes and shutdown reasons reach JavaScript as the "posicao" and
 * "encerrado" events.
 */
package app.rentaria.mobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

/**
 * Plugin Capacitor que expoe o servico de presenca ao JavaScript
 * (iniciar/parar/estado e os eventos "posicao" e "encerrado").
 */
@CapacitorPlugin(
    name = "RentariaPresenca",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            }
        )
    }
)
public class RentariaPresencaPlugin extends Plugin implements RentariaPresencaService.Ouvinte {

    @Override
    public void load() {
        // There is only one listener slot, so the most recently loaded plugin instance receives
        // all service events.
        RentariaPresencaService.ouvinte = this;
    }

    @Override
    protected void handleOnDestroy() {
        // The slot is cleared only if it still points here, so a newer instance that replaced this
        // one keeps receiving events.
        if (RentariaPresencaService.ouvinte == this) {
            RentariaPresencaService.ouvinte = null;
        }
    }

    // =====================================================================
    // Metodos chamados pelo JavaScript
    // =====================================================================

    @PluginMethod
    public void iniciar(PluginCall call) {
        // Missing keys fall back to the empty string, which then fails the HTTPS and length checks
        // below.
        String url = call.getString("url", "");
        String token = call.getString("token", "");
        // Recusa endpoint sem HTTPS ou token curto demais.
        if (url == null || !url.startsWith("https://")
            || token == null || token.length() < 32) {
            call.reject("Configuração inválida", "CONFIG");
            return;
        }
        // When permission is not yet granted, the call stays pending and resumes in aposPermissao
        // after the system dialog closes.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "aposPermissao");
            return;
        }
        comecar(call);
    }

    @PermissionCallback
    private void aposPermissao(PluginCall call) {
        // The state is checked again after the dialog. A denial rejects with NOT_AUTHORIZED and
        // the service is never started.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("Permissão de localização negada", "NOT_AUTHORIZED");
            return;
        }
        comecar(call);
    }

    private void comecar(PluginCall call) {
        // The interval is clamped to at least 5 seconds: intervaloSeg 2 is stored as 5, and an
        // absent value is stored as 20. The preferences are written before the service starts
        // because onStartCommand reads its whole configuration from them.
        Context ctx = getContext();
        // Grava a configuracao: o servico recomeca sozinho depois de o
        // aplicativo ser fechado pelo sistema.
        ctx.getSharedPreferences(RentariaPresencaService.PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("url", call.getString("url"))
            .putString("token", call.getString("token"))
            .putInt("intervalo", Math.max(5, call.getInt("intervaloSeg", 20)))
            .putString("titulo", call.getString("titulo", "Rentaria está usando sua localização"))
            .putString("texto", call.getString("texto", "Você está disponível para chamados."))
            .apply();
        try {
            ContextCompat.startForegroundService(
                ctx, new Intent(ctx, RentariaPresencaService.class));
            // Resolves as soon as the start request is accepted, without waiting for a fix or a
            // first send.
            call.resolve();
        } catch (Exception ex) {
            // Ex.: ForegroundServiceStartNotAllowedException (Android 12+)
            call.reject("Serviço de localização não iniciou", "SERVICE", ex);
        }
    }

    @PluginMethod
    public void parar(PluginCall call) {
        Context ctx = getContext();
        // With the preferences cleared, a service the system restarts later finds no url or token
        // and stops itself.
        ctx.getSharedPreferences(RentariaPresencaService.PREFS, Context.MODE_PRIVATE)
            .edit().clear().apply();
        ctx.stopService(new Intent(ctx, RentariaPresencaService.class));
        call.resolve();
    }

    /** Estado para o painel de diagnostico. */
    @PluginMethod
    public void estado(PluginCall call) {
        JSObject res = new JSObject();
        // Zero means no successful send yet and is reported as null. Otherwise, for example, env
        // 100000 ms and now 130500 ms gives (30500 / 1000) = 30 seconds.
        long env = RentariaPresencaService.ultimoEnvioOk;
        res.put("ativo", RentariaPresencaService.ativo);
        res.put("segundosDesdeEnvio",
            env == 0 ? JSONObject.NULL : (SystemClock.elapsedRealtime() - env) / 1000);
        res.put("ultimoHttp", RentariaPresencaService.ultimoHttp);
        res.put("falhas", RentariaPresencaService.falhas);
        call.resolve(res);
    }

    // =====================================================================
    // Callbacks do servico
    // =====================================================================

    @Override
    public void aoPosicao(Location loc) {
        JSObject dados = new JSObject();
        dados.put("latitude", loc.getLatitude());
        dados.put("longitude", loc.getLongitude());
        // Fields the fix does not carry are sent as JSON null instead of being left out.
        dados.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : JSONObject.NULL);
        dados.put("speed", loc.hasSpeed() ? loc.getSpeed() : JSONObject.NULL);
        dados.put("bearing", loc.hasBearing() ? loc.getBearing() : JSONObject.NULL);
        notifyListeners("posicao", dados);
    }

    @Override
    public void aoEncerrar(String motivo) {
        JSObject dados = new JSObject();
        // The service calls this only with a non-null reason, either "sem_permissao" or the reason
        // taken from a server reply.
        dados.put("motivo", motivo);
        notifyListeners("encerrado", dados);
    }
}
