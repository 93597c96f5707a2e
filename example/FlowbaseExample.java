/*
 * Uses the library end to end. It does the caller's part (a flow manager over a project directory,
 * its state machine and model), builds FLOWBASE over it, prints the paths of a name, then runs a
 * Perl function through ePerlJNI. Run it with the JDK's single-file launcher after the build:
 *
 *   java -cp target/classes example/FlowbaseExample.java <projectDir> <name> <perlFile> <function> [args...]
 */
import altera.ipbu.flowbase.FLOWBASE;
import altera.ipbu.flowbase.flowmanager.*;
import altera.ipbu.flowbase.netlist.NetlistInterface;
import altera.ipbu.flowbase.netlist.model.ModelBaseClass;
import altera.ipbu.flowbase.perl.ePerlJNI;
import altera.ipbu.flowbase.plugin.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class FlowbaseExample implements FlowManagerInterface, StateMachineInterface
{
    /**
     * Root of every directory below, joined with a forward slash whatever the platform's
     * separator, so "/p" gives "/p/flow", "/p/core" and "/p/java".
     */
    private final String projectDir;
    /**
     * An empty netlist that the model returns for the name "NetlistInterface", which is the name
     * FLOWBASE.getNetlist asks for; every other name gives null.
     */
    private final NetlistInterface netlist = new NetlistInterface() {};
    private final ModelBaseClass model = new ModelBaseClass() {
        public Object getNextGenerationObject(String name) { return name.equals("NetlistInterface") ? netlist : null; }
    };

    FlowbaseExample(String projectDir) { this.projectDir = projectDir; }

    public String getProjectDirectory() { return projectDir; }
    public String getFlowDirectory() { return projectDir + "/flow"; }
    public String getCoreDirectory() { return projectDir + "/core"; }
    public String getJavaDirectory() { return projectDir + "/java"; }
    /**
     * The same object serves as the state machine, so the model FLOWBASE reaches through it is the
     * field above.
     */
    public StateMachineInterface getStateMachine() { return this; }
    public ModelBaseClass getModel() { return model; }
    /**
     * Ends the JVM; the flowbase.terminate calls in main arrive here.
     */
    public void terminate(int exitCode) { System.exit(exitCode); }

    // The rest of the flow manager is not used here.
    public PluginSynchronizer getPluginSynchronizer() { return null; }
    public ApplicationResourceManagerInterface getApplicationResourceManager() { return null; }
    public FlowManagerUIInterface getFlowManagerUIInterface() { return null; }
    public void registerThread(Thread thrd, boolean check) { }
    public void unregisterThread(Thread thrd) { }
    public Object createObject(String name, boolean flag) { return null; }
    public PluginFrameInterface createFrame(PluginUIInterface plugin, boolean flag) { return null; }
    public void registerFrame(PluginFrameInterface pluginFrame) { }
    public void unregisterFrame(PluginFrameInterface pluginFrame) { }
    public SpecialPluginFrameInterface createPluginFrame(PluginUIInterface plugin) { return null; }
    public RegistryInterface getRegistryInterface() { return null; }
    public RuntimeStorageInterface getRuntimeStorageInterface() { return null; }
    public UserDataInterface getWizardDataObject() { return null; }
    public DebugInterface getReportObject() { return null; }

    public static void main(String[] args) throws Exception
    {
        // A project directory, a name, a Perl file and a function are required; anything after
        // them is passed to the function as arguments.
        if( args.length < 4 )
        {
            System.err.println("usage: FlowbaseExample <projectDir> <name> <perlFile> <function> [args...]");
            System.exit(1);
        }
        FLOWBASE flowbase = new FLOWBASE(new FlowbaseExample(args[0]));
        // With project directory /p and name top, these lines print /p/top, /p/flow/top,
        // /p/core/top and /p/java/top on a platform whose separator is /.
        System.out.println("project: " + flowbase.getProjectFilePath(args[1]));
        System.out.println("flow:    " + flowbase.getFlowFilePath(args[1]));
        System.out.println("core:    " + flowbase.getCoreFilePath(args[1]));
        System.out.println("java:    " + flowbase.getJavaFilePath(args[1]));

        // A negative result means the native library was not found or did not load, so the run
        // ends with code 1 before any Perl call.
        if( FLOWBASE.initNatives(ePerlJNI.class.getClassLoader(), "ePerlJNI") < 0 )
            flowbase.terminate(1);
        ePerlJNI perl = new ePerlJNI(flowbase);
        // Starts the Perl worker; without this init, each call below returns at once without
        // running anything.
        perl.init_ePerlJNI_embedded();
        int exitCode = 0;
        try {
            // The file's text is evaluated under its path as the file name, and that name selects
            // the Perl package its subs are defined in.
            perl.eval_Perl_File(Files.readString(Path.of(args[2])), args[2]);
            // The function data is the file name, then the function name, then the arguments: the
            // arguments /p top lib.pl add 2 3 give { "lib.pl", "add", "2", "3" }, so every
            // argument reaches Perl as a string.
            Object[] data = Arrays.copyOfRange(args, 2, args.length, Object[].class);
            System.out.println("result:  " + perl.eval_Object_Perl_Function(data));
        } catch( Exception e ) {
            // A Perl die message often ends with a newline, which trim drops.
            System.err.println("error:   " + e.getMessage().trim());
            exitCode = 1;
        }
        // Perl is exited before terminate because terminate ends the JVM through System.exit, and
        // Perl's END blocks run on exit.
        perl.exit_ePerlJNI();
        if( exitCode != 0 )
            flowbase.terminate(exitCode);
    }
}
