// Stands in for the taxi dispatch server (plain TCP, one request, one JSON line back) and, through PushServer,
// for the Pusher push service it publishes to. The driver's side is typed on the console or called by tests.
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class StandInServers {
    public static final double RADIUS_KM = 5, FLAG_FALL = 3.50, PER_KM = 0.90, STEP_METRES = 150, CITY_KMH = 25;

    static class Taxi {
        String number, plate;
        double lat, lng, head;
        boolean busy;
    }

    static class Call {
        String callid, phone;
        double lat, lng;
        Taxi taxi;
        boolean onBoard;
    }

    private final int dispatchPort, pushPort;
    private final List<Taxi> fleet = new ArrayList<>();
    private final List<String[]> places = new ArrayList<>();
    private final Map<String, String[]> accounts = new HashMap<>(); // phone digits -> name, phone, password
    private final Map<String, Call> calls = new HashMap<>();
    private final Random random = new Random();
    private ServerSocket serverSocket;
    private PushServer push;

    public StandInServers(int dispatchPort, int pushPort) {
        this.dispatchPort = dispatchPort;
        this.pushPort = pushPort;
        for (String[] f : csv("/fleet.csv")) {
            Taxi t = new Taxi();
            t.number = f[0];
            t.plate = f[1];
            t.lat = Double.parseDouble(f[2]);
            t.lng = Double.parseDouble(f[3]);
            fleet.add(t);
        }
        places.addAll(csv("/places.csv"));
    }

    private static List<String[]> csv(String name) {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                StandInServers.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    rows.add(line.trim().split(","));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
        return rows;
    }

    public synchronized void start() throws IOException {
        push = new PushServer(pushPort);
        push.startAndWait();
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), dispatchPort));
        ServerSocket ss = serverSocket;
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = ss.accept();
                    new Thread(() -> serve(s)).start();
                }
            } catch (IOException closed) {
            }
        }, "dispatch-accept").start();
    }

    public synchronized void stop() {
        try {
            serverSocket.close();
            push.stop(1000);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            s.setSoTimeout(5000);
            int n = in.read(b);
            s.setSoTimeout(150);
            try {
                for (; n > 0; n = in.read(b)) {
                    buf.write(b, 0, n);
                }
            } catch (SocketTimeoutException end) {
            }
            OutputStream out = s.getOutputStream();
            out.write((answer(buf.toString(StandardCharsets.UTF_8).trim()) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The one-line JSON answer to a request "type,field,..." (non-ASCII escaped, whatever the client's charset). */
    public synchronized String answer(String request) {
        JsonArray a = new JsonArray();
        try {
            handle(request.split(",", -1), a);
        } catch (RuntimeException e) {
            System.out.println("bad request " + request + ": " + e);
        }
        StringBuilder sb = new StringBuilder();
        for (char c : a.toString().toCharArray()) {
            sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    private void handle(String[] f, JsonArray a) {
        String type = f[0];
        int n = f.length;
        if (type.equals("8")) {
            String phone = f[n - 1], key = digits(phone);
            if (accounts.containsKey(key)) {
                a.add(obj("type", "8", "status", "no", "message", "Το τηλέφωνο είναι ήδη εγγεγραμμένο"));
            } else {
                String password = String.valueOf(10000 + random.nextInt(90000));
                accounts.put(key, new String[] {String.join(",", List.of(f).subList(1, n - 1)), phone, password});
                sms(phone);
                a.add(obj("type", "8", "status", "yes", "message", "Ο κωδικός σας στάλθηκε με SMS"));
            }
        } else if (type.equals("9")) {
            boolean known = sms(f[1]);
            a.add(obj("type", "9", "status", known ? "yes" : "no",
                    "message", known ? "Ο κωδικός σας στάλθηκε με SMS" : "Το τηλέφωνο δεν βρέθηκε"));
        } else if (type.equals("10")) {
            String[] acc = accounts.get(digits(f[1]));
            if (acc != null && acc[2].equals(f[2])) {
                a.add(obj("type", "10", "status", "yes", "name", acc[0], "phone", acc[1]));
            } else {
                a.add(obj("type", "10", "status", "no", "message", "Λάθος τηλέφωνο ή κωδικός"));
            }
        } else if (type.equals("6")) {
            double lat = Double.parseDouble(f[2]), lng = Double.parseDouble(f[3]);
            for (Taxi t : fleet) {
                if (!t.busy && km(lat, lng, t.lat, t.lng) <= RADIUS_KM) {
                    a.add(obj("type", "6", "lat", fmt(t.lat, 6), "lng", fmt(t.lng, 6), "head", fmt(t.head, 0)));
                }
            }
        } else if (type.equals("18")) {
            double lat = Double.parseDouble(f[1]), lng = Double.parseDouble(f[2]);
            String[] best = places.get(0);
            for (String[] p : places) {
                if (km(lat, lng, Double.parseDouble(p[1]), Double.parseDouble(p[2]))
                        < km(lat, lng, Double.parseDouble(best[1]), Double.parseDouble(best[2]))) {
                    best = p;
                }
            }
            a.add(obj("type", "18", "address", best[0]));
        } else if (type.equals("13")) {
            double d = km(Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5]), Double.parseDouble(f[6]));
            a.add(obj("type", "13", "cost", fmt(FLAG_FALL + PER_KM * d, 2), "dis", fmt(d, 2), "status", "yes"));
        } else if (type.equals("1")) {
            Call old = callOf(f[1]);
            if (old != null) {
                close(old);
            }
            Call c = new Call();
            c.phone = f[1];
            c.lat = Double.parseDouble(f[7]);
            c.lng = Double.parseDouble(f[8]);
            c.callid = f[9];
            for (Taxi t : fleet) {
                double d = km(c.lat, c.lng, t.lat, t.lng);
                if (!t.busy && d <= RADIUS_KM && (c.taxi == null || d < km(c.lat, c.lng, c.taxi.lat, c.taxi.lng))) {
                    c.taxi = t;
                }
            }
            if (c.taxi == null) {
                publish(c.phone, "Δεν Βρέθηκε," + c.callid);
            } else {
                c.taxi.busy = true;
                calls.put(c.callid, c);
                publish(c.phone, found(c));
            }
            a.add(obj("type", "1", "status", c.taxi == null ? "no" : "yes"));
        } else if (type.equals("3")) {
            Call c = calls.get(f[1]);
            if (c != null) {
                Taxi t = c.taxi;
                double d = km(t.lat, t.lng, c.lat, c.lng) * 1000;
                if (d > 0) {
                    t.head = bearing(t.lat, t.lng, c.lat, c.lng);
                }
                double step = Math.min(1, STEP_METRES / Math.max(d, 1e-9));
                t.lat += (c.lat - t.lat) * step;
                t.lng += (c.lng - t.lng) * step;
                d = km(t.lat, t.lng, c.lat, c.lng) * 1000;
                a.add(obj("type", "3", "lat", fmt(t.lat, 6), "lng", fmt(t.lng, 6), "head", fmt(t.head, 0),
                        "time", fmt(Math.ceil(d / 1000 / CITY_KMH * 60), 0), "ak", t.plate, "dst", fmt(d, 0)));
            }
        } else if (type.equals("12")) {
            Call c = calls.get(f[2]);
            boolean ok = c != null && digits(c.phone).equals(digits(f[1]));
            if (ok) {
                close(c);
            }
            a.add(obj("type", "12", "status", ok ? "yes" : "no"));
        } else if (type.equals("15")) {
            Call c = callOf(f[1]);
            boolean waiting = c != null && !c.onBoard;
            if (waiting) {
                publish(c.phone, found(c));
            }
            a.add(obj("type", "15", "status", waiting ? "yes" : "no"));
        }
    }

    /** Driver: the passenger of phone's open call is on board; pushes "OnBoard=<callid>". False if no open call. */
    public synchronized boolean onBoard(String phone) {
        Call c = callOf(phone);
        if (c != null) {
            c.onBoard = true;
            publish(c.phone, "OnBoard=" + c.callid);
        }
        return c != null;
    }

    /** Driver: asks phone's open call to pay euros by card; pushes "CardPay=<euros as 4 digits>", e.g. CardPay=0050. */
    public synchronized boolean cardPay(String phone, int euros) {
        Call c = callOf(phone);
        if (c != null) {
            publish(c.phone, String.format(Locale.ROOT, "CardPay=%04d", euros));
        }
        return c != null;
    }

    /** Driver: payment done; pushes "CardPayedComplete=<callid>", closes the call and frees the taxi. */
    public synchronized boolean paid(String phone) {
        Call c = callOf(phone);
        if (c != null) {
            publish(c.phone, "CardPayedComplete=" + c.callid);
            close(c);
        }
        return c != null;
    }

    /** The password of phone's account (what the SMS would carry), or null. */
    public synchronized String password(String phone) {
        String[] acc = accounts.get(digits(phone));
        return acc == null ? null : acc[2];
    }

    /** Sends event "my-event" with data {"message": message} on the channel of phone's digits. */
    public void publish(String phone, String message) {
        JsonObject data = new JsonObject();
        data.addProperty("message", message);
        System.out.println("push to " + digits(phone) + ": " + message);
        push.publish(digits(phone), "my-event", data.toString());
    }

    private boolean sms(String phone) {
        String pw = password(phone);
        if (pw != null) {
            // No SMS is sent here: the password is only printed on this console. It reaches a user
            // or a test through the console command "password P" or through password().
            System.out.println("SMS to " + phone + ": password " + pw);
        }
        return pw != null;
    }

    private Call callOf(String phone) {
        for (Call c : calls.values()) {
            if (digits(c.phone).equals(digits(phone))) {
                return c;
            }
        }
        return null;
    }

    private void close(Call c) {
        calls.remove(c.callid);
        c.taxi.busy = false;
    }

    private static String found(Call c) {
        return c.taxi.number + "-" + c.taxi.plate + "," + c.callid;
    }

    private static String digits(String phone) {
        return phone.replaceAll("\\D", "");
    }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.addProperty(kv[i], kv[i + 1]);
        }
        return o;
    }

    private static String fmt(double v, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", v);
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(p2), x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Ports from -Ddispatch.port (7070) and -Dpush.port (7071); console: onboard P, cardpay P EUROS, paid P, password P. */
    public static void main(String[] args) throws IOException {
        StandInServers s = new StandInServers(Integer.getInteger("dispatch.port", 7070), Integer.getInteger("push.port", 7071));
        s.start();
        System.out.println("dispatch on 127.0.0.1:" + s.dispatchPort + ", push on 127.0.0.1:" + s.pushPort);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            boolean ok = w.length >= 2 && switch (w[0]) {
                case "onboard" -> s.onBoard(w[1]);
                case "cardpay" -> w.length == 3 && w[2].matches("\\d{1,4}") && s.cardPay(w[1], Integer.parseInt(w[2]));
                case "paid" -> s.paid(w[1]);
                case "password" -> s.sms(w[1]);
                default -> false;
            };
            System.out.println(ok ? "ok" : "usage: onboard P | cardpay P EUROS | paid P | password P (P: a phone with an open call / account)");
        }
    }
}
