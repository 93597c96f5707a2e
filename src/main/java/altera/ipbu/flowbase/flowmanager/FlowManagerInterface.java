/*
 * The wizard program's flow manager, as FLOWBASE calls it. The library's caller implements it and
 * hands it to the FLOWBASE constructor.
 */
package altera.ipbu.flowbase.flowmanager;

import altera.ipbu.flowbase.exceptions.EntryNotFoundException;
import altera.ipbu.flowbase.plugin.PluginFrameInterface;
import altera.ipbu.flowbase.plugin.PluginSynchronizer;
import altera.ipbu.flowbase.plugin.PluginUIInterface;
import altera.ipbu.flowbase.plugin.SpecialPluginFrameInterface;

public interface FlowManagerInterface
{
    public PluginSynchronizer getPluginSynchronizer();
    /**
     * The state machine is where FLOWBASE gets the registry, storage, model, wizard data and
     * report.
     */
    public StateMachineInterface getStateMachine();
    public ApplicationResourceManagerInterface getApplicationResourceManager();
    public FlowManagerUIInterface getFlowManagerUIInterface();

    public void registerThread(Thread thrd, boolean check);
    public void unregisterThread(Thread thrd);

    /**
     * FLOWBASE.createObject passes true as the flag; an implementation throws
     * EntryNotFoundException when the name has no entry.
     */
    public Object createObject(String name, boolean flag) throws EntryNotFoundException;
    /**
     * FLOWBASE.createFrame passes false as the flag.
     */
    public PluginFrameInterface createFrame(PluginUIInterface plugin, boolean flag) throws Exception;
    public void registerFrame(PluginFrameInterface pluginFrame);
    public void unregisterFrame(PluginFrameInterface pluginFrame);
    public SpecialPluginFrameInterface createPluginFrame(PluginUIInterface plugin) throws Exception;

    /**
     * FLOWBASE.terminate hands its exit code here unchanged.
     */
    public void terminate(int exitCode);

    /**
     * FLOWBASE's path helpers join these directories with a file name, and the create helpers also
     * add an extension.
     */
    public String getProjectDirectory();
    public String getFlowDirectory();
    public String getCoreDirectory();
    public String getJavaDirectory();
}
