/*
 * Gives plugins and other code one facade over the flow manager passed to its constructor. Nearly
 * every instance method forwards to that manager, most of them through its state machine, on each
 * call, so results reflect the manager's current state and nothing is cached here. The DATABASE
 * and FlowConstants instances are static, so every FLOWBASE shares them. The path helpers join a
 * manager-supplied directory to a name, with or without an extension.
 */
package altera.ipbu.flowbase;

import altera.ipbu.flowbase.exceptions.EntryNotFoundException;
import altera.ipbu.flowbase.flowmanager.ApplicationResourceManagerInterface;
import altera.ipbu.flowbase.flowmanager.DebugInterface;
import altera.ipbu.flowbase.flowmanager.FlowManagerInterface;
import altera.ipbu.flowbase.flowmanager.FlowManagerUIInterface;
import altera.ipbu.flowbase.flowmanager.RegistryInterface;
import altera.ipbu.flowbase.flowmanager.RuntimeStorageInterface;
import altera.ipbu.flowbase.flowmanager.UserDataInterface;
import altera.ipbu.flowbase.netlist.NetlistInterface;
import altera.ipbu.flowbase.netlist.model.ModelBaseClass;
import altera.ipbu.flowbase.plugin.PluginFrameInterface;
import altera.ipbu.flowbase.plugin.PluginSynchronizer;
import altera.ipbu.flowbase.plugin.PluginUIInterface;
import altera.ipbu.flowbase.plugin.SpecialPluginFrameInterface;

public class FLOWBASE implements SharedObjectsInterface
{
    /**
     * Static, so all FLOWBASE instances return these same objects from getFlowConstants and
     * getDATABASE.
     */
    public final static FlowConstants FLOW_CONSTANTS = new FlowConstants();
    public final static DATABASE DATA_BASE = new DATABASE();
    private FlowManagerInterface FLOW_MANAGER;

    /**
     * The manager is stored without a null check; with null, construction succeeds but every
     * delegating method throws NullPointerException.
     */
    public FLOWBASE(FlowManagerInterface fmi)
    {
        FLOW_MANAGER = fmi;
    }

    public PluginSynchronizer getPluginManager()
    {
        return getFlowManager().getPluginSynchronizer();
    }

    /**
     * This returns a reference to the registry settings.
     * @return A reference to the registry settings.
     */
    public RegistryInterface getGlobalSettings()
    {
        return getFlowManager().getStateMachine().getRegistryInterface();
    }

    /**
     * This gets the RuntimeStorageInterface
     * @return A reference to the RuntimeStorageInterface
     */
    public RuntimeStorageInterface getRuntimeStorage()
    {
        return getFlowManager().getStateMachine().getRuntimeStorageInterface();
    }

    public ModelBaseClass getModel()
    {
        return getFlowManager().getStateMachine().getModel();
    }

    public NetlistInterface getNetlist()
    {
        // Looks up the model object registered under "NetlistInterface" and casts it; if that
        // object is of another type the cast throws ClassCastException.
        return (NetlistInterface)getModel().getNextGenerationObject("NetlistInterface");
    }

    public UserDataInterface getWizardData()
    {
        return getFlowManager().getStateMachine().getWizardDataObject();
    }

    public DebugInterface getReport()
    {
        return getFlowManager().getStateMachine().getReportObject();
    }

    public ApplicationResourceManagerInterface getAppResource()
    {
        return getFlowManager().getApplicationResourceManager();
    }

    public FlowManagerUIInterface getFlowManagerUI()
    {
        return getFlowManager().getFlowManagerUIInterface();
    }

    public FlowManagerInterface getFlowManager()
    {
        return FLOW_MANAGER;
    }

    public DATABASE getDATABASE()
    {
        return DATA_BASE;
    }

    public FlowConstants getFlowConstants()
    {
        return FLOW_CONSTANTS;
    }

    /**
     * Only constructs the thread: it is neither started nor registered, so callers needing manager
     * tracking must also call registerThread.
     */
    public static Thread createThread(Runnable r, String name)
    {
        return new Thread(r, name);
    }

    public void registerThread(Thread thrd, boolean check)
    {
        getFlowManager().registerThread(thrd, check);
    }

    public void unregisterThread(Thread thrd)
    {
        getFlowManager().unregisterThread(thrd);
    }

    public Object createObject(String name)
            throws EntryNotFoundException
    {
        // Passes true as the manager's second argument; createFrame below passes false to its own
        // call.
        return getFlowManager().createObject(name, true);
    }

    public PluginFrameInterface createFrame(PluginUIInterface plugin)
            throws Exception
    {
        return getFlowManager().createFrame(plugin, false);
    }

    public void registerFrame(PluginFrameInterface pluginFrame)
    {
        getFlowManager().registerFrame(pluginFrame);
    }

    public void unregisterFrame(PluginFrameInterface pluginFrame)
    {
        getFlowManager().unregisterFrame(pluginFrame);
    }

    public SpecialPluginFrameInterface createPluginFrame(PluginUIInterface plugin)
            throws Exception
    {
        return getFlowManager().createPluginFrame(plugin);
    }

    public void terminate(int exitCode)
    {
        getFlowManager().terminate(exitCode);
    }

    /**
     * Uses FlowConstants.FILE_SEPARATOR, while the flow, core and Java create methods join with
     * "/". For example, name "top" and extension "v" give <projectDir><sep>top.v. A null name or
     * extension is appended as the text "null".
     */
    public String createProjectFilePath(String name, String extension)
    {
        return getFlowManager().getProjectDirectory() + FlowConstants.FILE_SEPARATOR + name + "." + extension;
    }

    public String createFlowFilePath(String name, String extension)
    {
        return getFlowManager().getFlowDirectory() + "/" + name + "." + extension;
    }

    public String createCoreFilePath(String name, String extension)
    {
        return getFlowManager().getCoreDirectory() + "/" + name + "." + extension;
    }

    public String createJavaFilePath(String name, String extension)
    {
        return getFlowManager().getJavaDirectory() + "/" + name + "." + extension;
    }

    /**
     * The get*FilePath methods add no extension. Project and core paths join with "/", while flow
     * and Java paths use FlowConstants.FILE_SEPARATOR.
     */
    public String getProjectFilePath(String name)
    {
        return getFlowManager().getProjectDirectory() + "/" + name;
    }

    public String getFlowFilePath(String name)
    {
        return getFlowManager().getFlowDirectory() + FlowConstants.FILE_SEPARATOR + name;
    }

    public String getJavaFilePath(String name)
    {
        return getFlowManager().getJavaDirectory() + FlowConstants.FILE_SEPARATOR + name;
    }

    public String getCoreFilePath(String name)
    {
        return getFlowManager().getCoreDirectory() + "/" + name;
    }

    public boolean isWindows()
    {
        return FlowConstants.isWindows();
    }

    public String getOS()
    {
        return FlowConstants.OS;
    }

    /**
     * Instance route to the static initNatives, which passes the loader and jar name on to LinkJNI
     * and returns its int result unchanged.
     */
    public int linkJNI(ClassLoader cl, String jarName)
    {
        return initNatives(cl, jarName);
    }

    public static int initNatives(ClassLoader cl, String jarName)
    {
        return LinkJNI.initNatives(cl, jarName);
    }
}
