/*
 * Shares one server across all tests through the static port: port() starts it on first use, and
 * every other entry point relies on it. createDatabase calls port() directly, and the other
 * methods reach the server through the URL it returns. Databases are created and loaded as root
 * over multi-statement URLs, while tests and programs work as the mdm user. writeProperties and
 * runMain go together: the first puts mdm.properties into a folder, and the second starts the
 * program with that folder as its working directory.
 */
package de.selbenor.testsupport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts one MariaDB server for the test JVM (temporary data folder, loopback port,
 * lower_case_table_names=1), creates a database with the project's schema for each test, and
 * runs the programs' main classes in their own JVM, since they end with System.exit.
 */
public final class MariaDb {

    /**
     * This user is created at server start with every privilege on every database. connect,
     * execute and writeProperties log in with it, while setup runs as root with an empty password.
     */
    public static final String USER = "mdm";
    public static final String PASSWORD = "mdmpass";

    /**
     * Stays 0 until a start has fully succeeded, so after a failed start a later call begins again
     * in a new folder.
     */
    private static int port;
    /**
     * Numbers the databases mdm1, mdm2 and so on, and is read and changed only under the class
     * lock.
     */
    private static int databaseCount;

    private MariaDb() {
    }

    /**
     * Synchronized so that tests running in parallel in one JVM start a single server; the other
     * callers wait and then get the same port.
     */
    public static synchronized int port() throws Exception {
        if (port == 0) {
            File dir = Files.createTempDirectory("mariadb").toFile();
            File data = new File(dir, "data");
            // The normal root method lets root log in over TCP with the empty password that the
            // rootUrl connections use.
            run(List.of("mariadb-install-db", "--no-defaults", "--datadir=" + data, "--user=root",
                    "--lower-case-table-names=1", "--auth-root-authentication-method=normal", "--skip-test-db"), dir);
            int freePort = freePort();
            final Process server = new ProcessBuilder("mariadbd", "--no-defaults", "--datadir=" + data, "--user=root",
                    "--lower-case-table-names=1", "--bind-address=127.0.0.1", "--port=" + freePort,
                    "--socket=" + new File(dir, "sock"), "--skip-log-bin")
                    .redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroyForcibly));
            // Polls up to 120 times with 250 ms pauses, about 30 seconds, until root can connect
            // and set up the user.
            for (int i = 0; i < 120; i++) {
                try (Connection c = DriverManager.getConnection(rootUrl(freePort, ""), "root", "")) {
                    try (Statement s = c.createStatement()) {
                        s.execute("CREATE USER '" + USER + "'@'%' IDENTIFIED BY '" + PASSWORD + "'");
                        s.execute("GRANT ALL ON *.* TO '" + USER + "'@'%' WITH GRANT OPTION");
                    }
                    // Set only after the user exists, so a nonzero port means the mdm user is
                    // ready.
                    port = freePort;
                    break;
                } catch (Exception e) {
                    Thread.sleep(250);
                }
            }
            if (port == 0) {
                throw new IllegalStateException("MariaDB did not start, see " + dir);
            }
        }
        return port;
    }

    /** Creates a fresh database loaded with the schema and the given SQL files, and returns its JDBC URL. */
    public static String createDatabase(String... extraSqlFiles) throws Exception {
        int p = port();
        String name;
        synchronized (MariaDb.class) {
            // The increment runs under the class lock because port() has already released it,
            // which keeps names unique within the JVM.
            name = "mdm" + (++databaseCount);
        }
        try (Connection c = DriverManager.getConnection(rootUrl(p, ""), "root", "");
             Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE " + name);
        }
        // Only connections through this URL run with sql_mode MSSQL; the root connections that
        // load the schema keep the server default.
        String url = "jdbc:mysql://127.0.0.1:" + p + "/" + name + "?sessionVariables=sql_mode='MSSQL'";
        // rootUrl allows several statements per execute, so a whole SQL file loads in one call.
        // Extra files are file-system paths, run after the schema.
        try (Connection c = DriverManager.getConnection(rootUrl(p, name), "root", "")) {
            loadSql(c, "/mdm-schema.sql");
            for (String file : extraSqlFiles) {
                try (Statement s = c.createStatement()) {
                    s.execute(Files.readString(new File(file).toPath()));
                }
            }
        }
        return url;
    }

    public static Connection connect(String url) throws Exception {
        return DriverManager.getConnection(url, USER, PASSWORD);
    }

    /**
     * Statements run in order on one connection without multi-query support, so each string must
     * hold a single statement. The first failure stops the rest, and the earlier ones stay applied
     * under the default auto-commit.
     */
    public static void execute(String url, String... statements) throws Exception {
        try (Connection c = connect(url); Statement s = c.createStatement()) {
            for (String sql : statements) {
                s.execute(sql);
            }
        }
    }

    /** Writes mdm.properties into dir for the given database and password. */
    public static void writeProperties(File dir, String url, String password, String... extraLines) throws IOException {
        // Replaces any mdm.properties already in dir; extra lines are appended as given, after the
        // four standard keys.
        try (FileWriter w = new FileWriter(new File(dir, "mdm.properties"))) {
            w.write("url=" + url + "\ndriver=auto\nMDM_DB_USER=" + USER + "\nMDM_DB_PASS=" + password + "\n");
            for (String line : extraLines) {
                w.write(line + "\n");
            }
        }
    }

    /** Runs mainClass in a new JVM in workDir and returns its exit code; output goes to workDir/out.log. */
    public static int runMain(Class<?> mainClass, File workDir, Map<String, String> env, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // Uses the same Java and class path as the test JVM, so the main class and the JDBC driver
        // are found.
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass.getName());
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true)
                .redirectOutput(new File(workDir, "out.log"));
        // Entries are added on top of the inherited environment; an empty value sets the variable
        // to empty rather than removing it.
        pb.environment().putAll(env);
        Process p = pb.start();
        // A program still running after 120 seconds is killed and reported as an error, not as an
        // exit code.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException(mainClass + " did not end");
        }
        return p.exitValue();
    }

    /**
     * An empty db gives a URL ending in /?, which connects without a default database.
     */
    private static String rootUrl(int p, String db) {
        return "jdbc:mysql://127.0.0.1:" + p + "/" + db + "?allowMultiQueries=true";
    }

    private static void loadSql(Connection c, String resource) throws Exception {
        // The resource is looked up from the class path root. A missing one yields a null stream,
        // and readAllBytes then fails.
        try (InputStream in = MariaDb.class.getResourceAsStream(resource); Statement s = c.createStatement()) {
            s.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, and the socket closes on return so mariadbd can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void run(List<String> cmd, File dir) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "install.log")).start();
        // Waits without a time limit; on a nonzero exit the message names the folder holding
        // install.log.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("command failed: " + cmd + ", see " + dir);
        }
    }
}
