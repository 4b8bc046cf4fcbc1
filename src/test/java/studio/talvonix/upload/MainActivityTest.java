/*
 * Robolectric tests that drive the WifiJoin plugin the way the web layer does. Each call posts a
 * JSON message to the bridge's androidBridge interface, drains the loopers, and reads the last
 * script the WebView evaluated as the plugin's reply. Network outcomes are simulated by invoking
 * the NetworkCallback that the plugin registered with the shadow ConnectivityManager. The
 * activity, WebView shadow and manager are rebuilt before each test, so no state carries across
 * tests.
 */
package studio.talvonix.upload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {

    private MainActivity activity;
    private ShadowWebView webView;
    private ConnectivityManager cm;

    @Before
    public void start() {
        // Bridge needs a WebView package of a supported version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs the activity through its start-up lifecycle, so the bridge and its plugins
        // exist before any test posts a message.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
        cm = activity.getSystemService(ConnectivityManager.class);
    }

    /** Posts a call as the web layer does and returns the script that answers it. */
    private String call(String method, String options) {
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"WifiJoin\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return answer();
    }

    // The plugin runs on the bridge's own thread and answers through the main one.
    private String answer() {
        // Background loopers go first so the plugin handles the message, then the main looper so
        // its reply is evaluated; in the other order the reply would not yet have reached the
        // WebView.
        ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest script is kept, so an earlier reply is lost once another is evaluated.
        return webView.getLastEvaluatedJavascript();
    }

    private ConnectivityManager.NetworkCallback request() {
        // Takes the first registered callback, which relies on one request being pending at a
        // time.
        return shadowOf(cm).getNetworkCallbacks().iterator().next();
    }

    @Test
    public void startRegistersWifiJoinWithTheBridge() {
        assertNotNull(activity.getBridge().getPlugin("WifiJoin"));
        assertNotNull(webView.getJavascriptInterface("androidBridge"));
    }

    @Test
    public void joinAnswersOnceTheDeviceOffersOrRefusesTheNetwork() {
        // An empty ssid is rejected at once, without waiting for any network.
        assertTrue(call("join", "{\"ssid\":\"\"}").contains("ssid required"));

        call("join", "{\"ssid\":\"Office\"}");
        // A second join, made while the Office request is still pending, is answered with a
        // message containing "declined".
        assertTrue(call("join", "{\"ssid\":\"Camera\",\"password\":\"secret\"}").contains("declined"));
        Network network = ShadowNetwork.newInstance(7);
        // Offering a network resolves the pending join with joined true and binds the process to
        // that network.
        request().onAvailable(network);
        assertTrue(answer().contains("{\"joined\":true}"));
        assertEquals(network, cm.getBoundNetworkForProcess());

        call("join", "{\"ssid\":\"Camera\"}");
        // A refused request produces the same reply whether the user declined or the network was
        // missing.
        request().onUnavailable();
        assertTrue(answer().contains("user declined or network unavailable"));
    }

    @Test
    public void bindToWifiBindsOnlyANetworkOfWifiTransport() {
        shadowOf(cm).clearAllNetworks();
        assertTrue(call("bindToWifi", "{}").contains("{\"bound\":false}"));

        Network wifi = ShadowNetwork.newInstance(3);
        shadowOf(cm).addNetwork(wifi, null);
        // The network qualifies only because its capabilities carry the Wi-Fi transport.
        shadowOf(cm).setNetworkCapabilities(wifi,
            new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build());
        assertTrue(call("bindToWifi", "{}").contains("{\"bound\":true}"));
        assertEquals(wifi, cm.getBoundNetworkForProcess());
    }

    @Test
    public void unbindClearsTheJoinedNetworkAndItsRequest() {
        call("bindToWifi", "{}");
        call("unbind", "{}");
        assertNull(cm.getBoundNetworkForProcess());
        call("join", "{\"ssid\":\"Camera\"}");
        request().onAvailable(ShadowNetwork.newInstance(7));
        // After a join, unbind must both clear the binding and unregister the join's callback.
        call("unbind", "{}");
        assertNull(cm.getBoundNetworkForProcess());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void currentSsidDropsTheQuotesTheSystemAdds() {
        // The SSID is given without quotes, and the reply must carry the bare name.
        WifiInfo info = new WifiInfo.Builder().setSsid("Camera".getBytes()).build();
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);
        assertTrue(call("currentSsid", "{}").contains("{\"ssid\":\"Camera\"}"));
    }
}
