/*
 * The tests share one in-memory server, started once before any test on a free loopback port, and
 * each program reaches it through the host and port passed on its command line. run starts a
 * program with the test's own JVM and classpath and returns its exit status, stdout and stderr as
 * strings. assertResult compares only the status and stdout, and shows stderr when the check
 * fails. setState edits entries on the shared server, so any test that calls it must put the old
 * values back.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * Runs each program as its own java process, as the installer does, against UnboundID's
 * in-memory directory server loaded from stubs/config-store.ldif, and checks its stdout and exit
 * status.
 */
public class ProgramsTest {

    /**
     * The programs bind with these credentials, while a wrong password must make them exit with
     * status 1.
     */
    private static final String BIND_DN = "cn=Directory Manager";
    private static final String BIND_PW = "secret";
    /**
     * Appended to "cn=" plus a source name, for example ds1, to build the DN of that source's
     * status entry.
     */
    private static final String STATUS =
            ",ou=Status,cn=Config1,ou=GlobalConfig,ou=1.1,ou=IdentitySynchronization,o=example";

    /**
     * Static, so a change made by setState stays visible to later tests until it is put back.
     */
    private static InMemoryDirectoryServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Entries are imported and accepted only under these two base DNs.
        InMemoryDirectoryServerConfig config =
                new InMemoryDirectoryServerConfig("o=example", "o=second");
        config.addAdditionalBindCredentials(BIND_DN, BIND_PW);
        // No schema is checked, as with the server tool in the README
        config.setSchema(null);
        // Port 0 lets the system choose a free port, which getListenPort reports once the server
        // is listening.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), 0, null));
        // A changelog context stands before o=second in the root DSE
        config.setCustomRootDSEAttributes(Arrays.asList(
                new Attribute("namingContexts", "o=example", "cn=changelog", "o=second")));
        server = new InMemoryDirectoryServer(config);
        // The true argument clears any existing entries before the LDIF is loaded.
        server.importFromLDIF(true, "stubs/config-store.ldif");
        server.startListening();
    }

    @AfterAll
    static void stopServer() {
        server.shutDown(true);
    }

    // Runs the program in a new JVM; returns its exit status, stdout and stderr
    private static String[] run(String program, String... args) throws Exception {
        // The same java binary and classpath as the test run, so the programs and the LDAP SDK can
        // be found.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), program));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).start();
        // Stdout is read to its end before stderr, and waitFor then supplies the exit status.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { String.valueOf(process.waitFor()), out, err };
    }

    // Runs a program that reads the configuration, with the given password and last argument
    private static String[] runConfig(String program, String password, String last)
            throws Exception {
        // Argument order is host, port, bind DN, password, base DN, and then the program-specific
        // value.
        return run(program, "localhost", String.valueOf(server.getListenPort()), BIND_DN,
                password, "o=example", last);
    }

    private static void assertResult(String status, String out, String[] result) {
        // Index 2, stderr, is left out of the comparison and serves as the failure message.
        assertArrayEquals(new String[] { status, out }, Arrays.copyOf(result, 2), result[2]);
    }

    private static void setState(String source, String state) throws Exception {
        // REPLACE leaves pswState with exactly the one given value.
        server.modify("cn=" + source + STATUS,
                new Modification(ModificationType.REPLACE, "pswState", state));
    }

    @Test
    void canInstallSubcomponentsAnswersYesForAnInstalledSubcomponent() throws Exception {
        assertResult("0", "yes",
                runConfig("CanInstallSubcomponents", BIND_PW, "hosta.example.com"));
    }

    @Test
    void canInstallSubcomponentsAnswersNoOrFails() throws Exception {
        assertResult("0", "no", runConfig("CanInstallSubcomponents", BIND_PW, "hostb.example.com"));
        // Filter characters are matched as they are, so "host*" names no host
        String[] result = runConfig("CanInstallSubcomponents", BIND_PW, "host*");
        assertResult("0", "no", result);
        assertTrue(result[2].contains("No host entry found for [host*]"), result[2]);
        // A failed bind gives exit status 1 but still prints "0" on stdout.
        assertResult("1", "0", runConfig("CanInstallSubcomponents", "wrong", "hosta.example.com"));
    }

    @Test
    void directorySourceIndexCountsInNameOrder() throws Exception {
        // West gives 3 in name order, while South matches no source and exits 1 with empty output.
        assertResult("0", "3", runConfig("DirectorySourceIndex", BIND_PW, "West"));
        assertResult("1", "", runConfig("DirectorySourceIndex", BIND_PW, "South"));
    }

    @Test
    void uninstalledDirectorySourceIndexCountsUninstalledConnectorsAlone() throws Exception {
        // Only the uninstalled connectors are counted, so West comes second among them.
        assertResult("0", "2", runConfig("UninstalledDirectorySourceIndex", BIND_PW, "West"));
    }

    @Test
    void uninstalledDirectorySourceIndexFailsWithNoConnectorUninstalled() throws Exception {
        // With both set to RUNNING, no connector is left uninstalled for the count.
        setState("ds1", "RUNNING");
        setState("ds3", "RUNNING");
        try {
            assertResult("1", "", runConfig("UninstalledDirectorySourceIndex", BIND_PW, "West"));
        } finally {
            setState("ds1", "UNINSTALLED");
            setState("ds3", "UNINSTALLED");
        }
    }

    @Test
    void namingContextIndexSkipsChangelog() throws Exception {
        String port = String.valueOf(server.getListenPort());
        // Case and spacing are ignored. o=second is listed third, but its index is 2 because
        // cn=changelog is skipped.
        assertResult("0", "2", run("NamingContextIndex", "localhost", port, "O = Second"));
        assertResult("1", "", run("NamingContextIndex", "localhost", port, "o=missing"));
    }
}
