/*
 * Builds MainActivity through Robolectric and checks that the Capacitor bridge has the
 * RavvoBiometria plugin registered, has loaded its local start URL, and answers one real plugin
 * call end to end.
 */
package br.com.torberia.ravvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithThePluginAndAnswersThePage() throws Exception {
        Pagina pagina = new Pagina();
        assertNotNull(pagina.activity.getBridge().getPlugin("RavvoBiometria"));
        assertEquals("https://localhost", shadowOf(pagina.webView).getLastLoadedUrl());

        // Only the presence of disponivel is checked, not its value, because the sensor is left in
        // Robolectric's default state in this test.
        JSONObject r = pagina.chamar("disponibilidade", "{}");
        assertTrue(r.getBoolean("success"));
        assertTrue(r.getJSONObject("data").has("disponivel"));
    }
}
