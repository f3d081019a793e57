import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPSearchResults;

/**
 * Returns the index of the specified directory source in the list
 * of directory sources for the active Identity Synchronization configuration.
 */
public class DirectorySourceIndex {
    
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
            // Binds with LDAP protocol version 3.
            conn.connect(3, host, Integer.parseInt(port), bindDN, bindPW);
            // Get the name of the active config
            LDAPSearchResults results = conn.search(suffix, LDAPConnection.SCOPE_SUB,
                    "(ou=IdentitySynchronization)", new String[] { "1.1" }, true);
            String base = "ou=GlobalConfig,ou=" + VERSION + "," + results.next().getDN();
            LDAPEntry entry = conn.read(base);
            String[] keyValues = entry.getAttribute("iplanetKeyValue").getStringValueArray();
            for (int i = 0; i < keyValues.length; i++) {
                if (keyValues[i].startsWith("activeConfig")) {
                    base = "cn=" + keyValues[i].substring("activeConfig".length() + 1) + ","
                            + base;
                    break;
                }
            }
            // Search for the names of the directory sources in the config
            results = conn.search("ou=DirectorySources," + base, LDAPConnection.SCOPE_SUB,
                    "(pswId=*)",
                    new String[] { "pswId" }, false);
            List sources = new ArrayList();
            while (results.hasMoreElements()) {
                entry = results.next();
                // Only the first id value of each source is used.
                String id = entry.getAttribute("pswId").getStringValueArray()[0];
                sources.add(id);
            }
            // Sort the directory sources by name
            Collections.sort(sources, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((String) o1).compareTo((String) o2);
                }

                public boolean equals(Object o) {
                    return false;
                }
            });
            // Find the name of the specified directory source
            // and return its index in the sorted list
            int n = sources.size();
            // The printed index is 1-based. If a name appears more than once, its first position
            // is printed.
            for (int i = 0; i < n; i++) {
                if (name.equals(sources.get(i))) {
                    System.out.print(i + 1);
                    return;
                }
            }
            // An unknown name prints nothing and exits with status 1. Success leaves through
            // return instead.
            System.exit(1);
        } catch (Exception e) {
            System.err.print(e);
            e.printStackTrace();
            System.exit(1);
        }
    }
}
