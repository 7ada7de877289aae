// Stand-in for Google Play services' Task (served only as an AAR from a registry not reached
// here): an already finished task whose listeners run later on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {

    private final T resultat;
    private final Exception erreur;

    /** Tâche réussie avec {@code resultat}, ou échouée avec {@code erreur} quand elle n'est pas nulle. */
    public Task(T resultat, Exception erreur) {
        this.resultat = resultat;
        this.erreur = erreur;
    }

    public boolean isSuccessful() {
        return erreur == null;
    }

    public T getResult() {
        // Returns the result even on failure, unlike the library, whose getResult throws for a
        // failed task.
        return resultat;
    }

    public Exception getException() {
        return erreur;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> ecouteur) {
        new Handler(Looper.getMainLooper()).post(() -> ecouteur.onComplete(this));
        return this;
    }
}
