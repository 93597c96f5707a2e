/*
 * Checks FLOWBASE against the recording TestFlowManager over a JUnit temporary directory. Each
 * getter must return the manager's current object, and each create or register call must reach the
 * manager with the expected flag. The path helpers must join the manager's directories. Tests that
 * depend on system properties load the library's classes afresh through isolated, so FlowConstants
 * and DATABASE read a chosen home, separator or OS name while the classes the other tests use stay
 * as they are.
 */
package altera.ipbu.flowbase;

import static org.junit.jupiter.api.Assertions.*;

import altera.ipbu.flowbase.exceptions.EntryNotFoundException;
import altera.ipbu.flowbase.flowmanager.RegistryInterface;
import altera.ipbu.flowbase.netlist.NetlistInterface;
import altera.ipbu.flowbase.plugin.PluginFrameInterface;
import altera.ipbu.flowbase.plugin.PluginUIInterface;

import java.awt.Color;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FLOWBASETest
{
    /**
     * A fresh temporary directory for each test; TestFlowManager resolves its four subdirectories
     * under it.
     */
    @TempDir Path dir;
    TestFlowManager manager;
    FLOWBASE flowbase;

    @BeforeEach
    void setUp()
    {
        manager = new TestFlowManager(dir);
        // A new manager and FLOWBASE for each test, so the recorded threads, frames and flags
        // start empty.
        flowbase = new FLOWBASE(manager);
    }

    @Test
    void sharedObjectsAreAskedOfTheManagerOnEachCall()
    {
        assertSame(manager.synchronizer, flowbase.getPluginManager());
        assertSame(manager.storage, flowbase.getRuntimeStorage());
        assertSame(manager.model, flowbase.getModel());
        assertSame(manager.wizardData, flowbase.getWizardData());
        assertSame(manager.report, flowbase.getReport());
        assertSame(manager.resources, flowbase.getAppResource());
        assertSame(manager.ui, flowbase.getFlowManagerUI());
        assertSame(manager, flowbase.getFlowManager());
        // DATA_BASE and FLOW_CONSTANTS are static, so every instance hands out the same objects.
        assertSame(FLOWBASE.DATA_BASE, new FLOWBASE(manager).getDATABASE());
        assertSame(FLOWBASE.FLOW_CONSTANTS, new FLOWBASE(manager).getFlowConstants());
        assertSame(manager.registry, flowbase.getGlobalSettings());
        // Replacing the registry after construction must show through, which holds only if
        // FLOWBASE asks the manager on each call instead of keeping what it got first.
        manager.registry = new RegistryInterface() {};
        assertSame(manager.registry, flowbase.getGlobalSettings());
    }

    @Test
    void netlistIsTheModelsObjectOfThatName()
    {
        NetlistInterface netlist = new NetlistInterface() {};
        manager.objects.put("NetlistInterface", netlist);
        assertSame(netlist, flowbase.getNetlist());

        manager.objects.put("NetlistInterface", "not a netlist");
        // The model's object is cast, so a value of another type surfaces as ClassCastException
        // rather than null.
        assertThrows(ClassCastException.class, () -> flowbase.getNetlist());
    }

    @Test
    void threadsAreBuiltUnstartedAndRegisteredWithTheManager()
    {
        Thread thread = FLOWBASE.createThread(() -> {}, "worker");
        assertEquals("worker", thread.getName());
        // createThread only builds the thread: it stays NEW, and nothing is registered until
        // registerThread.
        assertEquals(Thread.State.NEW, thread.getState());
        assertTrue(manager.threads.isEmpty());

        flowbase.registerThread(thread, true);
        assertEquals(java.util.List.of(thread), manager.threads);
        flowbase.unregisterThread(thread);
        assertTrue(manager.threads.isEmpty());
    }

    @Test
    void objectsAndFramesComeFromTheManager() throws Exception
    {
        manager.objects.put("tool", "the tool");
        assertEquals("the tool", flowbase.createObject("tool"));
        EntryNotFoundException e = assertThrows(EntryNotFoundException.class, () -> flowbase.createObject("none"));
        assertEquals("No entry none", e.getMessage());

        PluginUIInterface plugin = new PluginUIInterface() {};
        PluginFrameInterface frame = flowbase.createFrame(plugin);
        assertNotNull(frame);
        assertNotNull(flowbase.createPluginFrame(plugin));
        // Both createObject calls record true and createFrame records false; createPluginFrame
        // records nothing, which gives exactly three flags.
        assertEquals(java.util.List.of(true, true, false), manager.flags);

        flowbase.registerFrame(frame);
        assertEquals(java.util.List.of(frame), manager.frames);
        flowbase.unregisterFrame(frame);
        assertTrue(manager.frames.isEmpty());
    }

    @Test
    void terminateHandsTheExitCodeToTheManager()
    {
        flowbase.terminate(3);
        assertEquals(3, manager.exitCode);
    }

    @Test
    void filePathsJoinTheManagersDirectories()
    {
        // The separator here is /: the create helpers add the name, a dot and the extension, and
        // the get helpers add only the name.
        assertEquals(dir + "/project/top.v", flowbase.createProjectFilePath("top", "v"));
        assertEquals(dir + "/flow/top.v", flowbase.createFlowFilePath("top", "v"));
        assertEquals(dir + "/core/top.v", flowbase.createCoreFilePath("top", "v"));
        assertEquals(dir + "/java/top.v", flowbase.createJavaFilePath("top", "v"));
        assertEquals(dir + "/project/top", flowbase.getProjectFilePath("top"));
        assertEquals(dir + "/flow/top", flowbase.getFlowFilePath("top"));
        assertEquals(dir + "/java/top", flowbase.getJavaFilePath("top"));
        assertEquals(dir + "/core/top", flowbase.getCoreFilePath("top"));
    }

    @Test
    void eachPathHelperUsesTheSeparatorItsCommentGives() throws Exception
    {
        // FLOWBASE is loaded with file.separator set to a backslash; the table below shows which
        // helpers use that property and which keep a forward slash.
        Class<?> flowbaseClass = isolated("altera.ipbu.flowbase.FLOWBASE", "file.separator", "\\");
        ClassLoader loader = flowbaseClass.getClassLoader();
        Class<?> managerClass = loader.loadClass("altera.ipbu.flowbase.flowmanager.FlowManagerInterface");
        // Each directory is its kind: getFlowDirectory gives "Flow".
        Object manager = Proxy.newProxyInstance(loader, new Class<?>[] { managerClass },
                (proxy, method, args) -> method.getName().replace("get", "").replace("Directory", ""));
        // The instance is built by reflection because FLOWBASE and the interface here come from
        // the isolated loader, not from the test's own.
        Object flowbase = flowbaseClass.getConstructor(managerClass).newInstance(manager);

        // With a backslash separator, createProjectFilePath, getFlowFilePath and getJavaFilePath
        // follow the property, and the other five helpers join with a forward slash.
        String[][] expected = {
            { "createProjectFilePath", "Project\\top.v" }, { "createFlowFilePath", "Flow/top.v" },
            { "createCoreFilePath", "Core/top.v" }, { "createJavaFilePath", "Java/top.v" },
            { "getProjectFilePath", "Project/top" }, { "getFlowFilePath", "Flow\\top" },
            { "getJavaFilePath", "Java\\top" }, { "getCoreFilePath", "Core/top" } };
        for( String[] e : expected )
        {
            // The create helpers take a name and an extension and the get helpers only a name, so
            // the method name in e[0] picks the signature.
            Object path = e[0].startsWith("create")
                ? flowbaseClass.getMethod(e[0], String.class, String.class).invoke(flowbase, "top", "v")
                : flowbaseClass.getMethod(e[0], String.class).invoke(flowbase, "top");
            assertEquals(e[1], path, e[0]);
        }
    }

    @Test
    void platformIsTheJvmsOs() throws Exception
    {
        assertEquals(System.getProperty("os.name"), flowbase.getOS());
        // Assumes the tests run on a JVM whose os.name does not start with Windows.
        assertFalse(flowbase.isWindows());

        Class<?> windows = isolated("altera.ipbu.flowbase.FlowConstants", "os.name", "Windows 10");
        // The fresh FlowConstants reads os.name as "Windows 10", and its "Windows" prefix makes
        // isWindows true.
        assertEquals(true, windows.getMethod("isWindows").invoke(null));
    }

    @Test
    void linkJniIsNegativeForALibraryThatIsNotThere()
    {
        // The class loader has no resource named System.mapLibraryName("noSuchLibrary"), so
        // linking gives a negative code.
        assertTrue(flowbase.linkJNI(getClass().getClassLoader(), "noSuchLibrary") < 0);
    }

    @Test
    void databaseHoldsTheSharedConstants()
    {
        assertEquals("MEGACORE/USER_SETTINGS", DATABASE.WIZARD_USER_DATA_SECTION);
        assertEquals("IP_Toolbench_SETTINGS/FILE_MAP", DATABASE.GLOBAL_FILESETTINGS_SECTION);
        assertEquals(Color.BLACK, DATABASE.DEFAULT_FOREGROUND);
        assertEquals(Color.WHITE, DATABASE.TASK_FOCUS_TEXT_COLOR);
        // REG_FILE is the user's home followed by .ipToolbench and .registy.xml, joined here with
        // /.
        assertEquals(System.getProperty("user.home") + "/.ipToolbench/.registy.xml", flowbase.getDATABASE().REG_FILE);
    }

    @Test
    void regFileIsBuiltFromTheUsersHome() throws Exception
    {
        // Home and separator are both set, so BASE_DIR and REG_FILE below show every piece joined
        // with a backslash.
        Class<?> database = isolated("altera.ipbu.flowbase.DATABASE", "user.home", "C:\\Users\\me", "file.separator", "\\");
        assertEquals("C:\\Users\\me\\.ipToolbench", database.getField("BASE_DIR").get(null));
        assertEquals("C:\\Users\\me\\.ipToolbench\\.registy.xml", database.getField("REG_FILE").get(null));
    }

    /**
     * Loads the library's classes afresh, so that FlowConstants reads the given system properties,
     * which are set back afterwards.
     */
    private static Class<?> isolated(String className, String... properties) throws Exception
    {
        // Only the even slots are used: saved[i] holds the earlier value of the property named in
        // properties[i].
        String[] saved = new String[properties.length];
        for( int i = 0; i < properties.length; i += 2 )
            saved[i] = System.setProperty(properties[i], properties[i + 1]);
        try {
            URL classes = FLOWBASE.class.getProtectionDomain().getCodeSource().getLocation();
            // A null parent makes this loader define the library's classes itself from the
            // compiled-classes location, so their static fields are initialised again.
            ClassLoader loader = new URLClassLoader(new URL[] { classes }, null);
            // FlowConstants is initialised while the chosen properties are still set; left until
            // later, its constants could read the restored values instead.
            Class.forName("altera.ipbu.flowbase.FlowConstants", true, loader);
            return Class.forName(className, true, loader);
        } finally {
            for( int i = 0; i < properties.length; i += 2 )
                System.setProperty(properties[i], saved[i]);
        }
    }
}
