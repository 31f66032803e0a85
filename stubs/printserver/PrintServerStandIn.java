/*
 * PrintServerStandIn - a small working replacement of the print server the app talks to, written from
 * the app's own client code, for running and testing the app here. It is not the real product.
 * It keeps the printers and users of a settings file, receives real IPP jobs and stores their documents
 * in a spool folder, holds walk-up jobs for their users until they are released, deleted or expire, and
 * answers the app's REST calls under /iprint/. Plain JDK, one file:
 *     java stubs/printserver/PrintServerStandIn.java [settings.properties] [key=value ...]
 * From tests: PrintServerStandIn.start(properties or settings path), then port(), server(), jobs(), ...
 *
 * Ports. The app builds every address from two strings the server gives it: the server the user typed
 * (REST at https://<server>/iprint/) and each printer's ippServer (IPP at ipp://<ippServer>/ipp/<name>,
 * sent as https for secure printers and as plain http otherwise, http defaulting to port 631), and it
 * sends Cancel-Job over https whatever the printer. A non-secure printer's host:port is therefore
 * reached with http (Get-Printer-Attributes, Print-Job, Get-Job-Attributes) and with https (Cancel-Job).
 * So the stand-in listens on ONE port for everything: it peeks at the first byte of each connection
 * (0x16 starts a TLS handshake) and relays the connection to an internal HttpsServer or HttpServer on a
 * loopback port. Every printer's ippServer is the same "<host>:<port>" the REST calls use.
 *
 * TLS: a self-signed certificate (SAN localhost and 127.0.0.1) made at start with the JDK's keytool.
 * Auth: HTTP Basic against the configured users. Every /iprint/ call needs it (401 otherwise); IPP to a
 * secure printer needs https and valid credentials, and credentials sent to any printer must be valid.
 *
 * Jobs: on an ordinary printer a job is stored and "printed": it reports 'processing' to the first
 * completeAfterPolls Get-Job-Attributes polls and 'completed' after that (0 = completed at once). On a
 * walk-up printer it is held (pending-held) for its user until released to one of the queue's assigned
 * printers (a new job there; the held job becomes canceled with a "Silent Cancelled by Operator"
 * message, which the app counts as printed), deleted, cancelled, or it expires after walkupHoldSeconds.
 */
package printserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Settings are parsed once by the private constructor, so the only way in is start(), which calls
 * open() and calls stop() if opening fails. open() makes the certificate, starts the loopback
 * HTTPS and HTTP servers and then binds the front socket, whose accept loop hands each connection
 * to relay() and copy() on the shared daemon pool. Both handlers, rest() and ipp(), read the body
 * and check credentials outside the lock. They then enter the synchronized restReply() or
 * ippReply(), which expire held jobs first and then read or change the printers and jobs maps and
 * nextJobId under the instance monitor, as the public test methods do. stop() can be called any
 * number of times and removes the temporary key folder, and the spool folder only when it was
 * created here.
 */
public final class PrintServerStandIn implements AutoCloseable {

    /** IPP job-state values. */
    public static final int PENDING_HELD = 4, PROCESSING = 5, CANCELED = 7, ABORTED = 8, COMPLETED = 9;
    /** IPP printer-state values. */
    public static final int IDLE = 3, BUSY = 4, STOPPED = 5;

    /** A configured printer (or walk-up queue). */
    public static final class Printer {
        final String name;
        String description = "", location = "", emailAddress = "";
        boolean secure, emailEnabled, walkupEnabled;
        final List<String> assigned = new ArrayList<>();
        volatile boolean accepting = true;
        volatile int state = IDLE;

        Printer(String name) { this.name = name; }
        public String name() { return name; }
        public boolean secure() { return secure; }
        public boolean walkupEnabled() { return walkupEnabled; }
        public List<String> assigned() { return List.copyOf(assigned); }
        public boolean accepting() { return accepting; }
        public int state() { return state; }
    }

    /** A job the server received (or created by releasing a walk-up job). */
    public static final class Job {
        final int id, releasedFrom;
        final String printer, user, name, documentFormat, uri;
        final Map<String, String> attributes;
        final long submittedTime;
        Path file;
        int size, polls;
        long expiresAt;
        volatile int state;
        volatile String stateMessage;

