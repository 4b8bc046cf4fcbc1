/*
 * Robolectric shadow that supplies an anonymous ServiceWorkerController from getInstance(). Its
 * settings are null and it ignores any client set on it, which lets the Capacitor bridge start
 * under MainActivityTest's configuration.
 */
package studio.talvonix.upload;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the device's WebView provider, without which getInstance() throws. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
