/*
 * Decides whether any subcomponent registered for a given host in the active Identity
 * Synchronization configuration is in a state other than UNINSTALLED, and prints "yes" or "no"
 * with no newline. main binds to the configuration directory and resolves the active
 * configuration's DN. It then finds host entries whose pswHostName matches and, for each one,
 * follows host to directory source to adapter to adapter status to read pswState.
 * escapeFilterValue is used only to embed the host name literally in that search filter.
 */
import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPSearchResults;

/**
 * Checks the state of the subcomponents present on the given host in the active Identity
 * Synchronization configuration.
 * 
 * Prints "yes" if any of the subcomponents is not in the UNINSTALLED state, else prints "no".
 * On error prints 0 and exits with status 1.
 */
public class CanInstallSubcomponents {

    /**
     * Inserted as an ou component between the GlobalConfig entry and the IdentitySynchronization
     * entry when the configuration base DN is built.
     */
    public static final String VERSION = "1.1";

    /**
     * In LDAP the attribute name "1.1" asks the server to return no attributes, so a search using
     * this list gets back only the entry DNs.
     */
    public static final String[] NO_ATTRS = new String[] { "1.1" };

    public static void main(String[] args) {
        try {
            // Get the info from the command line arguments
            String configHost = args[0];
            String configPort = args[1];
            String configBindDN = args[2];
            String configBindPW = args[3];
            String configSuffix = args[4];
            String host = args[5];
            // Connect to the config store
            LDAPConnection conn = new LDAPConnection();
            // Binds with LDAP protocol version 3; a non-numeric port makes parseInt throw, which
            // the catch block reports with status 1.
            conn.connect(3, configHost, Integer.parseInt(configPort), configBindDN, configBindPW);
            // Get the name of the active config
            LDAPSearchResults configs = conn.search(configSuffix, LDAPConnection.SCOPE_SUB,
                    "(ou=IdentitySynchronization)", NO_ATTRS, true);
            // Only the first entry named ou=IdentitySynchronization is used, and any further
            // matches under the suffix are ignored.
            String base = "ou=GlobalConfig,ou=" + VERSION + "," + configs.next().getDN();
            LDAPEntry configEntry = conn.read(base);
            String[] keyValues = configEntry.getAttribute("iplanetKeyValue").getStringValueArray();
            for (int i = 0; i < keyValues.length; i++) {
                if (keyValues[i].startsWith("activeConfig")) {
                    // Skips "activeConfig" plus one separator character, so the value
                    // "activeConfig:main" turns base into "cn=main,ou=GlobalConfig,...". If no
                    // value matches, base stays at the GlobalConfig entry.
                    base = "cn=" + keyValues[i].substring("activeConfig".length() + 1) + ","
                            + base;
                    break;
                }
            }

            // Find hostref of specified host
            LDAPSearchResults hosts = conn.search(base, LDAPConnection.SCOPE_SUB,
                    "(&(objectclass=pswsynchronizationhost)(pswHostName=" + escapeFilterValue(host) + "))",
                    new String[] { "pswSubcomponentID" }, false);
            if (hosts.hasMoreElements()) {
                while (hosts.hasMoreElements()) {
                    LDAPEntry hostEntry = hosts.next();
                    LDAPAttribute attribute = hostEntry.getAttribute("pswSubcomponentID");
                    // Host entries without a subcomponent ID are passed over, so they never count
                    // toward "yes".
                    if (attribute != null && attribute.size() > 0) {
                        // Find the state of corresponding adapter status of this subcomponent
                        LDAPSearchResults sources = conn.search("ou=DirectorySources," + base,
                                LDAPConnection.SCOPE_SUB,
                                "(pswHostRef=" + hostEntry.getDN() + ")", null, false);
                        // Only the first directory source that references this host is checked,
                        // and below it only the first adapter that references that source.
                        LDAPEntry sourceEntry = sources.next();
                        LDAPSearchResults adapters = conn.search("ou=Adapters," + base,
                                LDAPConnection.SCOPE_SUB,
                                "(pswDirectorySourceRef=" + sourceEntry.getDN() + ")", null, false);
                        LDAPEntry adapterEntry = adapters.next();
                        LDAPEntry statusEntry = conn.read(adapterEntry.getAttribute(
                                "pswAdapterStatusRef").getStringValueArray()[0]);
                        // The first status outside UNINSTALLED ends the program at once with "yes"
                        // and status 0, and the remaining hosts are not examined.
                        if (!statusEntry.getAttribute("pswState").getStringValueArray()[0].equals(
                                "UNINSTALLED")) {
                            System.out.print("yes");
                            System.exit(0);
                        }
                    }
                }
            } else {
                // A missing host is reported only on standard error; control still falls through
                // to print "no" with status 0.
                System.err.print("No host entry found for [" + host + "]");
            }
            System.out.print("no");
            System.exit(0);
        } catch (Exception e) {
            System.err.print(e);
            e.printStackTrace();
            // Standard output gets "0" instead of "yes" or "no", so a caller reading it can tell
            // an error apart from either answer.
            System.out.print(0);
            System.exit(1);
        }
    }

    // Escapes the characters that are special in an LDAP search filter value
    private static String escapeFilterValue(String value) {
        // Replaces backslash, asterisk, parentheses and NUL with a backslash and their two-digit
        // hex code, so "web(1)*" becomes "web\281\29\2a". The backslash is escaped too, so an
        // input backslash cannot start an escape sequence.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
