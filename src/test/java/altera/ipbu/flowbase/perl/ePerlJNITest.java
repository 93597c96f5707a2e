/*
 * Runs the embedded Perl bridge against the real native library, which is linked once for the
 * class. Before each test, a new FLOWBASE over a recording manager starts Perl, and Perl's worker
 * thread is registered with that manager. After each test Perl is exited, and every registered
 * worker must end within five seconds. The tests pin down start and stop, behaviour before an
 * init, one worker shared between callers and instances, package naming, result conversion and
 * error reporting.
 */
package altera.ipbu.flowbase.perl;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.*;

import altera.ipbu.flowbase.FLOWBASE;
import altera.ipbu.flowbase.TestFlowManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts Perl on a new worker and exits it, so that the worker and its static counter
 * are clean for the next.
 */
class ePerlJNITest
{
    @TempDir Path dir;
    TestFlowManager manager;
    FLOWBASE flowbase;
    ePerlJNI perl;

    @BeforeAll
    static void linkNatives()
    {
        // Every test needs the native library, so a failure to link stops them here.
        assertEquals(0, FLOWBASE.initNatives(ePerlJNI.class.getClassLoader(), "ePerlJNI"));
    }

    @BeforeEach
    void start()
    {
        manager = new TestFlowManager(dir);
        flowbase = new FLOWBASE(manager);
        perl = new ePerlJNI(flowbase);
        // The init registers its worker thread with the manager, and exit() later joins that
        // thread.
        perl.init_ePerlJNI_embedded();
    }

    @AfterEach
    void exit() throws InterruptedException
    {
        perl.exit_ePerlJNI();
        // Every worker registered during the test must end, including one started by a second
        // init.
        for( Thread worker : manager.threads )
        {
            worker.join(5000);
            assertFalse(worker.isAlive());
        }
    }

    /** Exits Perl, waits for its worker to end and starts a new worker without an init. */
    private void restart() throws InterruptedException
    {
        exit();
        // A new instance without an init, for the tests of calls made before Perl starts.
        perl = new ePerlJNI(flowbase);
    }

    @Test
    void startsOnARegisteredWorkerAndStops() throws Exception
    {
        // One init registers exactly one worker, and it stays alive until exit.
        assertEquals(1, manager.threads.size());
        Thread worker = manager.threads.get(0);
        assertTrue(worker.isAlive());
        Path ended = dir.resolve("ended");
        // The END block writes a file when Perl exits, which shows that exit_ePerlJNI runs END
        // blocks before the worker ends.
        perl.eval_Perl_Buffer("END { open my $f, '>', '" + ended + "'; print $f 'ended' }", "test.pl");

        perl.exit_ePerlJNI();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertEquals("ended", java.nio.file.Files.readString(ended));

        perl = new ePerlJNI(flowbase);
        // The array is read like Perl's command line: an empty program name, then -e with code
        // that sets $main::started to 7.
        perl.init_ePerlJNI(new String[] { "", "-e", "$main::started = 7" });
        perl.eval_Perl_Buffer("sub started { $main::started }", "test.pl");
        assertEquals(7, perl.eval_int_Perl_Function(new Object[] { "test.pl", "started" }));

        // An init on the same instance after its worker has ended starts a new worker.
        exit();
        // The timeout guards against an init that would wait forever on the worker that has ended.
        assertTimeoutPreemptively(ofSeconds(5), () -> perl.init_ePerlJNI_embedded());
        perl.eval_Perl_Buffer("sub again { 8 }", "test.pl");
        assertEquals(8, perl.eval_int_Perl_Function(new Object[] { "test.pl", "again" }));
    }

