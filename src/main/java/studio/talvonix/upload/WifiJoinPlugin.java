/*
 * Provides a Capacitor plugin named WifiJoin that lets JavaScript join a WiFi network, bind the
 * app process to a WiFi network, clear that binding, and read the current SSID. Both join and
 * bindToWifi store the ConnectivityManager in the shared cm field, and unbind later uses it. join
 * also keeps its network callback in a field, so a later join or unbind can unregister it. unbind
 * clears the process binding only after join or bindToWifi has run, because cm is null until then.
 */
package studio.talvonix.upload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WifiJoin")
public class WifiJoinPlugin extends Plugin {

    private ConnectivityManager cm;
    private ConnectivityManager.NetworkCallback callback;

    @PluginMethod
    public void join(final PluginCall call) {
        final String ssid = call.getString("ssid");
        if (ssid == null || ssid.isEmpty()) {
            call.reject("ssid required");
            return;
        }
        // An empty password means an open network, so no passphrase is set below.
        final String password = call.getString("password", "");

        // WifiNetworkSpecifier requires API 29 (Q), so older devices are rejected before it is
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("Android 10+ required for programmatic join");
            return;
        }

        WifiNetworkSpecifier.Builder specBuilder = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (!password.isEmpty()) {
            specBuilder.setWpa2Passphrase(password);
        }

        // Removing the internet capability lets a WiFi network without internet access satisfy the
        // request.
        NetworkRequest request = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specBuilder.build())
            .build();

        cm = (ConnectivityManager) getContext().getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Releasing the previous callback also rejects that join's call if it is still pending.
        releaseCallback();

        // A one-element array lets the anonymous callback change the flag, so the call settles
        // once even if onAvailable fires again.
        final boolean[] settled = { false };

        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The process is rebound each time the network becomes available, even after the
                // call has been resolved.
                cm.bindProcessToNetwork(network);
                if (!settled[0]) {
                    settled[0] = true;
                    JSObject ret = new JSObject();
                    ret.put("joined", true);
                    call.resolve(ret);
                }
            }

            @Override
            public void onUnavailable() {
                if (!settled[0]) {
                    settled[0] = true;
                    call.reject("user declined or network unavailable");
                }
            }
        };

        try {
            // If no network matches within 60000 ms, onUnavailable fires and the call is rejected.
            cm.requestNetwork(request, callback, 60000);
        } catch (Exception e) {
            call.reject("requestNetwork failed: " + e.getMessage());
        }
    }

    /**
     * Bind this process's default network to the first network found that
     * uses WiFi transport.
     */
    @PluginMethod
    public void bindToWifi(PluginCall call) {
        cm = (ConnectivityManager) getContext().getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);

        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                // The bind result is passed through as is, and only the first WiFi network found
                // is tried.
                boolean bound = cm.bindProcessToNetwork(network);
                JSObject ret = new JSObject();
                ret.put("bound", bound);
                call.resolve(ret);
                return;
            }
        }

        // When no WiFi network exists, the call still resolves, with bound false, instead of
        // rejecting.
        JSObject ret = new JSObject();
        ret.put("bound", false);
        call.resolve(ret);
    }

    @PluginMethod
    public void unbind(PluginCall call) {
        if (cm != null) {
            // Passing null clears the process binding set by join or bindToWifi.
            cm.bindProcessToNetwork(null);
        }
        // Also rejects a join call that is still pending, through releaseCallback.
        releaseCallback();
        call.resolve();
    }

    @PluginMethod
    public void currentSsid(PluginCall call) {
        WifiManager wm = (WifiManager) getContext().getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        String ssid = "";
        if (wm.getConnectionInfo() != null && wm.getConnectionInfo().getSSID() != null) {
            // Android returns the SSID wrapped in quotes, so "\"Cam\"" becomes Cam; the result
            // stays empty when no connection info exists.
            ssid = wm.getConnectionInfo().getSSID().replace("\"", "");
        }
        JSObject ret = new JSObject();
        ret.put("ssid", ssid);
        call.resolve(ret);
    }

    private void releaseCallback() {
        if (cm != null && callback != null) {
            try {
                cm.unregisterNetworkCallback(callback);
                // onUnavailable is called by hand after unregistering so a pending join is
                // rejected; if unregister throws, this step is skipped, and callback is still
                // cleared.
                callback.onUnavailable();
            } catch (Exception ignored) {}
        }
        callback = null;
    }
}
