/*
 * Platform values of the running JVM that the flow shares: the user's home, the file separator and
 * the OS name, read from the system properties when the class loads.
 */
package altera.ipbu.flowbase;

public class FlowConstants
{
    public static final String USER_HOME = System.getProperty("user.home");
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    public static final String OS = System.getProperty("os.name");

    public static boolean isWindows()
    {
        return OS.startsWith("Windows");
    }

    /**
     * Intermediate debug messages are printed when the JVM starts with -Dflowbase.debug=true.
     */
    public static boolean isDebugIntermidate()
    {
        return Boolean.getBoolean("flowbase.debug");
    }
}
