// Stand-in for Firebase Messaging's RemoteMessage (served only as an AAR from a registry not
// reached here): what the FCM host hands to onMessageReceived.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String messageId;
    private final Map<String, String> data;
    private final Notification notification;

    /** Construit par l'hôte FCM : {@code notification} est nulle pour un message de données seules. */
    public RemoteMessage(String messageId, Map<String, String> data, Notification notification) {
        this.messageId = messageId;
        this.data = data;
        this.notification = notification;
    }

    /**
     * Returns the map exactly as passed to the constructor, so a stub built with null data gives
     * null here, whereas Firebase returns an empty map.
     */
    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public String getMessageId() {
        return messageId;
    }

    public static class Notification {

        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
