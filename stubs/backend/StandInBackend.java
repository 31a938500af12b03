// Stand-in for the app's own server at URLs.DOMAIN, which is not part of this repository: an HTTP
// server (the JDK's com.sun.net.httpserver) that keeps users, codes, recordings, transcriptions
// and each user's remaining time (milliseconds) in memory. It takes the form posts of
// RequestHandler and FirebaseService and answers JSON with "error", "message" and the fields the
// app reads. Codes are "mailed" by printing them. Speech recognition can't be had here: a
// transcript is a plain line made from the recording. Billing is not rebuilt: every payment is
// unpaid unless a test's own call to markPaid says otherwise.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInBackend {
    public static final double PRICE_FOR_MINUTE = 0.25;

    public static class User {
        public int ID;
        public String name, email, password, type, status, token, code, deviceToken;
        public long time;
        public Map<String, String> lastPush;

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("ID", ID).put("name", name).put("email", email).put("status", status)
                    .put("token", token).put("password", password).put("type", type);
        }
    }

    static class Recording {
        int ID, userID, transcribe_name;
        String file_name, display_file_name;
        long duration, time;
        byte[] bytes;

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("ID", ID).put("userID", userID).put("file_name", file_name)
                    .put("display_file_name", display_file_name).put("duration", duration).put("time", time)
                    .put("transcribe_name", transcribe_name);
        }
    }

    static class Transcription {
        int ID, userID, file_id;
        String text, display_name;
        long time;

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("ID", ID).put("userID", userID).put("text", text).put("time", time)
                    .put("display_name", display_name).put("file_id", file_id);
        }
    }

    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();
    private final Map<Integer, Recording> recordings = new LinkedHashMap<>();
    private final Map<Integer, Transcription> transcriptions = new LinkedHashMap<>();
    private final Map<String, Double> paidPayments = new HashMap<>();
    private final Random random = new Random();
    private int nextID = 1;

    /**
     * Serves on the port of domain (for example http://localhost:8790) until stop().
     */
    public static StandInBackend start(String domain) throws IOException {
        return new StandInBackend(URI.create(domain).getPort());
    }

    private StandInBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized User user(String email) {
        return users.get(email);
    }

    /**
     * What billing would say of a payment: paid, for amount dollars.
     */
    public synchronized void markPaid(String paymentId, double amount) {
        paidPayments.put(paymentId, amount);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String contentType = "application/json";
        int status = 200;
        try {
            if (path.startsWith("/uploads/")) {
                body = uploaded(path.substring("/uploads/".length()));
                contentType = "audio/aac";
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            } else if (path.equals("/payments-web")) {
                contentType = "text/html";
                body = ("<html><body><p>Card payments are not available here: this payment is unpaid.</p>"
                        + "</body></html>").getBytes(StandardCharsets.UTF_8);
            } else {
                Map<String, String> form = parseForm(exchange.getRequestBody());
                JSONObject answer;
                synchronized (this) {
                    answer = answer(path.replaceFirst("^/api/", ""), form);
                }
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private synchronized byte[] uploaded(String fileName) {
        for (Recording recording : recordings.values()) {
            if (recording.file_name.equals(fileName)) return recording.bytes;
        }
        return null;
    }

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("error", false).put("message", message);
    }

    private static JSONObject refuse(String message) throws JSONException {
        return new JSONObject().put("error", true).put("message", message);
    }

    private JSONObject answer(String call, Map<String, String> form) throws JSONException {
        String email = form.get("email");
        switch (call) {
            case "create-account":
                if (users.containsKey(email)) return refuse("An account with this email already exists.");
                User created = newUser(form, "unVerified");
                mailCode(created);
                return ok("Account created. We sent a code to " + email).put("user", created.toJson());
            case "access-account":
                User known = users.get(email);
                if (known == null) return refuse("No account has this email.");
                if (!known.password.equals(form.get("password"))) return refuse("The password is wrong.");
                return ok("Welcome back " + known.name).put("user", known.toJson());
            case "gmail-login":
                // Google has checked the email, so a new Google account needs no code.
                User google = users.containsKey(email) ? users.get(email) : newUser(form, "approved");
                return ok("Welcome " + google.name).put("user", google.toJson());
            case "resend-email":
                if (!users.containsKey(email)) return refuse("No account has this email.");
                mailCode(users.get(email));
                return ok("We sent a new code to " + email);
            case "verify-email":
                User verifying = users.get(email);
                if (verifying == null || verifying.code == null || !verifying.code.equals(form.get("code")))
                    return refuse("This code is not valid.");
                if ("forgot_password".equals(form.get("from"))) return ok("Code accepted");
                verifying.status = "approved";
                verifying.code = null;
                return ok("Your account is verified.");
            case "resend-password":
                User resetting = users.get(email);
                if (resetting == null || resetting.code == null || !resetting.code.equals(form.get("code")))
                    return refuse("This code is not valid.");
                resetting.password = form.get("password");
                resetting.code = null;
                return ok("Your password is changed.");
        }

        User user = null;
        for (User candidate : users.values()) {
            if (candidate.token.equals(form.get("token"))) user = candidate;
        }
        if (user == null) return refuse("Your session has ended. Please sign in again.").put("shouldLoginAgain", true);

        switch (call) {
            case "token":
                user.deviceToken = form.get("deviceToken");
                return ok("Device token saved.");
            case "amount-for-minute":
                return ok("Price of a minute").put("amount", PRICE_FOR_MINUTE);
            case "verify-paypal-payment":
                Double paid = paidPayments.remove(form.get("payment_id"));
                if (paid == null) return refuse("This payment has not been completed.");
                user.time += Math.round(paid / PRICE_FOR_MINUTE) * 60000L;
                return ok("Payment received. Thank you.").put("newTime", user.time);
            case "upload-file":
                Recording recording = new Recording();
                recording.ID = nextID++;
                recording.userID = user.ID;
                recording.file_name = form.get("file_name");
                recording.display_file_name = "Recording " + recording.ID;
                recording.duration = Long.parseLong(form.get("duration"));
                recording.time = System.currentTimeMillis();
                recording.bytes = Base64.getDecoder().decode(form.get("file"));
                recordings.put(recording.ID, recording);
                return ok("Your recording is uploaded.").put("file", recording.toJson());
            case "load-recorded-files":
                JSONArray files = new JSONArray();
                for (Recording each : recordings.values()) {
                    if (each.userID == user.ID) files.put(each.toJson());
                }
                return ok("Recorded files").put("data", files);
            case "load-transcribe-data":
                JSONArray texts = new JSONArray();
                for (Transcription each : transcriptions.values()) {
                    if (each.userID == user.ID) texts.put(each.toJson());
                }
                return ok("Transcriptions").put("data", texts);
        }

        int id = Integer.parseInt(form.containsKey("rec_id") ? form.get("rec_id")
                : form.containsKey("file_id") ? form.get("file_id")
                : form.containsKey("recordID") ? form.get("recordID") : form.get("ID"));
        Recording file = recordings.get(id);
        Transcription text = transcriptions.get(id);
        boolean fileCall = call.equals("change-name") || call.equals("delete-recorded-file") || call.equals("transcribe-file");
        if (fileCall ? file == null || file.userID != user.ID : text == null || text.userID != user.ID)
            return refuse(fileCall ? "No such recording." : "No such transcription.");

        switch (call) {
            case "change-name":
                file.display_file_name = form.get("new_name");
                for (Transcription each : transcriptions.values()) {
                    if (each.file_id == file.ID) each.display_name = file.display_file_name;
                }
                return ok("Name changed.");
            case "change-name-transcribe":
                text.display_name = form.get("new_name");
                if (recordings.containsKey(text.file_id)) recordings.get(text.file_id).display_file_name = text.display_name;
                return ok("Name changed.");
            case "delete-recorded-file":
                recordings.remove(id);
                return ok("Recording deleted.");
            case "delete-transcribed-record":
                transcriptions.remove(id);
                return ok("Transcription deleted.");
            case "transcribe-file":
                if (user.time < file.duration) return refuse("Not enough transcription time left. Please buy more minutes.");
                user.time -= file.duration;
                Transcription transcription = new Transcription();
                transcription.ID = nextID++;
                transcription.userID = user.ID;
                transcription.file_id = file.ID;
                transcription.display_name = file.display_file_name;
                transcription.time = System.currentTimeMillis();
                transcription.text = "Stand-in transcript of " + file.display_file_name + ": " + file.bytes.length
                        + " bytes of audio, " + file.duration / 1000 + " seconds long.";
                transcriptions.put(transcription.ID, transcription);
                file.transcribe_name = transcription.ID;
                // The data message the server would push to the user's device.
                Map<String, String> push = new HashMap<>();
                push.put("title", "Your transcription is ready");
                push.put("text", file.display_file_name + " is transcribed.");
                push.put("time", String.valueOf(transcription.time));
                push.put("duration", String.valueOf(user.time));
                push.put("transcribeObject", transcription.toJson().toString());
                user.lastPush = push;
                return ok("Your recording is being transcribed. You will get a notification when it is ready.");
        }
        return refuse("Unknown call " + call);
    }

    private User newUser(Map<String, String> form, String status) {
        User user = new User();
        user.ID = nextID++;
        user.name = form.get("name");
        user.email = form.get("email");
        user.password = form.get("password");
        user.type = form.get("type");
        user.status = status;
        user.token = UUID.randomUUID().toString();
        users.put(user.email, user);
        return user;
    }

    private void mailCode(User user) {
        user.code = String.valueOf(100000 + random.nextInt(900000));
        System.out.println("[stand-in backend] mail to " + user.email + ": your code is " + user.code);
    }
}
