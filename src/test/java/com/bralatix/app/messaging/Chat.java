package com.bralatix.app.messaging;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.service.IMSMessageService;
import com.bralatix.app.service.SyncService;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.InitializationUtil;
import com.bralatix.app.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the messaging tests share: the app's contacts and rows, a peer's exchange, the services
 * the screens started, the chat screen with its rows and menu.
 */
final class Chat {

    private Chat() {
    }

    static final String ME = "#0101123456";
    static final String BO = "#0101654321";

    /** The app's account ME stored as ValidateActivity leaves it, for the screens that need no peer. */
    static DatabaseHelper account() {
        DatabaseHelper db = db(app());
        db.insertPropertyConfig(Constant.IMS_NO_KEY, ME);
        db.insertPropertyConfig(Constant.KEY, "key");
        InitializationUtil.initialize(db);
        Devices.use(app());
        return db;
    }

    /** A message from BO as the sync stores it (status D), at that time. */
    static void received(DatabaseHelper db, String text, Date on) {
        MessageDetails message = new MessageDetails();
        message.setNo(BO);
        message.setFromNo(BO);
        message.setToNo(ME);
        message.setMessage(text);
        message.setMessageType("I");
        message.setStatus("D");
        message.setMessageCreatedOn(on);
        db.createMessage(message);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static DatabaseHelper db(Context device) {
        return new DatabaseHelper(device);
    }

    /** A contact as the contact screens store it: no public key, the app version if known. */
    static CallerDetails contact(Context device, String no, String name, String appVersion) {
        CallerDetails caller = new CallerDetails();
        caller.setCallerPhoneNo(no);
        caller.setCallerName(name);
        caller.setCallerType("IMS");
        caller.setCallerSubType("Friend");
        caller.setCallerLocation("0");
        caller.setCallerCountry("0");
        caller.setSyncAction("A");
        caller.setAppVersion(appVersion);
        caller.setCallerId(db(device).createCaller(caller));
        return caller;
    }

    /** The device's stored row of that text (headers included), or null. */
    static MessageDetails row(Context device, String text) {
        for (MessageDetails message : db(device).getAllMessageDetails()) {
            if (message.getMessage() != null && message.getMessage().endsWith(text)) {
                return message;
            }
        }
        return null;
    }

    /** Runs the services the app started, as the system would, each to its end. */
    static void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (SyncService.class.getName().equals(name)) {
                Robolectric.buildIntentService(SyncService.class, intent).create().handleIntent().destroy();
            } else if (IMSMessageService.class.getName().equals(name)) {
                final Service service = Robolectric.buildService(IMSMessageService.class, intent).create().startCommand(0, 1).get();
                Devices.waitFor(() -> shadowOf(service).getStopSelfId() != 0);
            }
        }
    }

    /**
     * The chat with the number, opened as Util.viewMessages opens it; the sync that the home
     * screen under it started has run.
     */
    static ActivityController<MainActivity> open(String no, String name) throws Exception {
        MessageDetails message = new MessageDetails();
        message.setNo(no);
        message.setCallerName(name);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                Util.viewMessages(app(), message, null)).setup();
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.messagesContainer);
    }

    /** The texts the chat's rows show: the message, the date or the notice, "LOAD" for load more. */
    static List<String> rows(MainActivity activity) {
        ListView list = list(activity);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.loadButton).getVisibility() == View.VISIBLE) {
                rows.add("LOAD");
            } else if (row.findViewById(R.id.dateText).getVisibility() == View.VISIBLE) {
                rows.add(((TextView) row.findViewById(R.id.dateText)).getText().toString());
            } else {
                rows.add(((TextView) row.findViewById(R.id.txtMessage)).getText().toString());
            }
        }
        return rows;
    }

    /** Long-presses the message shown with that text, as the user selects it. */
    static void select(MainActivity activity, String text) {
        ListView list = list(activity);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = list.getChildAt(i).findViewById(R.id.txtMessage);
            if (message.isShown() && message.getText().toString().equals(text)) {
                list.getChildAt(i).findViewById(R.id.content).performLongClick();
                return;
            }
        }
        throw new AssertionError("no message " + text);
    }

    /** Chooses the menu item, as the action bar passes it on. */
    static void press(MainActivity activity, String title) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, Devices.item(shadowOf(activity).getOptionsMenu(), title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Context device, long messageId) {
        return db(device).getMessageDetails(messageId).getMessage();
    }

    static String header(String... parts) {
        StringBuilder header = new StringBuilder(Constant.HEADER + Constant.DIVIDER);
        for (String part : parts) {
            header.append(part).append(Constant.DIVIDER);
        }
        return header.toString();
    }
}
