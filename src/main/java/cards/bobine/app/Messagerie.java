package cards.bobine.app;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Réception des messages FCM : garde le jeton et montre les messages reçus
 * par {@code onMessageReceived}.
 */
public final class Messagerie extends FirebaseMessagingService {

    @Override
    public void onNewToken(String jeton) {
        // Only the length is logged, never the token.
        Log.i(Push.TAG, "nouveau jeton FCM (" + jeton.length() + " caractères)");
        Push.garderJeton(this, jeton);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> donnees = message.getData();
        // Titre et texte viennent de la notification, à défaut des données.
        RemoteMessage.Notification notification = message.getNotification();
        String titre = null;
        String texte = null;
        if (notification != null) {
            titre = notification.getTitle();
            texte = notification.getBody();
        }
        if (titre == null) titre = donnees.get("titre");
        if (texte == null) texte = donnees.get("texte");
        if (titre == null && texte == null) return; // rien à montrer
        String messageId = message.getMessageId();
        // The same message id gives the same notification id, so a redelivered message replaces
        // its notification. Without an id, the low 32 bits of the clock serve as a one-off id.
        int id = messageId != null ? messageId.hashCode() : (int) System.currentTimeMillis();
        Push.montrer(this, id, titre, texte);
    }
}
