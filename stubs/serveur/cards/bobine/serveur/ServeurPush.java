// Stand-in for the game's server, which cannot be had here: it serves only what Releve asks,
// GET /api/push/recents?depuis=<ms>, on loopback, for one session and the notifications it is given.
// Start: java stubs/serveur/cards/bobine/serveur/ServeurPush.java <port> <session> <notifications.json>
// The file holds a JSON array of {"id", "titre", "texte", "le"}, "le" an ISO instant ending in Z or
// epoch ms.
package cards.bobine.serveur;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class ServeurPush {

    static final int PAGE = 50;

    private final HttpServer serveur;
    private final String session;
    private final List<Map<String, Object>> notifications;
    private final AtomicInteger requetes = new AtomicInteger();

    /** Port 0 : un port libre, lu ensuite par {@link #port()}. */
    public ServeurPush(int port, String session, List<Map<String, Object>> notifications) throws IOException {
        this.session = session;
        this.notifications = new ArrayList<>(notifications);
        this.notifications.sort(Comparator.comparingLong(n -> instant(n.get("le"))));
        serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serveur.createContext("/api/push/recents", this::recents);
        serveur.start();
    }

    public int port() {
        return serveur.getAddress().getPort();
    }

    /** Nombre de requêtes reçues. */
    public int requetes() {
        return requetes.get();
    }

    public void arreter() {
        serveur.stop(0);
    }

    private void recents(HttpExchange echange) throws IOException {
        requetes.incrementAndGet();
        String cookie = echange.getRequestHeaders().getFirst("Cookie");
        boolean connu = cookie != null && List.of(cookie.split(";\\s*")).contains("bobine_session=" + session);
        long depuis = 0;
        String requete = echange.getRequestURI().getRawQuery();
        for (String parametre : requete == null ? new String[0] : requete.split("&")) {
            if (parametre.startsWith("depuis=")) depuis = Long.parseLong(parametre.substring(7));
        }
        byte[] reponse = (connu ? page(depuis) : "{\"erreur\":\"session\"}").getBytes(StandardCharsets.UTF_8);
        echange.getResponseHeaders().set("Content-Type", "application/json");
        echange.sendResponseHeaders(connu ? 200 : 401, reponse.length);
        try (OutputStream sortie = echange.getResponseBody()) {
            sortie.write(reponse);
        }
    }

    /** Celles d'après {@code depuis}, les plus anciennes d'abord (la liste est triée), au plus PAGE. */
    private String page(long depuis) {
        StringBuilder corps = new StringBuilder("{\"notifications\":[");
        int envoyees = 0;
        for (Map<String, Object> n : notifications) {
            if (envoyees == PAGE) break;
            if (instant(n.get("le")) <= depuis) continue;
            if (envoyees++ > 0) corps.append(',');
            ecrire(n, corps);
        }
        return corps.append("]}").toString();
    }

    static long instant(Object le) {
        if (le instanceof Number) return ((Number) le).longValue();
        return Instant.parse(String.valueOf(le)).toEpochMilli();
    }

    static void ecrire(Object valeur, StringBuilder sortie) {
        if (valeur instanceof Map) {
            sortie.append('{');
            String separateur = "";
            for (Map.Entry<?, ?> champ : ((Map<?, ?>) valeur).entrySet()) {
                sortie.append(separateur);
                ecrire(String.valueOf(champ.getKey()), sortie);
                sortie.append(':');
                ecrire(champ.getValue(), sortie);
                separateur = ",";
            }
            sortie.append('}');
        } else if (valeur instanceof String) {
            sortie.append('"');
            for (char c : ((String) valeur).toCharArray()) {
                if (c == '"' || c == '\\') sortie.append('\\').append(c);
                else if (c < 0x20) sortie.append(String.format("\\u%04x", (int) c));
                else sortie.append(c);
            }
            sortie.append('"');
        } else {
            sortie.append(valeur);
        }
    }

    /** Lit le fichier de notifications : un tableau JSON d'objets aux valeurs simples. */
    static List<Map<String, Object>> lireFichier(String texte) {
        Lecteur lecteur = new Lecteur(texte);
        List<Map<String, Object>> liste = new ArrayList<>();
        lecteur.attendre('[');
        while (!lecteur.sauter(']')) {
            Map<String, Object> n = new LinkedHashMap<>();
            lecteur.attendre('{');
            while (!lecteur.sauter('}')) {
                String cle = lecteur.chaine();
                lecteur.attendre(':');
                n.put(cle, lecteur.valeur());
                lecteur.sauter(',');
            }
            liste.add(n);
            lecteur.sauter(',');
        }
        return liste;
    }

    private static final class Lecteur {
        private final String texte;
        private int i;

        Lecteur(String texte) {
            this.texte = texte;
        }

        boolean sauter(char c) {
            while (Character.isWhitespace(texte.charAt(i))) i++;
            if (texte.charAt(i) != c) return false;
            i++;
            return true;
        }

        void attendre(char c) {
            if (!sauter(c)) throw new IllegalArgumentException("'" + c + "' attendu à la position " + i);
        }

        String chaine() {
            attendre('"');
            StringBuilder s = new StringBuilder();
            for (char c = texte.charAt(i++); c != '"'; c = texte.charAt(i++)) {
                if (c == '\\') {
                    c = texte.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(texte.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                s.append(c);
            }
            return s.toString();
        }

        Object valeur() {
            sauter(' ');
            if (texte.charAt(i) == '"') return chaine();
            int debut = i;
            while (i < texte.length() && ",}] \t\r\n".indexOf(texte.charAt(i)) < 0) i++;
            String brut = texte.substring(debut, i);
            return brut.equals("null") ? null : brut.matches("-?\\d+") ? (Object) Long.parseLong(brut) : brut;
        }
    }

    public static void main(String[] arguments) throws IOException {
        String fichier = new String(Files.readAllBytes(Paths.get(arguments[2])), StandardCharsets.UTF_8);
        ServeurPush serveur = new ServeurPush(Integer.parseInt(arguments[0]), arguments[1], lireFichier(fichier));
        System.out.println("Serveur de push sur http://127.0.0.1:" + serveur.port() + " (session " + arguments[1] + ")");
    }
}
