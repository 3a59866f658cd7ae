/*
 * A small working replacement of the app's backend server, for runs and tests on this machine.
 * It answers the pages the app posts through ConnectionUtil (form-encoded, each value encrypted
 * with the page's key as SecurityUtil.nLabsEncrypt does) in the plain-text formats the callers
 * parse, keeping users, activation codes, the message queue, receipts, contacts, groups and
 * profiles in memory. It also answers the call address question on a TCP port (the app uses 443)
 * and CallClient's port. Activation codes are printed to System.out, where a real server would
 * text them. Start: java -cp target/classes backend.BackendServer [httpPort [callPort [clientPort]]]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {

    /**
     * The app's Util.VERSION_CODE_INT, the first part of every request's IV.
     */
    static final int VERSION_CODE = 14;
    static final String[] PAGES = {"apps_registraion", "initialize", "invite_user", "apps_restore_my_contact", "apps_info",
            "apps_sync_instance", "apps_invitation", "apps_find_ims_contacts", "apps_sync_contacts", "apps_get_dtls",
            "apps_sync_create_group", "apps_update_contact", "apps_update_profile", "apps_get_image_message",
            "apps_send_image_message", "update_l", "apps_get_contact_dtls"};
    /**
     * The storage bucket the app's StorageUtil names; its objects are files under the storage
     * replacement's folder.
     */
    static final String BUCKET = "storage-bucket.example";
    static final String[] PRIVACY = {"friend", "family", "office", "neighbour", "relative"};

    static class User {
        String phone, imsNo, name, dob, status = "", picture, publicKey, appVersion, key, backupKey, instanceId, instanceToken;
        Map<String, String> privacy = new HashMap<String, String>();
        Set<String> blocked = new HashSet<String>();
        Set<String> peers = new HashSet<String>();
        /** Synced callers by number: no, name, location, country, type, subtype, callerId, action. */
        Map<String, String[]> contacts = new LinkedHashMap<String, String[]>();
        /** What the next apps_info hands over, one list per reply section. */
        List<String> messages = new ArrayList<String>(), receipts = new ArrayList<String>(), callers = new ArrayList<String>(),
                members = new ArrayList<String>(), profiles = new ArrayList<String>();
    }

    static class Group {
        String no, name, publicKey, appVersion, creator;
        long id;
        /** Member number -> "Y" for an admin, else "N". */
        Map<String, String> members = new LinkedHashMap<String, String>();
    }

    private final int httpPort, callPort, clientPort;
    private final String missedCallNo = System.getProperty("backend.missedCallNo");
    /** The newest app version; users on an older one are told once by an #IMS_SYSTEM "UPDATE" message. */
    private final int latestVersion = Integer.getInteger("backend.latestVersion", VERSION_CODE);
    private final Set<String> toldOfUpdate = new HashSet<String>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer httpServer;
    private ExecutorService executor;
    private final List<ServerSocket> sockets = new ArrayList<ServerSocket>();

    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Set<String> missedCalls = new HashSet<String>();
    private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    /** Server id -> sender, and for media its key and extension. */
    private final Map<String, String[]> sent = new HashMap<String, String[]>();
    /** Media sent in the request itself, by key (URL-safe Base64). */
    private final Map<String, String> bodies = new HashMap<String, String>();
    /** Invited phone number -> the numbers of those who invited it. */
    private final Map<String, Set<String>> invitations = new HashMap<String, Set<String>>();
    private long nextId = 1;

    public BackendServer(int httpPort, int callPort) {
        this(httpPort, callPort, 0);
    }

    /**
     * clientPort is CallClient's port (the app uses 8443); 0 leaves it closed.
     */
    public BackendServer(int httpPort, int callPort, int clientPort) {
        this.httpPort = httpPort;
        this.callPort = callPort;
        this.clientPort = clientPort;
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int callPort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        int clientPort = args.length > 2 ? Integer.parseInt(args[2]) : 8443;
        new BackendServer(httpPort, callPort, clientPort).start();
    }

    public void start() throws IOException {
        executor = Executors.newCachedThreadPool();
        httpServer = HttpServer.create(new InetSocketAddress(httpPort), 0);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        httpServer.setExecutor(executor);
        httpServer.start();
        listen(callPort, false);
        if (clientPort > 0) {
            listen(clientPort, true);
        }
        System.out.println("Backend server: http on " + httpPort + ", call address on " + callPort
                + (clientPort > 0 ? ", call client on " + clientPort : "")
                + (missedCallNo != null ? ", missed calls to " + missedCallNo : ""));
    }

    /** The HTTP port, also when the server was started on 0 (any free port). */
    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    /** The call address port, also when the server was started on 0. */
    public int getCallPort() {
        return sockets.get(0).getLocalPort();
    }

    /** The last activation code issued for the number, as its log line shows it. */
    public synchronized String getActivationCode(String phone) {
        return codes.get(digits(phone));
    }

    /** The instance id and token the user registered (apps_sync_instance), as "id~token". */
    public synchronized String getInstance(String imsNo) {
        User u = byIms(imsNo);
        return u == null ? null : u.instanceId + "~" + u.instanceToken;
    }

    public void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
        }
        for (ServerSocket socket : sockets) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        sockets.clear();
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    // ---------------------------------------------------------------- call address

    /**
     * Each connection gets its own address as "/ip port", the form CallActivity and
     * VideoCallActivity both parse. On CallClient's port every UTF string is then echoed back.
     */
    private void listen(int port, final boolean echo) throws IOException {
        final ServerSocket serverSocket = new ServerSocket(port);
        sockets.add(serverSocket);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                                    out.writeUTF(socket.getInetAddress() + " " + socket.getPort());
                                    out.flush();
                                    DataInputStream in = new DataInputStream(socket.getInputStream());
                                    while (echo) {
                                        out.writeUTF(in.readUTF());
                                        out.flush();
                                    }
                                } catch (IOException e) {
                                } finally {
                                    try {
                                        socket.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        // closed by stop()
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------------- http

    private void answer(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring(1);
        String reply = null;
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            String form = body.toString("UTF-8");
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = new HashMap<String, String>();
            for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            decrypt(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"), page));
                }
            }
            String host = exchange.getLocalAddress().getAddress().getHostAddress();
            synchronized (this) {
                reply = page(page, params, host);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] data = (reply == null ? "" : reply).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private String page(String page, Map<String, String> p, String host) {
        if (!Arrays.asList(PAGES).contains(page) && !("missed_call".equals(page) && missedCallNo != null)) {
            return null;
        } else if ("initialize".equals(page)) {
            String phone = digits(p.get("mobileNo"));
            if (!users.containsKey(phone)) {
                return "CREATE";
            }
            return issueCode(phone, "VALIDATE");
        } else if ("invite_user".equals(page)) {
            return issueCode(digits(p.get("mobileNo")), "SUCCESS");
        } else if ("missed_call".equals(page)) {
            // What the telephone gateway posts when a missed call comes in.
            missedCalls.add(digits(p.get("from")));
            return "OK";
        } else if ("apps_registraion".equals(page) && !"DEACTIVATE".equals(p.get("action")) && !"SIGNOUT".equals(p.get("action"))) {
            return activate(p);
        } else if ("apps_info".equals(page)) {
            return info(p);
        }
        User u = account(p);
        if ("apps_sync_contacts".equals(page)) {
            return u == null ? "CHNBP" : syncContacts(u, p.get("info"));
        } else if ("apps_restore_my_contact".equals(page)) {
            return u == null ? "CHNBP" : restore(u);
        } else if (u == null) {
            return "INVALID_USER";
        } else if ("apps_registraion".equals(page)) {
            if ("DEACTIVATE".equals(p.get("action"))) {
                users.remove(u.phone);
                for (Group g : groups.values()) {
                    if (g.members.containsKey(u.imsNo)) {
                        changeMember(u, g, u.imsNo, "D", "N");
                    }
                }
                return "PDS";
            }
            u.key = null;
            u.instanceId = null;
            u.instanceToken = null;
            u.messages.clear();
            return "SOS";
        } else if ("apps_sync_instance".equals(page)) {
            u.instanceId = p.get("instanceId");
            u.instanceToken = p.get("instanceToken");
            return "IHUS";
        } else if ("apps_update_profile".equals(page)) {
            boolean newPicture = p.get("picture") != null && !"".equals(p.get("picture")) && !"NOCHANGE".equals(p.get("picture"));
            if (newPicture) {
                u.picture = p.get("picture");
            }
            if (p.get("name") != null && !"".equals(clean(p.get("name")))) {
                u.name = clean(p.get("name"));
            }
            u.status = p.get("status") == null ? "" : p.get("status");
            announce(u, newPicture);
            return "UHS";
        } else if ("update_l".equals(page)) {
            for (String name : PRIVACY) {
                u.privacy.put(name, p.get(name));
            }
            return "PUHS";
        } else if ("apps_update_contact".equals(page)) {
            if ("BL".equals(p.get("blockStatus"))) {
                u.blocked.add(p.get("callerPhoneNo"));
            } else if ("UB".equals(p.get("blockStatus"))) {
                u.blocked.remove(p.get("callerPhoneNo"));
            }
            return "UHS";
        } else if ("apps_sync_create_group".equals(page)) {
            return createGroup(u, p);
        } else if ("apps_find_ims_contacts".equals(page)) {
            StringBuilder found = new StringBuilder();
            for (String no : (p.get("numbers") == null ? "" : p.get("numbers")).split("\\^")) {
                User friend = users.get(digits(no));
                if (friend != null && !"".equals(no)) {
                    found.append(found.length() == 0 ? "" : "^").append(no).append("~").append(friend.imsNo);
                }
            }
            return found.length() == 0 ? "NCF" : found.toString();
        } else if ("apps_invitation".equals(page)) {
            String invitee = digits(p.get("inviteeNo"));
            User friend = users.get(invitee);
            if (friend != null) {
                return invitee + " no is already joined in IMS.IMS No is " + friend.imsNo;
            }
            if (!invitations.containsKey(invitee)) {
                invitations.put(invitee, new HashSet<String>());
            }
            invitations.get(invitee).add(u.imsNo);
            return "IHBS";
        } else if ("apps_get_contact_dtls".equals(page)) {
            String no = p.get("callerNo");
            User other = byIms(no);
            Group g = groups.get(no);
            if (other != null) {
                return profile(other, u, md5(no), other.picture != null);
            } else if (g != null) {
                return md5(no) + "~*~NOPIC~*~~*~" + b64(g.name) + "~*~" + field(g.appVersion) + "~*~" + b64(g.publicKey);
            }
            return "NOT_FOUND";
        } else if ("apps_get_dtls".equals(page)) {
            return host;
        } else if ("apps_send_image_message".equals(page)) {
            return sendMedia(u, p);
        } else if ("apps_get_image_message".equals(page)) {
            String[] media = sent.get(p.get("serverMessageId"));
            String content = media == null || media.length < 3 ? null : media(media[1], media[2]);
            return content == null ? "Unable to get" : content;
        }
        return null;
    }

    // ---------------------------------------------------------------- registration

    private String issueCode(String phone, String reply) {
        if (missedCallNo != null) {
            System.out.println("Waiting for a missed call from " + phone + " to " + missedCallNo);
            return reply + "#PHONE#" + missedCallNo;
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(random.nextInt(10));
        }
        codes.put(phone, code.toString());
        System.out.println("Activation code for " + phone + ": " + code);
        return reply;
    }

    private String activate(Map<String, String> p) {
        String phone = digits(p.get("countryCode")) + digits(p.get("mobileNo"));
        String code = p.get("activationCode");
        boolean valid = missedCallNo != null ? "PHONENO".equals(code) && missedCalls.contains(phone)
                : code != null && code.equals(codes.get(phone));
        if (!valid) {
            return "INVALID_CODE";
        }
        User u = users.get(phone);
        boolean known = u != null;
        if (!known) {
            String six = p.get("sixDigitNo") == null ? "" : p.get("sixDigitNo");
            if (!six.matches("[0-9]{6}")) {
                return "MSG#Please enter your preferred 6 digit no.";
            }
            // Today's month and day (as the app shows them) and the six digits.
            String monthDay = new SimpleDateFormat("MMdd").format(new Date());
            String imsNo = "#" + monthDay + six;
            if (byIms(imsNo) != null) {
                return "MSG#The IMS number " + imsNo + " is not available. Please change your preferred number and retry.";
            }
            u = new User();
            u.phone = phone;
            u.imsNo = imsNo;
            u.name = clean(p.get("name"));
            u.dob = p.get("dateOfBirth") == null ? "" : clean(p.get("dateOfBirth"));
            u.backupKey = randomKey();
            if (p.get("profilePic") != null && !"".equals(p.get("profilePic"))) {
                u.picture = "picprofile/" + imsNo.substring(1) + ".png";
            }
            users.put(phone, u);
        }
        u.key = randomKey();
        u.publicKey = p.get("publicKey");
        u.appVersion = digits(p.get("appVersion"));
        codes.remove(phone);
        missedCalls.remove(phone);
        if (known) {
            // A new key pair: the peers get the new public key.
            announce(u, false);
        } else if (invitations.containsKey(phone)) {
            for (String inviter : invitations.remove(phone)) {
                User r = byIms(inviter);
                if (r != null) {
                    r.messages.add(u.imsNo + "~" + b64(u.imsNo + " " + phone + " joined IMS Messenger") + "~" + now() + "~"
                            + (nextId++) + "~" + r.imsNo + "~N~0~0");
                    u.peers.add(r.imsNo);
                }
            }
        }
        // The welcome text is left empty, so the app shows its own.
        return u.imsNo + "~" + u.dob + "~" + u.key + "~" + u.name + "~~" + u.backupKey;
    }

    private String randomKey() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            key.append(chars.charAt(random.nextInt(chars.length())));
        }
        return key.toString();
    }

    // ---------------------------------------------------------------- messages

    /**
     * i is "0~password~@!!to~body~type~expire~priority$!$..." (or "~password~" with nothing to
     * send), rr the read ids "'id','id'". The reply is ids^messages^receipts^callers^members^profiles.
     */
    private String info(Map<String, String> p) {
        String i = p.get("i") == null ? "" : p.get("i");
        String[] parts = i.split("@!!", 2);
        String[] head = parts[0].split("~", -1);
        User u = head.length > 1 ? byKey(head[1]) : null;
        if (u == null) {
            return "MHNBS";
        }
        StringBuilder ids = new StringBuilder();
        if (parts.length > 1) {
            for (String record : parts[1].split("\\$!\\$")) {
                String[] f = record.split("~", -1);
                if (f.length >= 3) {
                    String id = route(u, f[0], f[1], f[2], f.length > 3 ? f[3] : "0", f.length > 4 ? f[4] : "0");
                    ids.append(ids.length() == 0 ? "" : "~").append(id);
                }
            }
        }
        if (p.get("rr") != null) {
            for (String id : p.get("rr").replace("'", "").split(",")) {
                receipt(id.trim(), "R");
            }
        }
        for (String record : u.messages) {
            receipt(record.split("~")[3], "D");
        }
        if (!u.appVersion.isEmpty() && Integer.parseInt(u.appVersion) < latestVersion && toldOfUpdate.add(u.imsNo)) {
            u.messages.add("#IMS_SYSTEM~" + b64("UPDATE " + latestVersion) + "~" + now() + "~" + (nextId++) + "~" + u.imsNo + "~N~0~0");
        }
        String now = now();
        String reply = (ids.length() == 0 ? "0" : ids.toString()) + "^" + section(now, u.messages, "\t", "M") + "^"
                + (u.receipts.isEmpty() ? "D" : String.join("@!!", u.receipts)) + "^" + section(now, u.callers, "@!!", "C") + "^"
                + section(now, u.members, "@!!", "G") + "^" + section(now, u.profiles, "@!!", "P");
        u.messages.clear();
        u.receipts.clear();
        u.callers.clear();
        u.members.clear();
        u.profiles.clear();
        return reply;
    }

    /**
     * Tells the sender of message id that it was read (R) or delivered (D).
     */
    private void receipt(String id, String kind) {
        String[] message = sent.get(id);
        User sender = message == null ? null : byIms(message[0]);
        if (sender != null) {
            sender.receipts.add(id + kind);
        }
    }

    /**
     * Queues one message for its recipient, or for every other member of a group, and returns its
     * server id. Blocked senders and empty bodies are not delivered. The sender need not be a
     * member still: the app syncs its leaving before it sends the "exit" notice.
     */
    private String route(User u, String to, String body, String type, String expire, String priority) {
        String id = String.valueOf(nextId++);
        sent.put(id, new String[]{u.imsNo});
        List<String> recipients = new ArrayList<String>();
        Group g = groups.get(to);
        if (g == null) {
            recipients.add(to);
        } else {
            recipients.addAll(g.members.keySet());
            recipients.remove(u.imsNo);
        }
        String record = u.imsNo + "~" + body + "~" + now() + "~" + id + "~" + to + "~" + type + "~"
                + (digits(expire).isEmpty() ? "0" : expire) + "~" + (digits(priority).isEmpty() ? "0" : priority);
        for (String no : recipients) {
            User r = byIms(no);
            if (r != null && !r.blocked.contains(u.imsNo) && !"".equals(body)) {
                r.messages.add(record);
                u.peers.add(r.imsNo);
            }
        }
        return id;
    }

    /**
     * The media itself is the storage object <folder>/<key>.<ext>, or the body sent in message
     * when its MD5 is the key. The recipients get a message they download it from.
     */
    private String sendMedia(User u, Map<String, String> p) {
        String ext = p.get("extension") == null ? "" : p.get("extension");
        String message = p.get("message") == null ? "" : p.get("message");
        String key = null;
        for (String candidate : (p.get("mediaKey") == null ? "" : p.get("mediaKey")).split("','")) {
            if (candidate.equalsIgnoreCase(md5(message))) {
                bodies.put(candidate, message);
                message = "";
            }
            if (key == null && (bodies.containsKey(candidate) || storedFile(candidate, ext) != null)) {
                key = candidate;
            }
        }
        if (key == null) {
            return "MKNF";
        }
        String folder = folder(ext);
        String tag = folder.startsWith("vid") ? "VIDEO#" : folder.startsWith("audio") ? "AUDIO#"
                : folder.startsWith("doc") ? "DOC#" : "IMAGE#";
        String thumbnail = p.get("thumbnail") == null || "".equals(p.get("thumbnail")) ? "THUMB_NOT_FOUND" : p.get("thumbnail");
        if ("AUDIO#".equals(tag) || "DOC#".equals(tag)) {
            thumbnail = "AUDIO#".equals(tag) ? "AUDIO_FILE" : "DOC_FILE";
        }
        String text = (p.get("header") == null ? "" : p.get("header")) + tag + "THMB=" + thumbnail + "#EXT=" + ext + "#SIZE="
                + (p.get("size") == null || "".equals(p.get("size")) ? "0" : p.get("size")) + " KB#MSG=" + message + "#DOWNLOAD";
        String id = route(u, p.get("toNo"), b64(text), "I", "0", "0");
        sent.put(id, new String[]{u.imsNo, key, ext});
        return "MHBS~" + id;
    }

    private String media(String key, String ext) {
        if (bodies.containsKey(key)) {
            return bodies.get(key);
        }
        File file = storedFile(key, ext);
        try {
            return file != null ? Base64.getUrlEncoder().encodeToString(Files.readAllBytes(file.toPath())) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The storage object <folder>/<key>.<ext>, or null when there is none.
     */
    private File storedFile(String key, String ext) {
        if (!key.matches("[0-9A-Fa-f]{32}") || !ext.matches("[0-9A-Za-z]{1,8}")) {
            return null;
        }
        String base = System.getProperty("storage.dir");
        File file = new File(base != null ? new File(base) : new File(System.getProperty("java.io.tmpdir"), "firebase-storage"),
                BUCKET + "/" + folder(ext) + key + "." + ext);
        return file.isFile() ? file : null;
    }

    /**
     * The storage folder of a media file, by extension, as MessageFragment.uploadImage picks it.
     */
    private static String folder(String ext) {
        if ("mp4".equals(ext) || "3gp".equals(ext)) {
            return "vidmessages/";
        } else if ("mp3".equals(ext) || "m4a".equals(ext) || "opus".equals(ext)) {
            return "audiomessages/";
        } else if ("jpg".equals(ext) || "png".equals(ext) || "jpeg".equals(ext)) {
            return "picmessages/";
        }
        return "docmessages/";
    }

    // ---------------------------------------------------------------- contacts and groups

    /**
     * info is "<callers>^*^<groups>": callers "no~name~location~country~type~subtype~callerId~action",
     * group rows "groupNo~memberNo~status~status~isAdmin", "@!!" between records.
     */
    private String syncContacts(User u, String info) {
        String[] sections = (info == null ? "" : info).split("\\^\\*\\^", -1);
        for (String record : sections[0].split("@!!")) {
            String[] f = record.split("~", -1);
            if (f.length >= 8) {
                if ("D".equals(f[7])) {
                    u.contacts.remove(f[0]);
                } else {
                    u.contacts.put(f[0], f);
                }
            }
        }
        if (sections.length > 1) {
            for (String record : sections[1].split("@!!")) {
                String[] f = record.split("~", -1);
                Group g = f.length >= 5 ? groups.get(f[0]) : null;
                if (g != null && (g.members.containsKey(u.imsNo) || f[1].equals(u.imsNo))) {
                    changeMember(u, g, f[1], f[2], f[4]);
                }
            }
        }
        return "CHBP";
    }

    /**
     * Applies a membership change and hands it to the other members and the member itself; a new
     * member gets the group (with its key) and all its members.
     */
    private void changeMember(User by, Group g, String member, String status, String admin) {
        boolean added = !g.members.containsKey(member);
        if ("D".equals(status)) {
            if (g.members.remove(member) == null) {
                return;
            }
        } else {
            g.members.put(member, "Y".equals(admin) ? "Y" : "N");
        }
        Set<String> to = new HashSet<String>(g.members.keySet());
        to.add(member);
        to.remove(by.imsNo);
        for (String no : to) {
            User m = byIms(no);
            if (m == null) {
                continue;
            }
            if (no.equals(member) && added) {
                m.callers.add(groupRecord(g, "A"));
                for (String other : g.members.keySet()) {
                    m.members.add(memberRecord(g, other, "A"));
                }
            } else {
                m.members.add(memberRecord(g, member, status));
            }
        }
    }

    private String createGroup(User u, Map<String, String> p) {
        String name = clean(p.get("groupName"));
        if ("A".equals(p.get("syncAction"))) {
            Group g = new Group();
            int n = 1;
            do {
                g.no = u.imsNo + (n < 10 ? "0" : "") + n++;
            } while (groups.containsKey(g.no));
            g.id = nextId++;
            g.name = name;
            g.publicKey = p.get("publicKey");
            g.appVersion = digits(p.get("appVersion"));
            g.creator = u.imsNo;
            g.members.put(u.imsNo, "Y");
            groups.put(g.no, g);
            return "GHBC~" + g.no;
        }
        Group g = groups.get(p.get("groupNo"));
        if (g == null || !g.members.containsKey(u.imsNo)) {
            return "UNABLE_TO_DO";
        }
        if (!"".equals(name)) {
            g.name = name;
        }
        for (String no : g.members.keySet()) {
            User m = byIms(no);
            if (m != null && m != u) {
                m.callers.add(groupRecord(g, "U"));
                // The picture may have changed too: members pull it again.
                m.profiles.add(g.no + "~*~PIC");
            }
        }
        return "GHBC~" + g.no;
    }

    /**
     * The contacts the user synced, then the groups it is in, and the members of those groups.
     */
    private String restore(User u) {
        List<String> callers = new ArrayList<String>();
        int serverId = 1;
        for (String[] f : u.contacts.values()) {
            User other = byIms(f[0]);
            User linked = other != null ? other : byIms(f[2]);
            Group g = groups.get(f[0]);
            // Phone contacts come as "NA"; a linked user's own name stands in.
            String name = g != null ? g.name : linked != null && "NA".equals(f[1]) ? linked.name : f[1];
            String record = f[0] + "~" + field(name) + "~" + field(f[2]) + "~" + field(f[3]) + "~" + field(f[4]) + "~" + field(f[5])
                    + "~" + (serverId++) + "~" + (f[6].matches("[0-9]+") ? f[6] : "0") + "~0~A";
            if (g != null && g.publicKey != null) {
                record += "~" + g.publicKey + "~0~" + g.appVersion;
            } else if (other != null && other.publicKey != null) {
                record += "~" + other.publicKey + "~0~" + other.appVersion;
            }
            callers.add(record);
        }
        List<String> members = new ArrayList<String>();
        for (Group g : groups.values()) {
            if (g.members.containsKey(u.imsNo)) {
                if (!u.contacts.containsKey(g.no)) {
                    callers.add(groupRecord(g, "A"));
                }
                for (String no : g.members.keySet()) {
                    members.add(memberRecord(g, no, "A"));
                }
            }
        }
        if (callers.isEmpty() && members.isEmpty()) {
            return "C";
        }
        String now = now();
        return section(now, callers, "@!!", "C") + "^" + section(now, members, "@!!", "G");
    }

    /**
     * A caller record of a group: no~name~location~country~type~subtype~serverId~callerId~-~action~
     * publicKey~groupKey~appVersion; the subtype is the one of the creator's own row.
     */
    private String groupRecord(Group g, String action) {
        User creator = byIms(g.creator);
        String[] own = creator == null ? null : creator.contacts.get(g.no);
        String record = g.no + "~" + field(g.name) + "~0~0~102~" + (own == null ? "0" : field(own[5])) + "~" + g.id + "~0~0~" + action;
        if (g.publicKey != null && !"".equals(g.publicKey)) {
            record += "~" + g.publicKey + "~0~" + field(g.appVersion);
        }
        return record;
    }

    private String memberRecord(Group g, String no, String status) {
        User m = byIms(no);
        String admin = g.members.containsKey(no) ? g.members.get(no) : "N";
        return g.no + "~" + no + "~" + status + "~" + admin + (m == null || "".equals(m.name) ? "" : "~" + m.name);
    }

    // ---------------------------------------------------------------- profiles

    /**
     * Queues the user's profile, with or without its picture, for each of its peers.
     */
    private void announce(User u, boolean picture) {
        for (User peer : peers(u)) {
            peer.profiles.add(profile(u, peer, u.imsNo, picture));
        }
    }

    /**
     * first~*~PIC|NOPIC~*~b64(status)~*~b64(name)~*~appVersion~*~b64(publicKey); status and picture
     * only where the owner's privacy shares them with the viewer.
     */
    private String profile(User owner, User viewer, String first, boolean picture) {
        boolean shared = true;
        String[] contact = contact(owner, viewer);
        if (contact != null) {
            int category = Arrays.asList("201", "202", "203", "204", "205").indexOf(contact[5]);
            shared = category == -1 || !"false".equals(owner.privacy.get(PRIVACY[category]));
        }
        return first + "~*~" + (picture && shared ? "PIC" : "NOPIC") + "~*~" + b64(shared ? owner.status : "") + "~*~" + b64(owner.name)
                + "~*~" + field(owner.appVersion) + "~*~" + b64(owner.publicKey);
    }

    /**
     * The users who exchanged messages with u, share a group with it, or have it among their
     * contacts.
     */
    private Set<User> peers(User u) {
        Set<User> peers = new HashSet<User>();
        for (User other : users.values()) {
            boolean peer = other.peers.contains(u.imsNo) || u.peers.contains(other.imsNo) || contact(other, u) != null;
            for (Group g : groups.values()) {
                peer |= g.members.containsKey(u.imsNo) && g.members.containsKey(other.imsNo);
            }
            if (peer && other != u) {
                peers.add(other);
            }
        }
        return peers;
    }

    /**
     * The owner's synced row of the other user, by its number, phone or linked number.
     */
    private static String[] contact(User owner, User other) {
        for (String[] f : owner.contacts.values()) {
            if (f[0].equals(other.imsNo) || f[0].equals(other.phone) || f[2].equals(other.imsNo)) {
                return f;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private User account(Map<String, String> p) {
        User u = byIms(p.get("imsNo"));
        return u != null && u.key != null && u.key.equals(p.get("password")) ? u : null;
    }

    private User byIms(String imsNo) {
        for (User u : users.values()) {
            if (u.imsNo.equals(imsNo)) {
                return u;
            }
        }
        return null;
    }

    private User byKey(String key) {
        for (User u : users.values()) {
            if (u.key != null && u.key.equals(key)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Undoes SecurityUtil.nLabsEncrypt: the key is the page name (doubled when shorter than 16
     * characters), the IV the version code joined to it, both cut to 16 characters. The app's
     * cipher is shared by concurrent requests, so the other pages' keys are tried too; a value
     * that decrypts with none was sent in plain text.
     */
    static String decrypt(String value, String page) {
        List<String> pages = new ArrayList<String>(Arrays.asList(PAGES));
        pages.add(0, page);
        for (String name : pages) {
            String key = name.length() < 16 ? name + name : name;
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.substring(0, 16).getBytes("UTF-8"), "AES"),
                        new IvParameterSpec((VERSION_CODE + key).substring(0, 16).getBytes("UTF-8")));
                byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(value.replace("@@##@@", "\n")));
                return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString();
            } catch (Exception e) {
                // not this page's key
            }
        }
        return value;
    }

    private static String section(String cursor, List<String> records, String separator, String empty) {
        return records.isEmpty() ? empty : cursor + separator + String.join(separator, records);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /**
     * A text without the separators of the reply's sections, records ("@!!") and fields.
     */
    private static String clean(String s) {
        return s == null ? "" : s.replaceAll("@!!|[~^\\t\\r\\n]", " ").trim();
    }

    /**
     * A record field the app's tokenizers keep: never empty.
     */
    private static String field(String s) {
        String cleaned = clean(s);
        return "".equals(cleaned) ? "0" : cleaned;
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * As the app's Util.md5: 32 upper-case hex characters.
     */
    static String md5(String s) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
