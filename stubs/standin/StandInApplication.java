/*
 * Only the WebView package record is faked; no WebView code is installed behind it.
 */
package standin;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

import java.security.Security;

/**
 * Stand-in for what the phone gives the app before it starts, named in robolectric.properties:
 * an installed system WebView package (Robolectric has none) and the Android Keystore.
 */
public class StandInApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }
}