        Job(int id, String printer, String user, String name, String format, String uri,
            Map<String, String> attributes, int releasedFrom) {
            this.id = id; this.printer = printer; this.user = user; this.name = name; this.documentFormat = format;
            this.uri = uri; this.attributes = Map.copyOf(attributes); this.releasedFrom = releasedFrom;
            this.submittedTime = System.currentTimeMillis() / 1000;
        }
        void set(int state, String message) { this.state = state; this.stateMessage = message; }
        public int id() { return id; }
        public String printer() { return printer; }
        public String user() { return user; }
        public String name() { return name; }
        public String documentFormat() { return documentFormat; }
        public String uri() { return uri; }
        public int state() { return state; }
        public String stateMessage() { return stateMessage; }
        public boolean held() { return state == PENDING_HELD; }
        /** Epoch seconds. */
        public long submittedTime() { return submittedTime; }
        /** The id of the walk-up job this job was released from, 0 for a job submitted directly. */
        public int releasedFrom() { return releasedFrom; }
        /** The IPP attributes of the submission (operation and job groups), values joined by ','. */
        public Map<String, String> attributes() { return attributes; }
        public Path documentFile() { return file; }
        public byte[] document() throws IOException { return Files.readAllBytes(file); }
        @Override public String toString() { return "Job " + id + " on " + printer + " for " + user + " state " + state; }
    }

    private record Reply(int code, String type, byte[] body) { }

    private final String host;
    private final int wantedPort;
    private final boolean restrictedRelease;
    private final int completeAfterPolls;
    private final long holdSeconds;
    private final String proxyServerHostname;
    private final Map<String, String> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> options = new LinkedHashMap<>();
    private final Map<String, Printer> printers = new TreeMap<>();
    private final Map<Integer, Job> jobs = new LinkedHashMap<>();
    private final Path spool;
    private final boolean ownSpool;
    private int nextJobId = 1;

    private Path keyDir;
    private X509Certificate certificate;
    private ExecutorService pool;
    private HttpsServer tls;
    private HttpServer plain;
    private ServerSocket front;
    private volatile boolean stopped;

    // ------------------------------------------------------------------ start, stop, settings

    public static PrintServerStandIn start(Path settingsFile) throws IOException {
        return start(load(settingsFile));
    }

