package com.bralatix.app.settings;

import android.content.Context;

import com.bralatix.app.Devices;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;

import org.robolectric.RuntimeEnvironment;

/**
 * What the settings, call and sharing tests share: contacts, and the messages the app sends.
 */
final class Peers {

    private Peers() {
    }

    /** A contact row of the device (or the app), as the contact sync stores it. */
    static void contact(Context device, String no, String name) {
        CallerDetails caller = new CallerDetails();
        caller.setCallerPhoneNo(no);
        caller.setCallerName(name);
        caller.setCallerType("IMS");
        caller.setCallerSubType("Friend");
        caller.setCallerLocation("0");
        caller.setCallerCountry("0");
        new DatabaseHelper(device).createCaller(caller);
    }

    /** The app's message to the number that starts with prefix, once it is stored. */
    static MessageDetails sent(String no, String prefix) throws Exception {
        final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        final MessageDetails[] found = new MessageDetails[1];
        Devices.waitFor(() -> {
            for (MessageDetails message : db.getAllMessageDetails()) {
                if (no.equals(message.getToNo()) && message.getMessage().startsWith(prefix)) {
                    found[0] = message;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

}
