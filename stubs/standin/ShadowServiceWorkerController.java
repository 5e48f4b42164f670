/*
 * Unlike the real controller, settings requests throw and the client it is handed is never called.
 */
package standin;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the system WebView provider's service-worker controller, which Robolectric lacks
 * (its getInstance() throws). Capacitor's Bridge only hands it a client; no page runs here.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) { }
        };
    }
}
