/*
 * Holds the GCM constants and turns a received Notification into a broadcast Intent. Only
 * notification types 1, 2 and 3 are forwarded. Every forwarded Intent carries "type" and "message"
 * extras, and each type adds its own fields.
 */
package com.jalvito.gcm;

import android.content.Context;
import android.content.Intent;

import com.jalvito.util.Customization;
import com.talnomex.conference.model.Notification;
import com.talnomex.webrtc2014.R;

public final class CommonUtilities {
    /**
     * The version segment is read once, when the class is initialised, so a later change to the
     * version is not reflected in this constant.
     */
    public static final String SERVER_URL = "https://api-host.example/api/" + Customization.getAPI_VERSION() + "/people/device/";
    public static final String SERVER_URL_UNREGISTER = "https://api-host.example/apiusers/unregdevice";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String TAG = "GCM";
    public static final String DISPLAY_MESSAGE_ACTION = "com.talnomex.conference.DISPLAY_MESSAGE";
    public static final String DISPLAY_QUESTION_ACTION = "com.talnomex.conference.DISPLAY_QUESTION";
    /**
     * This matches the "message" key that displayMessage writes as a literal, so receivers can
     * read either.
     */
    public static final String EXTRA_MESSAGE = "message";

    public static void displayMessage(Context context, Notification notif) {
        // A null notification or any other type sends nothing.
        if (notif != null && (notif.getType() == 1
                || notif.getType() == 3 || notif.getType() == 2)) {
            Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
            if (notif.getType() == 1) {
                // The header string and the person name are joined with no separator added here.
                String message = context.getString(R.string.msg_notif_header) + notif.getPersonName();
                intent.putExtra("type", notif.getType());
                intent.putExtra("message", message);
                intent.putExtra("body", notif.getMessageBody());
                intent.putExtra("id", notif.getPersonId());
                intent.putExtra("name", notif.getPersonName());
                intent.putExtra("image_timestamp", notif.getImageTimestamp());
            }

            if (notif.getType() == 3) {
                intent.putExtra("type", notif.getType());
                String message = notif.getBody();
                intent.putExtra("message", message);
            }

            if (notif.getType() == 2) {
                intent.putExtra("type", notif.getType());
                String message;
                // Question type 1 selects the rank string, and any other value selects the
                // new-question string.
                if (notif.getQuestionType() == 1) {
                    message = context.getString(R.string.question_notif_new_rank);
                } else {
                    message = context.getString(R.string.question_notif_new_question);
                }
                intent.putExtra("message", message);
                // Receivers can branch on "pushtype" instead of parsing the message text.
                intent.putExtra("pushtype", notif.getQuestionType());
            }

            context.sendBroadcast(intent);
        }
    }
}
