/*
 * Prints the 1-based position of a named directory source among the sources whose connectors are
 * UNINSTALLED in the active Identity Synchronization configuration. main resolves the active
 * configuration DN, reads each connector directly under ou=Connectors along with its status entry,
 * and keeps the adapter refs of uninstalled connectors. It then resolves each adapter to its
 * directory source and that source's pswId. The ids are sorted and searched for the requested
 * name, and any failure or a missing name ends with status 1.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPSearchResults;

/**
 * Returns the index of the specified directory source in the list
 * of directory sources of uninstalled connectors for the active 
 * Identity Synchronization configuration.
 */
public class UninstalledDirectorySourceIndex {
    
    public static final String VERSION = "1.1";

    public static void main(String[] args) {
        try {
            // Get the info from the command line arguments
            String host = args[0];
            String port = args[1];
            String bindDN = args[2];
            String bindPW = args[3];
            String suffix = args[4];
            String name = args[5];
            // Connect to the config store
            LDAPConnection conn = new LDAPConnection();
            conn.connect(3, host, Integer.parseInt(port), bindDN, bindPW);
            // Get the name of the active config
            LDAPSearchResults results = conn.search(suffix, LDAPConnection.SCOPE_SUB,
                    "(ou=IdentitySynchronization)", new String[] { "1.1" }, true);
            // The first ou=IdentitySynchronization entry under the suffix anchors the path, and
            // VERSION supplies the ou component below it.
            String base = "ou=GlobalConfig,ou=" + VERSION + "," + results.next().getDN();
            LDAPEntry entry = conn.read(base);
            String[] keyValues = entry.getAttribute("iplanetKeyValue").getStringValueArray();
            for (int i = 0; i < keyValues.length; i++) {
                if (keyValues[i].startsWith("activeConfig")) {
                    // Strips "activeConfig" plus one separator character, so "activeConfig:main"
                    // prepends "cn=main,"; without such a value the later searches run under the
                    // GlobalConfig entry itself.
                    base = "cn=" + keyValues[i].substring("activeConfig".length() + 1) + ","
                            + base;
                    break;
                }
            }
            // Search for the refs of the uninstalled connectors in the config
            results = conn.search("ou=Connectors," + base, LDAPConnection.SCOPE_ONE,
                    "(objectclass=pswconnector)",
                    new String[] { "pswStatusRef", "pswAdapterRef" }, false);
            List adapterRefs = new ArrayList();
            while (results.hasMoreElements()) {
                entry = results.next();
                String statusRef = entry.getAttribute("pswStatusRef").getStringValueArray()[0];
                // Both refs are read before entry is reused for the status read on the next line,
                // which replaces the connector's attributes.
                String adapterRef = entry.getAttribute("pswAdapterRef").getStringValueArray()[0];
                entry = conn.read(statusRef);
                if (entry.getAttribute("pswState").getStringValueArray()[0].equals("UNINSTALLED")) {
                    adapterRefs.add(adapterRef);
                }
            }
            if (adapterRefs.size() == 0) {
                // Thrown instead of exiting directly, so the catch block prints it and exits with
                // status 1.
                throw new Exception("No uninistalled connectors found.");
            }
            List sourceRefs = new ArrayList();
            int n = adapterRefs.size();
            for (int i = 0; i < n; i++) {
                // Follows each adapter's first pswDirectorySourceRef and then that source's first
                // pswId. Two connectors pointing at the same source add its id twice, and the
                // printed index is then that of the first copy.
                sourceRefs.add(conn.read(
                    (String) adapterRefs.get(i)).
                    getAttribute("pswDirectorySourceRef").getStringValueArray()[0]);                     
            }            
            List sources = new ArrayList();
            int n1 = sourceRefs.size();
            for (int i = 0; i < n1; i++) {
                sources.add(conn.read(
                    (String) sourceRefs.get(i)).
                    getAttribute("pswId").getStringValueArray()[0]);                     
            }            
            // Sort the directory sources by name
            Collections.sort(sources, new Comparator() {
                // Uses natural String order, which is case-sensitive: ids "b", "a", "B" sort to
                // "B", "a", "b", so the name "a" prints 2.
                public int compare(Object o1, Object o2) {
                    return ((String) o1).compareTo((String) o2);
                }

                public boolean equals(Object o) {
                    return false;
                }
            });
            // Find the name of the specified directory source
            // and return its index in the sorted list
            int n2 = sources.size();
            for (int i = 0; i < n2; i++) {
                if (name.equals(sources.get(i))) {
                    // The position is printed without a newline and main returns normally, giving
                    // status 0.
                    System.out.print(i + 1);
                    return;
                }
            }
            // Reached when the name matches no uninstalled source; nothing is printed on standard
            // output.
            System.exit(1);
        } catch (Exception e) {
            System.err.print(e);
            e.printStackTrace();
            System.exit(1);
        }
    }
}
