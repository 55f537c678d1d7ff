/*
 * Feeds push messages straight to MessaginService and checks what the app does with them. A plain
 * push posts a notification whose tap opens SplashActivity with the data fields as extras. A push
 * on the messages channel makes the stored unread news count follow the server. A new push token
 * is stored locally and sent to the server. It relies on the AfterOrderJobTest base for app, api,
 * logInDemo and until.
 */
package br.dorsavan.dorsavan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import br.dorsavan.dorsavan.activities.AfterOrderJobTest;
import br.dorsavan.dorsavan.activities.SplashActivity;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Pushes as the app's push service receives them. */
public class MessaginServiceJobTest extends AfterOrderJobTest {

    /**
     * Built through Robolectric with create(), so the service's onCreate has run before any
     * message is delivered.
     */
    private final MessaginService service = Robolectric.buildService(MessaginService.class).create().get();

    @Test
    public void aPushShowsANotificationThatOpensTheAppWithItsData() throws Exception {
        service.onMessageReceived(new RemoteMessage(Map.of("message", "Seu pedido saiu para entrega", "title", "Pedido #1000",
                "data", new JSONObject().put("order", "ab12").put("listing", 5).toString())));
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Pedido #1000", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Seu pedido saiu para entrega", shown.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent is read back from the PendingIntent; the listing, sent as the number 5
        // inside the data JSON, arrives as the string extra "5".
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("ab12", tap.getStringExtra("order"));
        assertEquals("5", tap.getStringExtra("listing"));
    }

    @Test
    public void aMessagesPushRefreshesTheNewsCountAndANewTokenReachesTheServer() throws Exception {
        logInDemo();
        // The demo account starts with 4 unread news; item 3 is then marked read on the server,
        // and the push on the Mensagens channel is expected to bring the stored count to 3.
        assertTrue(until(() -> PreferenceData.getNewsCount() == 4));
        api.call("POST", "newsLetter/read/3", new JSONObject().put("token", PreferenceData.getUserToken()));
        service.onMessageReceived(new RemoteMessage(Map.of("message", "Nova mensagem", "channel", "Mensagens")));
        assertTrue(until(() -> PreferenceData.getNewsCount() == 3));

        service.onNewToken("token-novo");
        assertEquals("token-novo", PreferenceData.getPushToken());
        assertTrue(until(() -> "token-novo".equals(api.pushTokenOf("demo@dorsavan.example"))));
    }
}
