import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPDN;

/**
 * Returns the index of the specified suffix in the list
 * of naming contexts for a particular LDAP server.
 */
public class NamingContextIndex {

    public static void main(String[] args) {
        try {
            // Get the info from the command line arguments
            String host = args[0];
            String port = args[1];
            String context = args[2];
            // Remove spaces around "="
            context = LDAPDN.normalize(context);            
            // Search for the list of naming contexts
            LDAPConnection conn = new LDAPConnection();
            // An empty DN and password make this an anonymous bind.
            conn.connect(3, host, Integer.parseInt(port), "", "");
            // A base-scope search of the empty DN reads the root DSE, which lists the naming
            // contexts.
            String[] results = conn.search("", LDAPConnection.SCOPE_BASE, "(objectclass=*)",
                    new String[] {"namingContexts"}, false).
                    next().getAttribute("namingContexts").
                    getStringValueArray();
            // Indexes are 1-based and cn=changelog is not counted. For [dc=a, cn=changelog, dc=b],
            // dc=b gets 2.
            int index = 1;
            for (int i = 0; i < results.length; i++) {
                // Remove spaces around "="
                String resultContext = LDAPDN.normalize(results[i]);
                if (context.equalsIgnoreCase(resultContext)) {
                    // Return the index of the specified context
                    System.out.print(index);
                    return;
                }
                // Skip the internal "cn=changelog" context
                if (!resultContext.equalsIgnoreCase("cn=changelog")) {
                    index++;
                }
            }
            // No match prints nothing and exits with status 1.
            System.exit(1);
        } catch (Exception e) {
            System.err.print(e);
            e.printStackTrace();
            System.exit(1);
        }
    }
}
