/*
 * Starts the Capacitor bridge activity and registers the WiFi join plugin before the bridge is
 * built.
 */
package studio.talvonix.upload;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(WifiJoinPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
