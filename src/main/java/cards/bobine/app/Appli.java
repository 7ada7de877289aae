/*
 * Application subclass whose onCreate calls Push.demarrer once per process, before any activity
 * runs, and that call picks FCM or polling as the push mode.
 */
package cards.bobine.app;

import android.app.Application;

/** L'application : à sa création, les notifications push se mettent en place. */
public final class Appli extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Push.demarrer(this);
    }
}
