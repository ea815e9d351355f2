package app.rentaria.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the Capacitor bridge; its only addition is registering the local presence plugin.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugin local customizado: fica no proprio app e usa o mesmo canal
        // Capacitor (registerPlugin antes do super.onCreate, que cria o bridge).
        registerPlugin(RentariaPresencaPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
