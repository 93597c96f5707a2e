/*
 * The caller's part for the tests: a flow manager and its state machine over a directory, with a
 * model whose objects are the entries of one map. It records what FLOWBASE hands to it.
 */
package altera.ipbu.flowbase;

import altera.ipbu.flowbase.exceptions.EntryNotFoundException;
import altera.ipbu.flowbase.flowmanager.*;
import altera.ipbu.flowbase.netlist.model.ModelBaseClass;
import altera.ipbu.flowbase.plugin.*;

import java.nio.file.Path;
import java.util.*;

public class TestFlowManager implements FlowManagerInterface, StateMachineInterface
{
    public final Path dir;
    /**
     * Shared by the model and createObject: the model returns the value or null, while
     * createObject throws for a key that is absent.
     */
    public final Map<String, Object> objects = new HashMap<>();
    /**
     * Threads in registration order; the Perl tests read this list to find each worker and join
     * it.
     */
    public final List<Thread> threads = new ArrayList<>();
    public final List<PluginFrameInterface> frames = new ArrayList<>();
    /**
     * The flag arguments of createObject and createFrame in call order, so a test can check which
     * flag FLOWBASE passes.
     */
    public final List<Boolean> flags = new ArrayList<>();
    /**
     * Null until terminate is called, so a test can tell that no exit was asked for; terminate
     * records the code instead of ending the JVM.
     */
    public Integer exitCode = null;

    /**
     * Public and non-final, so a test can swap one of these and check that FLOWBASE picks up the
     * new object.
     */
    public PluginSynchronizer synchronizer = new PluginSynchronizer();
    public RegistryInterface registry = new RegistryInterface() {};
    public RuntimeStorageInterface storage = new RuntimeStorageInterface() {};
    public UserDataInterface wizardData = new UserDataInterface() {};
    public DebugInterface report = new DebugInterface() {};
    public ApplicationResourceManagerInterface resources = new ApplicationResourceManagerInterface() {};
    public FlowManagerUIInterface ui = new FlowManagerUIInterface() {};
    public ModelBaseClass model = new ModelBaseClass() {
        public Object getNextGenerationObject(String name) { return objects.get(name); }
    };

    public TestFlowManager(Path dir) { this.dir = dir; }

    public PluginSynchronizer getPluginSynchronizer() { return synchronizer; }
    public StateMachineInterface getStateMachine() { return this; }
    public ApplicationResourceManagerInterface getApplicationResourceManager() { return resources; }
    public FlowManagerUIInterface getFlowManagerUIInterface() { return ui; }
    public RegistryInterface getRegistryInterface() { return registry; }
    public RuntimeStorageInterface getRuntimeStorageInterface() { return storage; }
    public ModelBaseClass getModel() { return model; }
    public UserDataInterface getWizardDataObject() { return wizardData; }
    public DebugInterface getReportObject() { return report; }

    /**
     * Synchronized, so that registrations from several threads don't corrupt the list.
     */
    public synchronized void registerThread(Thread thrd, boolean check) { threads.add(thrd); }
    /**
     * Removes the first entry equal to the thread; a thread that isn't in the list leaves it
     * unchanged.
     */
    public synchronized void unregisterThread(Thread thrd) { threads.remove(thrd); }

    public Object createObject(String name, boolean flag) throws EntryNotFoundException
    {
        // The flag is recorded before the lookup, so a call that throws still counts.
        flags.add(flag);
        // The check is containsKey rather than a null check, so a name mapped to null returns null
        // instead of throwing.
        if( !objects.containsKey(name) )
            throw new EntryNotFoundException("No entry " + name);
        return objects.get(name);
    }

    public PluginFrameInterface createFrame(PluginUIInterface plugin, boolean flag)
    {
        flags.add(flag);
        // Each call gives a new frame, and its flag is recorded.
        return new PluginFrameInterface() {};
    }

    public void registerFrame(PluginFrameInterface pluginFrame) { frames.add(pluginFrame); }
    public void unregisterFrame(PluginFrameInterface pluginFrame) { frames.remove(pluginFrame); }
    public SpecialPluginFrameInterface createPluginFrame(PluginUIInterface plugin) { return new SpecialPluginFrameInterface() {}; }
    public void terminate(int exitCode) { this.exitCode = exitCode; }

    /**
     * The directories are resolved with the platform's separator, so on Unix a dir of /tmp/x gives
     * /tmp/x/project.
     */
    public String getProjectDirectory() { return dir.resolve("project").toString(); }
    public String getFlowDirectory() { return dir.resolve("flow").toString(); }
    public String getCoreDirectory() { return dir.resolve("core").toString(); }
    public String getJavaDirectory() { return dir.resolve("java").toString(); }
}
