/*
 * Test helper: joins every live thread named bobine-releve, waiting up to 20 s for each, so
 * assertions only run after background polls have ended.
 */
package cards.bobine.app;

/** Aides des essais. */
final class Essais {

    private Essais() {}

    /** Attend la fin des relèves lancées en tâche de fond. */
    static void attendreReleve() throws InterruptedException {
        for (Thread fil : Thread.getAllStackTraces().keySet()) {
            if (fil.getName().equals("bobine-releve")) fil.join(20000);
        }
    }
}