    public static PrintServerStandIn start(Properties settings) throws IOException {
        PrintServerStandIn server = new PrintServerStandIn(settings);
        try {
            server.open();
        } catch (IOException | RuntimeException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) settings.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
            else load(Path.of(arg)).forEach(settings::putIfAbsent);
        }
        PrintServerStandIn server = start(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Print server stand-in on " + server.server()
                + "  (REST https://" + server.server() + "/iprint/, IPP ipp://" + server.server()
                + "/ipp/<printer> over http or https)");
        System.out.println("users: " + server.users.keySet() + "  printers: " + server.printers.keySet());
        System.out.println("spool folder: " + server.spool.toAbsolutePath() + "  (Ctrl-C stops)");
        new CountDownLatch(1).await();
    }

    private static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, UTF_8)) { p.load(r); }
        return p;
    }

    private PrintServerStandIn(Properties p) throws IOException {
        host = p.getProperty("host", "127.0.0.1").trim();
        wantedPort = Integer.parseInt(p.getProperty("port", "0").trim());
        restrictedRelease = Boolean.parseBoolean(p.getProperty("restrictedRelease", "false").trim());
        completeAfterPolls = Integer.parseInt(p.getProperty("completeAfterPolls", "1").trim());
        holdSeconds = Long.parseLong(p.getProperty("walkupHoldSeconds", "30600").trim());
        proxyServerHostname = p.getProperty("proxyServerHostname");
        for (String key : new TreeSet<>(p.stringPropertyNames())) {
            String v = p.getProperty(key).trim();
            if (key.startsWith("user.")) {
                users.put(key.substring(5), v);
            } else if (key.startsWith("options.")) {
                String option = key.substring(8);
                if (!List.of("color", "duplex", "landscapeMode", "mediaType", "copies").contains(option))
                    throw new IllegalArgumentException("unknown setting " + key);
                options.put(option, v);
            } else if (key.startsWith("printer.") && key.lastIndexOf('.') > 8) {
                Printer pr = printers.computeIfAbsent(key.substring(8, key.lastIndexOf('.')), Printer::new);
                switch (key.substring(key.lastIndexOf('.') + 1)) {
                    case "description" -> pr.description = v;
                    case "location" -> pr.location = v;
                    case "emailAddress" -> pr.emailAddress = v;
                    case "secure" -> pr.secure = Boolean.parseBoolean(v);
                    case "emailEnabled" -> pr.emailEnabled = Boolean.parseBoolean(v);
                    case "walkupEnabled" -> pr.walkupEnabled = Boolean.parseBoolean(v);
                    case "assigned" -> Arrays.stream(v.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                            .forEach(pr.assigned::add);
                    case "accepting" -> pr.accepting = Boolean.parseBoolean(v);
                    case "state" -> pr.state = printerState(v);
                    default -> throw new IllegalArgumentException("unknown setting " + key);
                }
            }
        }
        String folder = p.getProperty("spool", "").trim();
        ownSpool = folder.isEmpty();
        spool = ownSpool ? Files.createTempDirectory("printserver-spool") : Files.createDirectories(Path.of(folder));
    }

    private static int printerState(String v) {
        return switch (v.toLowerCase()) {
            case "idle", "3" -> IDLE;
            case "processing", "4" -> BUSY;
            case "stopped", "5" -> STOPPED;
            default -> throw new IllegalArgumentException("printer state must be idle, processing or stopped: " + v);
        };
    }

    private void open() throws IOException {
        SSLContext ssl = makeTls();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "printserver");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tls = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
        plain = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        for (HttpServer s : List.of(tls, plain)) {
            s.createContext("/ipp/", this::ipp);
            s.setExecutor(pool);
        }
        tls.createContext("/iprint/", this::rest);
        tls.start();
        plain.start();
        front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress(InetAddress.getByName(host), wantedPort));
        pool.execute(this::acceptLoop);
    }

    /** A self-signed certificate for localhost, 127.0.0.1 (and host), made with the JDK's keytool. */
    private SSLContext makeTls() throws IOException {
        keyDir = Files.createTempDirectory("printserver-tls");
        Path store = keyDir.resolve("server.p12");
        String san = "dns:localhost,ip:127.0.0.1";
        if (!host.equals("localhost") && !host.equals("127.0.0.1"))
            san += (host.matches("[0-9.]+|.*:.*") ? ",ip:" : ",dns:") + host;
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "printserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "825",
                "-dname", "CN=localhost, O=Print server stand-in", "-ext", "SAN=" + san, "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "printserver", "-keypass", "printserver")
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), UTF_8);
        try {
            if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        } catch (InterruptedException e) {
            throw new InterruptedIOException("interrupted while making the certificate");
        }
        char[] password = "printserver".toCharArray();
        try (InputStream in = Files.newInputStream(store)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            certificate = (X509Certificate) keys.getCertificate("printserver");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load the generated key store", e);
        }
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        try { if (front != null) front.close(); } catch (IOException ignored) { }
        if (tls != null) tls.stop(0);
        if (plain != null) plain.stop(0);
        if (pool != null) pool.shutdownNow();
        deleteTree(keyDir);
        if (ownSpool) deleteTree(spool);
    }

    @Override public void close() { stop(); }

    private static void deleteTree(Path dir) {
        if (dir == null || !Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) { }
    }

    // ------------------------------------------------------------------ public API for tests

    public int port() { return front.getLocalPort(); }
    public String host() { return host; }
    /** "host:port": what a user types as the server, and every printer's ippServer. */
    public String server() { return host + ":" + port(); }
    /** The self-signed server certificate (to trust it, or to compare with the one the app saw). */
    public X509Certificate certificate() { return certificate; }
    public Path spoolFolder() { return spool; }

    public synchronized Printer printer(String name) { return printers.get(name); }

    public synchronized void setAccepting(String printer, boolean accepting) { need(printer).accepting = accepting; }

    /** IDLE, BUSY or STOPPED. A release to a stopped printer fails with 5703. */
    public synchronized void setPrinterState(String printer, int state) { need(printer).state = state; }

    public synchronized List<Job> jobs() {
        expireHeldJobs();
        return new ArrayList<>(jobs.values());
    }

    public synchronized Job job(int id) {
        expireHeldJobs();
        return jobs.get(id);
    }

    /** The walk-up jobs held for a user, as GET users/{user}/jobs lists them. */
    public synchronized List<Job> heldJobs(String user) {
        expireHeldJobs();
        return jobs.values().stream().filter(j -> j.held() && j.user.equalsIgnoreCase(user)).collect(Collectors.toList());
    }

    /** Submits a document as the user's Print-Job would (on a walk-up printer the job is held for the user). */
    public synchronized Job submit(String printer, String user, String documentName, String documentFormat,
                                   byte[] document) throws IOException {
        Printer pr = need(printer);
        if (!pr.accepting) throw new IllegalStateException(printer + " is not accepting jobs");
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("document-format", documentFormat);
        attributes.put("requesting-user-name", user);
        attributes.put("job-name", documentName);
        attributes.put("document-name", documentName);
        return createJob(pr, user, documentName, documentFormat, document, attributes, 0);
    }

    private Printer need(String printer) {
        Printer pr = printers.get(printer);
        if (pr == null) throw new IllegalArgumentException("no printer " + printer);
        return pr;
    }

    // ------------------------------------------------------------------ jobs

    private Job createJob(Printer pr, String user, String name, String format, byte[] document,
                          Map<String, String> attributes, int releasedFrom) throws IOException {
        int id = nextJobId++;
        String uri = "ipp://" + server() + "/ipp/" + URLEncoder.encode(pr.name, UTF_8).replace("+", "%20") + "-" + id;
        Job job = new Job(id, pr.name, user, name, format, uri, attributes, releasedFrom);
        String fileName = (name == null || name.isBlank() ? "document" : name).replaceAll("[^A-Za-z0-9._-]", "_");
        job.file = Files.write(spool.resolve(id + "-" + fileName), document);
        job.size = document.length;
        if (pr.walkupEnabled && releasedFrom == 0) {
            job.expiresAt = System.currentTimeMillis() + holdSeconds * 1000;
            job.set(PENDING_HELD, "Held for release by " + user);
        } else if (completeAfterPolls <= 0) {
            job.set(COMPLETED, "Printed");
        } else {
            job.set(PROCESSING, "Printing");
        }
        jobs.put(id, job);
        return job;
    }

    private void expireHeldJobs() {
        long now = System.currentTimeMillis();
        for (Job j : jobs.values())
            if (j.held() && j.expiresAt <= now) j.set(ABORTED, "Job expired before release");
    }

    private static String stateReason(int state) {
        return switch (state) {
            case PENDING_HELD -> "job-hold-until-specified";
            case PROCESSING -> "job-printing";
            case CANCELED -> "job-canceled-by-user";
            case ABORTED -> "aborted-by-system";
            case COMPLETED -> "job-completed-successfully";
            default -> "none";
        };
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                pool.execute(() -> relay(client));
            } catch (IOException e) {
                if (front.isClosed()) return;
            }
        }
    }

    /** Peeks the first byte (0x16 = TLS handshake) and relays the connection to the matching server. */
    private void relay(Socket client) {
        try (client; Socket back = new Socket()) {
            InputStream in = client.getInputStream();
            int first = in.read();
            if (first < 0) return;
            back.connect((first == 0x16 ? tls : plain).getAddress());
            back.getOutputStream().write(first);
            pool.execute(() -> copy(in, back));
            copy(back.getInputStream(), client);
        } catch (IOException ignored) { }
    }

    private static void copy(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) { }
    }

    /** Basic credentials of a configured user, as that user's configured name; null if none or wrong. */
    private String authenticatedUser(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        if (colon < 0) return null;
        String user = credentials.substring(0, colon);
        synchronized (this) {
            String password = users.get(user);
            if (password == null || !password.equals(credentials.substring(colon + 1))) return null;
            return users.keySet().stream().filter(user::equalsIgnoreCase).findFirst().orElse(user);
        }
    }

    private static List<String> segments(HttpExchange ex, String prefix) {
        List<String> out = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().substring(prefix.length()).split("/"))
            if (!s.isEmpty()) out.add(URLDecoder.decode(s.replace("+", "%2B"), UTF_8));
        return out;
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        try {
            if (reply.code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"print server\"");
            if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
        } finally {
            ex.close();
        }
    }

    private static final Reply UNAUTHORIZED = new Reply(401, null, new byte[0]);
    private static final Reply NOT_FOUND = new Reply(404, null, new byte[0]);

    // ------------------------------------------------------------------ REST under /iprint/

    private void rest(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String user = authenticatedUser(ex);
            reply = user == null ? UNAUTHORIZED
                    : restReply(ex.getRequestMethod(), segments(ex, "/iprint/"), user, new String(body, UTF_8));
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
        send(ex, reply);
    }

    private synchronized Reply restReply(String method, List<String> path, String user, String body) {
        expireHeldJobs();
        boolean get = method.equals("GET");
        if (get && path.equals(List.of("printers"))) {
            Map<String, Object> config = obj("proxyServerHostname", proxyServerHostname);
            if (!options.isEmpty()) {
                Map<String, Object> o = new LinkedHashMap<>();
                options.forEach((k, v) -> o.put(k, k.equals("mediaType") ? v
                        : k.equals("copies") ? (Object) Integer.valueOf(v) : (Object) Boolean.valueOf(v)));
                config.put("globalPrintingOptions", o);
            }
            config.put("printers", printers.values().stream().map(p -> obj("printerName", p.name, "ippServer", server(),
                    "ippPrinter", p.name, "description", p.description, "location", p.location,
                    "emailAddress", p.emailAddress, "secure", p.secure, "emailEnabled", p.emailEnabled,
                    "walkupEnabled", p.walkupEnabled)).collect(Collectors.toList()));
            return json(200, config);
        }
        if (get && path.size() == 3 && path.get(0).equals("api") && path.get(1).equals("printers")) {
            Printer p = printers.get(path.get(2));
            if (p == null) return NOT_FOUND;
            return json(200, obj("name", p.name, "description", p.description, "secure", p.secure,
                    "walkupEnabled", p.walkupEnabled, "assignedPrintersList", p.assigned,
                    "assignedPrintersObjectList", p.assigned.stream().map(a -> {
                        Printer ap = printers.get(a);
                        return obj("name", a, "location", ap == null ? "" : ap.location, "secure", ap != null && ap.secure);
                    }).collect(Collectors.toList())));
        }
        if (get && path.equals(List.of("config", "walkup")))
            return restrictedRelease ? json(200, obj("restrictedRelease", true)) : NOT_FOUND;
        if (path.size() < 3 || !path.get(0).equals("users") || !path.get(2).equals("jobs") || path.size() > 4)
            return NOT_FOUND;
        if (!path.get(1).equalsIgnoreCase(user)) return status(500, 2001);
        if (path.size() == 3) {
            if (!get) return new Reply(405, null, new byte[0]);
            long now = System.currentTimeMillis();
            return json(200, jobs.values().stream().filter(j -> j.held() && j.user.equalsIgnoreCase(user))
                    .map(j -> obj("name", j.name, "jobId", j.id, "uri", j.uri,
                            "submittedTime", String.valueOf(j.submittedTime),
                            "expiryTime", String.valueOf(Math.max(0, (j.expiresAt - now + 999) / 1000)),
                            "size", j.size, "state", "pending-held", "stateReasons", stateReason(j.state)))
                    .collect(Collectors.toList()));
        }
        Job job = path.get(3).matches("\\d{1,9}") ? jobs.get(Integer.valueOf(path.get(3))) : null;
        boolean found = job != null && job.held() && job.user.equalsIgnoreCase(user);
        switch (method) {
            case "DELETE": {
                if (!found) return status(500, 5702);
                job.set(CANCELED, "Job Deleted by Owner");
                return json(200, obj());
            }
            case "PUT": {
                if (restrictedRelease) return status(500, 2001);
                if (!(Json.parse(body) instanceof Map<?, ?> action) || !"PRINT".equals(action.get("jobAction")))
                    return new Reply(400, null, new byte[0]);
                if (!found) return status(500, 5702);
                Object dest = action.get("destPrinter");
                if (!printers.get(job.printer).assigned.contains(dest)) return status(500, 2001);
                Printer target = printers.get(dest);
                if (target == null || !target.accepting || target.state == STOPPED) return status(500, 5703);
                try {
                    createJob(target, job.user, job.name, job.documentFormat, job.document(), job.attributes, job.id);
                } catch (IOException e) {
                    return new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
                }
                job.set(CANCELED, "Job released to " + target.name + ", Silent Cancelled by Operator");
                return status(200, 5700);
            }
            default:
                return new Reply(405, null, new byte[0]);
        }
    }

    /** OperationStatus {serverCode}. */
    private static Reply status(int httpCode, int serverCode) { return json(httpCode, obj("serverCode", serverCode)); }

    private static Reply json(int code, Object value) {
        return new Reply(code, "application/json; charset=utf-8", toJson(value).getBytes(UTF_8));
    }

    /** An ordered JSON object from name/value pairs; null values are left out. */
    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) if (pairs[i + 1] != null) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static String toJson(Object v) {
        if (v instanceof Map<?, ?> m)
            return m.entrySet().stream().map(e -> toJson(String.valueOf(e.getKey())) + ":" + toJson(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        if (v instanceof Collection<?> c) return c.stream().map(PrintServerStandIn::toJson).collect(Collectors.joining(",", "[", "]"));
        if (v instanceof Number || v instanceof Boolean || v == null) return String.valueOf(v);
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    /** Just enough JSON reading for the request bodies the app sends (objects, arrays, strings, numbers). */
    private static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            try {
                return new Json(s).value();
            } catch (RuntimeException e) {
                return null;
            }
        }

        private char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i < s.length() ? s.charAt(i) : 0;
        }

        private void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }

        private Object value() {
            char c = peek();
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (peek() == '}') { i++; return m; }
                do { String k = string(); expect(':'); m.put(k, value()); } while (peek() == ',' && ++i > 0);
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (peek() == ']') { i++; return l; }
                do { l.add(value()); } while (peek() == ',' && ++i > 0);
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : List.of("true", "false", "null"))
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.valueOf(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> sb.append(e);
                }
            }
            return sb.toString();
        }
    }

    // ------------------------------------------------------------------ IPP under /ipp/<printer>

    private void ipp(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!ex.getRequestMethod().equals("POST")) {
                reply = new Reply(405, null, new byte[0]);
            } else {
                List<String> path = segments(ex, "/ipp/");
                reply = ippReply(path.size() == 1 ? path.get(0) : "", ex instanceof HttpsExchange,
                        ex.getRequestHeaders().containsKey("Authorization"), authenticatedUser(ex), body);
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
        send(ex, reply);
    }

    private synchronized Reply ippReply(String printerName, boolean https, boolean credentialsSent, String user, byte[] body) {
        expireHeldJobs();
        Printer pr = printers.get(printerName);
        if (pr != null && (pr.secure || credentialsSent) && (user == null || (pr.secure && !https))) return UNAUTHORIZED;
        IppRequest rq;
        try {
            rq = IppRequest.parse(body);
        } catch (RuntimeException e) {
            return ippReply(new IppOut(0x0400, 0));    // client-error-bad-request
        }
        if (pr == null) return ippReply(new IppOut(0x0406, rq.id));    // client-error-not-found
        String owner = user != null ? user : rq.first("requesting-user-name", "anonymous");
        switch (rq.op) {
            case 0x000B: {    // Get-Printer-Attributes
                // Only the seven printer attributes below are ever answered, and names outside
                // that set are skipped without a warning. A real IPP printer reports many more,
                // such as the operations and document formats it supports.
                IppOut out = new IppOut(0, rq.id).group(0x04);
                if (rq.wants("printer-uri-supported")) out.text(0x45, "printer-uri-supported", "ipp://" + server() + "/ipp/" + pr.name);
                if (rq.wants("printer-name")) out.text(0x42, "printer-name", pr.name);
                if (rq.wants("printer-info")) out.text(0x41, "printer-info", pr.description);
                if (rq.wants("printer-location")) out.text(0x41, "printer-location", pr.location);
                if (rq.wants("printer-state")) out.integer(0x23, "printer-state", pr.state);
                if (rq.wants("printer-state-reasons")) out.text(0x44, "printer-state-reasons", pr.state == STOPPED ? "paused" : "none");
                if (rq.wants("printer-is-accepting-jobs")) out.bool("printer-is-accepting-jobs", pr.accepting);
                return ippReply(out);
            }
            case 0x0002: {    // Print-Job
                if (!pr.accepting) return ippReply(new IppOut(0x0506, rq.id));    // server-error-not-accepting-jobs
                Job job;
                try {
                    job = createJob(pr, owner, rq.first("job-name", rq.first("document-name", null)),
                            rq.first("document-format", "application/octet-stream"),
                            Arrays.copyOfRange(body, rq.documentStart, body.length), rq.attributesText(), 0);
                } catch (IOException e) {
                    return ippReply(new IppOut(0x0500, rq.id));    // server-error-internal-error
                }
                return ippReply(jobAttributes(new IppOut(0, rq.id), job, null));
            }
            case 0x0009:      // Get-Job-Attributes
            case 0x0008: {    // Cancel-Job
                Job job;
                try {
                    job = jobs.get(Integer.valueOf(rq.first("job-id", "")));
                } catch (NumberFormatException e) {
                    return ippReply(new IppOut(0x0400, rq.id));
                }
                if (job == null || !job.printer.equals(pr.name)) return ippReply(new IppOut(0x0406, rq.id));
                if (rq.op == 0x0009) {
                    IppOut out = jobAttributes(new IppOut(0, rq.id), job, rq);
                    if (job.state == PROCESSING && ++job.polls >= completeAfterPolls) job.set(COMPLETED, "Printed");
                    return ippReply(out);
                }
                if (!job.user.equalsIgnoreCase(owner)) return ippReply(new IppOut(0x0403, rq.id));    // client-error-not-authorized
                if (job.state >= CANCELED) return ippReply(new IppOut(0x040C, rq.id));    // client-error-not-possible
                job.set(CANCELED, "Job Cancelled, Cancelled by Operator");
                return ippReply(new IppOut(0, rq.id));
            }
            // Only Print-Job, Get-Job-Attributes, Cancel-Job and Get-Printer-Attributes are
            // handled here. Every other operation, such as Validate-Job or Get-Jobs, gets
            // server-error-operation-not-supported, where a full IPP printer would carry out the
            // operations the standard requires.
            default:
                return ippReply(new IppOut(0x0501, rq.id));    // server-error-operation-not-supported
        }
    }

    /** The job group; all attributes for Print-Job (rq null), the requested ones for Get-Job-Attributes. */
    private static IppOut jobAttributes(IppOut out, Job job, IppRequest rq) {
        out.group(0x02);
        if (rq == null || rq.wants("job-uri")) out.text(0x45, "job-uri", job.uri);
        if (rq == null || rq.wants("job-id")) out.integer(0x21, "job-id", job.id);
        if (rq == null || rq.wants("job-state")) out.integer(0x23, "job-state", job.state);
        if (rq == null || rq.wants("job-state-reasons")) out.text(0x44, "job-state-reasons", stateReason(job.state));
        if (rq == null || rq.wants("job-state-message")) out.text(0x41, "job-state-message", job.stateMessage);
        if (rq != null && rq.wants("job-name") && job.name != null) out.text(0x42, "job-name", job.name);
        if (rq != null && rq.wants("job-k-octets")) out.integer(0x21, "job-k-octets", (job.size + 1023) / 1024);
        return out;
    }

    private static Reply ippReply(IppOut out) { return new Reply(200, "application/ipp", out.end()); }

    /** An IPP request (RFC 8010): header, attributes by name (all groups) as text, and where the document starts. */
    private static final class IppRequest {
        int op, id, documentStart;
        final Map<String, List<String>> attributes = new LinkedHashMap<>();

        static IppRequest parse(byte[] body) {
            IppRequest rq = new IppRequest();
            ByteBuffer in = ByteBuffer.wrap(body);
            // Unlike an IPP printer, which can refuse an unsupported version with
            // server-error-version-not-supported, this stub accepts any version number. Every
            // reply it sends says 1.1.
            in.getShort();    // version: the app sends 1.0 or 1.1, both read the same way
            rq.op = in.getShort() & 0xFFFF;
            rq.id = in.getInt();
            List<String> values = null;
            for (int tag = in.get() & 0xFF; tag != 0x03; tag = in.get() & 0xFF) {
                if (tag < 0x10) { values = null; continue; }    // a new attribute group
                String name = new String(bytes(in, in.getShort() & 0xFFFF), UTF_8);
                ByteBuffer v = ByteBuffer.wrap(bytes(in, in.getShort() & 0xFFFF));
                if (!name.isEmpty()) rq.attributes.put(name, values = new ArrayList<>());
                if (values == null) throw new IllegalArgumentException("additional value without an attribute");
                if (tag <= 0x1F) continue;    // out-of-band (no-value, unknown ...): no value
                // Only integer, enum, boolean and rangeOfInteger values are decoded here. Every
                // other syntax, including dateTime and resolution, is kept as raw bytes read as
                // UTF-8, so those values don't match what a real IPP server would decode.
                values.add(switch (tag) {
                    case 0x21, 0x23 -> String.valueOf(v.getInt());
                    case 0x22 -> String.valueOf(v.get() != 0);
                    case 0x33 -> v.getInt() + "-" + v.getInt();
                    default -> new String(v.array(), UTF_8);
                });
            }
            rq.documentStart = in.position();
            return rq;
        }

        private static byte[] bytes(ByteBuffer in, int n) {
            byte[] b = new byte[n];
            in.get(b);
            return b;
        }

        String first(String name, String fallback) {
            List<String> v = attributes.get(name);
            return v == null || v.isEmpty() ? fallback : v.get(0);
        }

        boolean wants(String name) {
            List<String> asked = attributes.get("requested-attributes");
            return asked == null || asked.contains("all") || asked.contains(name);
        }

        Map<String, String> attributesText() {
            Map<String, String> m = new LinkedHashMap<>();
            attributes.forEach((k, v) -> m.put(k, String.join(",", v)));
            m.remove("attributes-charset");
            m.remove("attributes-natural-language");
            return m;
        }
    }

    /** An IPP 1.1 response with the operation group already written. */
    private static final class IppOut {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        IppOut(int status, int requestId) {
            u16(0x0101);
            u16(status);
            u32(requestId);
            group(0x01);
            text(0x47, "attributes-charset", "utf-8");
            text(0x48, "attributes-natural-language", "en-us");
        }

        IppOut group(int tag) { b.write(tag); return this; }

        IppOut text(int tag, String name, String value) {
            byte[] v = value.getBytes(UTF_8);
            head(tag, name, v.length);
            b.writeBytes(v);
            return this;
        }

        IppOut integer(int tag, String name, int value) { head(tag, name, 4); u32(value); return this; }

        IppOut bool(String name, boolean value) { head(0x22, name, 1); b.write(value ? 1 : 0); return this; }

        byte[] end() { b.write(0x03); return b.toByteArray(); }

        private void head(int tag, String name, int valueLength) {
            byte[] n = name.getBytes(UTF_8);
            b.write(tag);
            u16(n.length);
            b.writeBytes(n);
            u16(valueLength);
        }

        private void u16(int v) { b.write(v >> 8); b.write(v); }

        private void u32(int v) { u16(v >>> 16); u16(v & 0xFFFF); }
    }
}
