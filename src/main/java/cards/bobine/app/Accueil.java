/*
 * Launch activity: creating it asks for the notification permission only while that permission is
 * missing, and every onResume calls Push.premierPlan, which the tests show starting a poll of the
 * game server.
 */
package cards.bobine.app;

import android.app.Activity;
import android.os.Bundle;

/** L'écran de lancement : demande la permission des notifications, relève au premier plan. */
public final class Accueil extends Activity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Aide.demanderNotifications(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Push.premierPlan(this);
    }
}
