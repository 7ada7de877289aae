package cards.bobine.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Le retour du navigateur de connexion.
 *
 * Cette activité reçoit <code>bobine://auth?…</code>, le dépose dans les réglages avec
 * son heure, puis ramène Bobine au premier plan.
 */
public final class RetourAuth extends Activity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Uri uri = getIntent() != null ? getIntent().getData() : null;

        if (uri != null && "bobine".equals(uri.getScheme()) && "auth".equals(uri.getHost())) {
            // Le retour est gardé avec l'heure de son arrivée, pour que l'application
            // le reprenne.
            getSharedPreferences(Aide.PREFS, MODE_PRIVATE).edit()
                    .putString(Aide.CLE_RETOUR_AUTH, uri.toString())
                    .putLong("retour_auth_quand", System.currentTimeMillis())
                    .apply();
        }

        // Bobine revient au premier plan.
        Intent accueil = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (accueil != null) {
            // REORDER_TO_FRONT reuses an existing activity rather than stacking a new one.
            accueil.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(accueil);
        }
        // Finishing keeps this activity out of the back stack.
        finish();
    }
}
