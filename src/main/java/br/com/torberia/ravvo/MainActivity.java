/*
 * Capacitor host activity; registers the biometric vault plugin before super.onCreate builds the
 * bridge.
 */
package br.com.torberia.ravvo;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(RavvoBiometriaPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