    @Test
    void anActionThatThrowsIsDroppedAndItsCallerAnswered() throws Exception
    {
        restart();
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            // init_ePerlJNI(null) must return within five seconds and print the ePJNI-12 error
            // line exactly once.
            assertTimeoutPreemptively(ofSeconds(5), () -> perl.init_ePerlJNI(null));
        } finally {
            System.setErr(err);
        }
        // A split with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // the number of occurrences.
        assertEquals(1, captured.toString().split("ERROR ePJNI-12", -1).length - 1);
    }

    @Test
    void everyCallerGetsItsOwnResult() throws Exception
    {
        perl.eval_Perl_Buffer("sub slow { select undef, undef, undef, 0.5; 1 } sub fast { 2 }", "lib.pl");
        int[] slow = new int[1];
        Thread other = new Thread(() -> {
            try { slow[0] = perl.eval_int_Perl_Function(new Object[] { "lib.pl", "slow" }); } catch (Exception e) { }
        });
        other.start();
        // The pause lets slow start first, so fast is asked while slow is running or queued, and
        // each thread must still get its own value: 2 for fast and 1 for slow.
        Thread.sleep(100);
        assertEquals(2, perl.eval_int_Perl_Function(new Object[] { "lib.pl", "fast" }));
        other.join(5000);
        assertEquals(1, slow[0]);

        // A second instance uses the worker of the first.
        ePerlJNI second = new ePerlJNI(flowbase);
        // The sub from lib.pl, evaluated through the first instance, is visible here, so both
        // instances reach the same interpreter.
        assertEquals(2, assertTimeoutPreemptively(ofSeconds(5),
            () -> second.eval_int_Perl_Function(new Object[] { "lib.pl", "fast" })));
    }

    @Test
    void everyCallReturnsAtOnceBeforeAnInit() throws Exception
    {
        restart();
        // Before an init these calls run nothing: both the script's assignment and the sub
        // definition are dropped.
        perl.run_Perl_Script("$main::ran = 1;");
        perl.eval_Perl_Buffer("sub ran { $main::ran }", "test.pl");
        // Without a worker, the Object form gives null and the int form gives 0.
        assertNull(perl.eval_Object_Perl_Function(new Object[] { "test.pl", "ran" }));
        assertEquals(0, perl.eval_int_Perl_Function(new Object[] { "test.pl", "ran" }));

        perl.init_ePerlJNI_embedded();
        // After the init the sub is still undefined, which proves the earlier calls had no effect.
        Exception e = assertThrows(Exception.class, () -> perl.eval_Perl_Function(new Object[] { "test.pl", "ran" }));
        assertTrue(e.getMessage().startsWith("Undefined subroutine"), e.getMessage());
        perl.run_Perl_Script("$main::ran = 1;");
        perl.eval_Perl_Buffer("sub ran { $main::ran }", "test.pl");
        assertEquals(1, perl.eval_int_Perl_Function(new Object[] { "test.pl", "ran" }));
    }

    @Test
    void onlyTheFirstScriptRunsUntilTheFinalExit() throws Exception
    {
        perl.run_Perl_Script("$main::log .= 'a';");
        // Ignored: only the first run_Perl_Script after an init runs, whether it is given as text
        // or as bytes.
        perl.run_Perl_Script("$main::log .= 'b';".getBytes());
        perl.eval_Perl_Buffer("sub log_of_scripts { $main::log }", "test.pl");
        assertEquals("a", perl.eval_String_Perl_Function(new Object[] { "test.pl", "log_of_scripts" }));

        restart();
        // After a full exit and a new init, the first script runs again and $main::log starts
        // empty, which gives "c".
        perl.init_ePerlJNI_embedded();
        perl.run_Perl_Script("$main::log .= 'c';".getBytes());
        perl.eval_Perl_Buffer("sub log_of_scripts { $main::log }", "test.pl");
        assertEquals("c", perl.eval_String_Perl_Function(new Object[] { "test.pl", "log_of_scripts" }));
    }

    @Test
    void codeIsEvaluatedIntoThePackageOfItsFileName() throws Exception
    {
        perl.eval_Perl_File("sub where { __PACKAGE__ }", "a.pl");
        perl.eval_Perl_Buffer("sub where { __PACKAGE__ }".getBytes(), "b.pl");
        // A Perl error is printed, and the worker goes on.
        perl.eval_Perl_File("sub where {", "c.pl");

        // packageName maps each file name to its own package, so the two where subs don't collide.
        assertEquals(perl.packageName("a.pl"), perl.eval_String_Perl_Function(new Object[] { "a.pl", "where" }));
        assertEquals(perl.packageName("b.pl"), perl.eval_String_Perl_Function(new Object[] { "b.pl", "where" }));
    }

    @Test
    void functionsReturnWhatPerlComputed() throws Exception
    {
        perl.eval_Perl_Buffer("use List::Util qw(max);"
            + " sub add { $_[0] + $_[1] } sub half { $_[0] / 2 } sub larger { $_[0] > $_[1] }"
            + " sub greet { \"hello $_[0]\" } sub big { max(@_) << 40 } sub nothing { undef } sub echo { $_[0] }", "lib.pl");

        assertEquals(5, perl.eval_int_Perl_Function(new Object[] { "lib.pl", "add", 2, 3 }));
        assertEquals(3.5, perl.eval_double_Perl_Function(new Object[] { "lib.pl", "half", 7 }));
        assertTrue(perl.eval_boolean_Perl_Function(new Object[] { "lib.pl", "larger", 3, 2 }));
        assertEquals("hello you", perl.eval_String_Perl_Function(new Object[] { "lib.pl", "greet", "you" }));
        // max(1, 2) << 40 is 2199023255552, which is beyond an int, so it needs the long form.
        assertEquals(2L << 40, perl.eval_long_Perl_Function(new Object[] { "lib.pl", "big", 1, 2 }));
        assertNull(perl.eval_Object_Perl_Function(new Object[] { "lib.pl", "nothing" }));

        // An array used again gets its own result, not the one of its earlier call.
        Object[] data = { "lib.pl", "echo", "x" };
        assertEquals("x", perl.eval_Object_Perl_Function(data));
        data[0] = "lib.pl";
        data[2] = null;
        // The second call differs only in its argument, null, so a null result shows that the
        // earlier "x" was not reused.
        assertNull(perl.eval_Object_Perl_Function(data));
    }

    @Test
    void aDieIsThrownBackToTheCaller()
    {
        perl.eval_Perl_Buffer("sub fail { die \"bad $_[0]\\n\" }", "lib.pl");
        Exception e = assertThrows(Exception.class, () -> perl.eval_Perl_Function(new Object[] { "lib.pl", "fail", "input" }));
        // The die message comes back as the exception message, newline included.
        assertEquals("bad input\n", e.getMessage());
    }

    @Test
    void anArrayShorterThanTwoIsRefused() throws Exception
    {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        Object[] data = { "lib.pl" };
        try {
            assertNull(perl.eval_Object_Perl_Function(data));
        } finally {
            System.setErr(err);
        }
        assertEquals("ERROR ePJNI-2: Function data set with runPerlFunction is invalid!", captured.toString().trim());
        // A refused array is left as it was.
        assertEquals("lib.pl", data[0]);
    }

    @Test
    void packageNameOfANegativeHashIsItsAbsoluteValue()
    {
        // The hash of lib.pl is negative, -1103081979, and packageName puts ePerl_ before its
        // absolute value, 1103081979.
        assertEquals(-1103081979, "lib.pl".hashCode());
        assertEquals("ePerl_1103081979", perl.packageName("lib.pl"));
    }
}
