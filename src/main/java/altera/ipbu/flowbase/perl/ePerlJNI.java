/*
 * Runs every embedded Perl operation on one background worker thread that makes all the native
 * calls. Each public method appends an action key and its argument to two parallel static Vectors,
 * then calls notifyAll and waits on the shared vWaitFunction monitor until the worker has drained
 * the queue and called notifyAll. The worker in run takes entries from the front, dispatches on the
 * key string, and keeps initCounter so that init and exit requests pair up. Function results, or
 * the exception a call threw, go into stack keyed by the argument array's toString, where the
 * calling method reads and removes them. An init method must come first, because every script and
 * eval method returns at once while initCounter is zero or below.
 */
package altera.ipbu.flowbase.perl;

import altera.ipbu.flowbase.FlowConstants;
import altera.ipbu.flowbase.SharedObjectsInterface;

import java.util.Hashtable;
import java.util.Vector;

public class ePerlJNI implements Runnable
{
    /**
     * Init actions the worker has processed minus exit actions. Only the worker changes it, while
     * the public methods read it to decide whether to queue anything.
     */
    private static int initCounter = 0;
    /**
     * Action keys in arrival order. Index i here pairs with index i in vArgumentList, which is why
     * add_to_list and remove_from_list always change both lists together.
     */
    private static Vector vActionList = new Vector(10);
    private static Vector vArgumentList = new Vector(10);

    private static Object vWaitFunction = new Object();
    
    /**
     * Set by the first execute-script action. While it is true, later execute requests are removed
     * from the queue without running. The final exit clears it.
     */
    private static boolean bPerlShellRan = false;

    /**
     * Action keys are matched with equals in run, so each one only has to differ from the others.
     */
    private static String _INIT_EPERLJNI = "_init_ePerlJNI()";
    private static String _INIT_EPERLJNI_A = "_init_ePerlJNI(A)";
    private static String _EXIT_EPERLJNI = "_exit_ePerlJNI()";
    private static String _EXECUTE_PERL_SCRIPT = "executePerlScript";
    private static String _EVAL_PERL_FILE = "evalPerlFile(A)";
    private static String _EVAL_PERL_BUFFER = "executuePerlBuffer(A)";
    private static String _EVAL_PERL_FUNCTION = "evalPerlFunction(A)";

    /**
     * Static, so only the construction that finds it null starts a worker. run sets it back to
     * null when it ends, so the next construction or init starts a new thread.
     */
    private static Thread perlThread = null;

    /**
     * When this is non-null, run registers the worker thread with it before it processes anything.
     */
    protected SharedObjectsInterface OBJBASE = null;

    /**
     * Holds one entry per function call, keyed by the argument array's toString. The value is
     * either the non-null result or the exception that was caught. Static, like the queue, so the
     * result reaches a caller on any instance.
     */
    protected static Hashtable stack = new Hashtable(10);

    public ePerlJNI( SharedObjectsInterface sObj )
    {
        // Every instance keeps its own sObj, but only the first one to get here starts the worker,
        // and run uses that instance's sObj. All instances share the queue, monitor and results.
        OBJBASE = sObj;
        
        if( perlThread == null )
        {
            perlThread = new Thread( this, "IP Toolbench's Internal Perl Thread" );
            // Both queues are cleared only when sObj is non-null, so nothing left in them reaches
            // the new worker.
            if( sObj != null )
            {
                synchronized( vActionList )
                {
                    vActionList.removeAllElements();
                    vArgumentList.removeAllElements();
                }
            }
            perlThread.start();

            if( sObj != null )
            {
                // The constructor blocks until the worker finishes its first pass over the empty
                // queue and calls notifyAll, so the thread is waiting for work when the
                // constructor returns.
                synchronized( vWaitFunction )
                {
                    vWaitFunction.notifyAll();
                    try { vWaitFunction.wait(); } catch (Exception e) { }
                }
            }
        }
    }

    public synchronized void init_ePerlJNI_embedded()
    {
    	// A second init is never queued once the worker has counted one, so native Perl starts
    	// only once per worker.
    	if( initCounter > 0 )
    		return;
    		
        // Passing null keeps both lists the same length even though this action has no argument.
        add_to_list( _INIT_EPERLJNI, null );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            try { while( vActionList.size() > 0 ) vWaitFunction.wait(); } catch (Exception e) { }
        }
    }
    
    public synchronized void init_ePerlJNI( String[] arg )
    {
    	if( initCounter > 0 )
    		return;
    		
        // The String array reaches initPerl as argv, and its length becomes argc.
        add_to_list( _INIT_EPERLJNI_A, arg );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            try { while( vActionList.size() > 0 ) vWaitFunction.wait(); } catch (Exception e) { }
        }
    }

    public synchronized void exit_ePerlJNI()
    {
        // Does nothing unless an init has been counted. The exit itself happens on the worker,
        // when the counter drops to zero or below.
        if( initCounter <= 0 )
            return;

        add_to_list( _EXIT_EPERLJNI, null );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            // The wait is limited to one second, so the caller does not block indefinitely while
            // the worker ends.
            try { vWaitFunction.wait(1000); } catch (Exception e) { }
        }
    }

    public String packageName( String perl_code )
    {
        // Builds a package name from the absolute value of the string's hash code. For example, a
        // hash of -42 gives "ePerl_42". Integer.MIN_VALUE stays negative after negation, giving
        // "ePerl_-2147483648". A null argument throws NullPointerException.
        int h = perl_code.hashCode();
        if( h < 0 )
            h = -h;
            
        return "ePerl_" + String.valueOf( h );
    }

    public synchronized void run_Perl_Script( String perl_code )
    {
        if( initCounter <= 0 )
            return;

        // Scripts share one Perl context, and the worker runs only the first execute request until
        // the final exit.
        add_to_list( _EXECUTE_PERL_SCRIPT, perl_code );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            try { while( vActionList.size() > 0 ) vWaitFunction.wait(); } catch (Exception e) { }
        }
    }

    public synchronized void run_Perl_Script( byte[] perl_buffer )
    {
        if( initCounter <= 0 )
            return;

        // The bytes are wrapped in PocketBuffer so that the worker's instanceof check can tell
        // them apart from a String script.
        add_to_list( _EXECUTE_PERL_SCRIPT, new PocketBuffer(perl_buffer) );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            try { while( vActionList.size() > 0 ) vWaitFunction.wait(); } catch (Exception e) { e.printStackTrace(); }
        }
    }

    public synchronized void eval_Perl_File( String perl_code, String filename )
    {
        if( initCounter <= 0 )
            return;

        // Element 0 is the code and element 1 is the package name built from filename.
        // _evalPerlFile reads them back in that order.
        add_to_list( _EVAL_PERL_FILE, new String[] { perl_code, packageName( filename ) } );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            try { while( vActionList.size() > 0 ) vWaitFunction.wait(); } catch (Exception e) { }
        }
    }

    public synchronized void eval_Perl_Buffer( byte[] perl_code, String filename )
    {
        if( initCounter <= 0 )
            return;

        // This uses an Object array because element 0 is a PocketBuffer. _evalPerlBuffer then
        // chooses the byte-array native.
        add_to_list( _EVAL_PERL_BUFFER, new Object[] { new PocketBuffer(perl_code), packageName( filename ) } );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            try { while( vActionList.size() > 0 ) vWaitFunction.wait(); } catch (Exception e) { }
        }
    }

    public synchronized void eval_Perl_Buffer( String perl_code, String filename )
    {
        if( initCounter <= 0 )
            return;

        // This uses the same key as the byte form. Because element 0 is not a PocketBuffer,
        // _evalPerlBuffer calls evalPerlScript.
        add_to_list( _EVAL_PERL_BUFFER, new String[] { perl_code, packageName( filename ) } );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            try { while( vActionList.size() > 0 ) vWaitFunction.wait(); } catch (Exception e) { }
        }
    }

   /******************** RunPerl through perl thread *********************************/
   /**********************************************************************************/

    public synchronized void eval_Perl_Function( Object[] data ) throws Exception
    {
        // Like the typed variants below, this returns quietly before init. Element 0 of data must
        // be a String and is rewritten in place to its package name, so the caller's array is
        // changed.
        if( initCounter <= 0 )
            return;

        // Element 0 is the package source and the later elements go to the native call, so an
        // array shorter than two is rejected here and again in _runPerlFunction.
        if( data.length < 2 )
        {
            System.err.println( "ERROR ePJNI-1: Function data set with runPerlFunction is invalid!" );
            return;
        }

    	data[0] = packageName( (String)data[0] );
    	
        add_to_list( _EVAL_PERL_FUNCTION, data );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            while( vActionList.size() > 0 )
                vWaitFunction.wait();
        }

        // An array's toString is its type name plus identity hash, so only this same array object
        // finds the entry. The entry is removed as it is read.
        Object obj = stack.remove( data.toString() );
        // An exception caught on the worker is rethrown here, on the calling thread.
        if( obj != null && obj instanceof Exception )
        	throw (Exception) obj;
    }

    public synchronized Object eval_Object_Perl_Function( Object[] data ) throws Exception
    {
        if( initCounter <= 0 )
            return null;

        if( data.length < 2 )
        {
            System.err.println( "ERROR ePJNI-2: Function data set with runPerlFunction is invalid!" );
            return null;
        }
        
    	data[0] = packageName( (String)data[0] );

        add_to_list( _EVAL_PERL_FUNCTION, data );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            while( vActionList.size() > 0 )
                vWaitFunction.wait();
        }

        Object obj = stack.remove( data.toString() );
        if( obj != null && obj instanceof Exception )
        	throw (Exception) obj;

        // null can mean no init, an array that was too short, or a null Perl result, since null
        // results are not stored.
        return obj;
    }

    public synchronized int eval_int_Perl_Function( Object[] data ) throws Exception
    {
        if( initCounter <= 0 )
            return 0;

        if( data.length < 2 )
        {
            System.err.println( "ERROR ePJNI-3: Function data set with runPerlFunction is invalid!" );
            return 0;
        }

    	data[0] = packageName( (String)data[0] );
    	
        add_to_list( _EVAL_PERL_FUNCTION, data );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            while( vActionList.size() > 0 )
                vWaitFunction.wait();
        }

        Object obj = stack.remove( data.toString() );
        if( obj != null && obj instanceof Exception )
        	throw (Exception) obj;

        // The result must be an Integer. A missing result throws NullPointerException and a
        // different wrapper type throws ClassCastException. The typed variants below follow the
        // same rule for their own wrapper types.
        return ((Integer)obj).intValue();
    }

    public synchronized short eval_short_Perl_Function( Object[] data ) throws Exception
    {
        if( initCounter <= 0 )
            return 0;

        if( data.length < 2 )
        {
            System.err.println( "ERROR ePJNI-4: Function data set with runPerlFunction is invalid!" );
            return 0;
        }

        data[0] = packageName( (String)data[0] );
        
        add_to_list( _EVAL_PERL_FUNCTION, data );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            while( vActionList.size() > 0 )
                vWaitFunction.wait();
        }

        Object obj = stack.remove( data.toString() );
        if( obj != null && obj instanceof Exception )
        	throw (Exception) obj;

        // The result must be a Short.
        return ((Short)obj).shortValue();
    }

    public synchronized long eval_long_Perl_Function( Object[] data ) throws Exception
    {
        if( initCounter <= 0 )
            return 0;

        if( data.length < 2 )
        {
            System.err.println( "ERROR ePJNI-5: Function data set with runPerlFunction is invalid!" );
            return 0;
        }

    	data[0] = packageName( (String)data[0] );
    	
        add_to_list( _EVAL_PERL_FUNCTION, data );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            while( vActionList.size() > 0 )
                vWaitFunction.wait();
        }

        Object obj = stack.remove( data.toString() );
        if( obj != null && obj instanceof Exception )
        	throw (Exception) obj;

        // The result must be a Long.
        return ((Long)obj).longValue();
    }

    public synchronized boolean eval_boolean_Perl_Function( Object[] data ) throws Exception
    {
        if( initCounter <= 0 )
            return false;

        if( data.length < 2 )
        {
            System.err.println( "ERROR ePJNI-6: Function data set with runPerlFunction is invalid!" );
            return false;
        }

        data[0] = packageName( (String)data[0] );
        
        add_to_list( _EVAL_PERL_FUNCTION, data );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            while( vActionList.size() > 0 )
                vWaitFunction.wait();
        }

        Object obj = stack.remove( data.toString() );
        if( obj != null && obj instanceof Exception )
        	throw (Exception) obj;

        // The result must be a Boolean.
        return ((Boolean)obj).booleanValue();
    }

    public synchronized float eval_float_Perl_Function( Object[] data ) throws Exception
    {
        if( initCounter <= 0 )
            return 0;

        if( data.length < 2 )
        {
            System.err.println( "ERROR ePJNI-7: Function data set with runPerlFunction is invalid!" );
            return 0;
        }

        data[0] = packageName( (String)data[0] );
        
        add_to_list( _EVAL_PERL_FUNCTION, data );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            while( vActionList.size() > 0 )
                vWaitFunction.wait();
        }

        Object obj = stack.remove( data.toString() );
        if( obj != null && obj instanceof Exception )
        	throw (Exception) obj;

        // The result must be a Float.
        return ((Float)obj).floatValue();
    }

    public synchronized double eval_double_Perl_Function( Object[] data ) throws Exception
    {
        if( initCounter <= 0 )
            return 0;

        if( data.length < 2 )
        {
            System.err.println( "ERROR ePJNI-8: Function data set with runPerlFunction is invalid!" );
            return 0;
        }

        data[0] = packageName( (String)data[0] );
        
        add_to_list( _EVAL_PERL_FUNCTION, data );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            while( vActionList.size() > 0 )
                vWaitFunction.wait();
        }

        Object obj = stack.remove( data.toString() );
        if( obj != null && obj instanceof Exception )
        	throw (Exception) obj;

        // The result must be a Double.
        return ((Double)obj).doubleValue();
    }

    public synchronized byte eval_byte_Perl_Function( Object[] data ) throws Exception
    {
        if( initCounter <= 0 )
            return 0;

        if( data.length < 2 )
        {
            System.err.println( "ERROR ePJNI-9: Function data set with runPerlFunction is invalid!" );
            return 0;
        }

        data[0] = packageName( (String)data[0] );
        
        add_to_list( _EVAL_PERL_FUNCTION, data );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            while( vActionList.size() > 0 )
                vWaitFunction.wait();
        }

        Object obj = stack.remove( data.toString() );
        if( obj != null && obj instanceof Exception )
        	throw (Exception) obj;

        // The result must be a Byte.
        return ((Byte)obj).byteValue();
    }

    public synchronized char eval_char_Perl_Function( Object[] data ) throws Exception
    {
        if( initCounter <= 0 )
            return 0;

        if( data.length < 2 )
        {
            System.err.println( "ERROR ePJNI-10: Function data set with runPerlFunction is invalid!" );
            return 0;
        }

        data[0] = packageName( (String)data[0] );

        add_to_list( _EVAL_PERL_FUNCTION, data );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            while( vActionList.size() > 0 )
                vWaitFunction.wait();
        }

        Object obj = stack.remove( data.toString() );
        if( obj != null && obj instanceof Exception )
        	throw (Exception) obj;

        // The result must be a Character.
        return ((Character)obj).charValue();
    }

    public synchronized String eval_String_Perl_Function( Object[] data ) throws Exception
    {
        if( initCounter <= 0 )
            return null;

        if( data.length < 2 )
        {
            System.err.println( "ERROR ePJNI-11: Function data set with runPerlFunction is invalid!" );
            return null;
        }

        data[0] = packageName( (String)data[0] );

        add_to_list( _EVAL_PERL_FUNCTION, data );

        synchronized( vWaitFunction )
        {
            vWaitFunction.notifyAll();
            while( vActionList.size() > 0 )
                vWaitFunction.wait();
        }

        Object obj = stack.remove( data.toString() );
        if( obj != null && obj instanceof Exception )
        	throw (Exception) obj;

        // Any non-null result type is accepted and converted with toString. A missing result
        // throws NullPointerException.
        return obj.toString();
    }

    public void run()
    {
        if( OBJBASE != null )
            OBJBASE.registerThread( Thread.currentThread(), true );

        boolean bRunning = true;
        while( bRunning )
        {
            try {
                // The queue is drained without holding vWaitFunction. Callers add entries, then
                // notify and wait on it until the queue is empty.
                while( vActionList.size() > 0 )
                {
                    if( vActionList.get(0).equals( _INIT_EPERLJNI ) )
                    {
                        // The counter is raised before the call, so _init_ePerlJNI sees 1 on the
                        // first init and skips later ones.
                        initCounter++;
                        _init_ePerlJNI();
                    }
                    else if( vActionList.get(0).equals( _INIT_EPERLJNI_A ) )
                    {
                        initCounter++;
                        _init_ePerlJNI( (String[])vArgumentList.get(0) );
                    }
                    else if( vActionList.get(0).equals( _EXIT_EPERLJNI ) )
                    {
                        // If the counter is still above zero, this exit only lowers it, and the
                        // entry is removed at the end of the loop like any other.
                        initCounter--;

                        if( initCounter <= 0 )
                        {                     
                            bRunning = false;
                            bPerlShellRan = false;
                            exitPerl();
                            // The entry is removed here because the break below skips the removal
                            // at the end of the loop.
                            remove_from_list( 0 );
                            
                            break;
                        }
                    }
                    else if( vActionList.get(0).equals( _EXECUTE_PERL_SCRIPT ) )
                    {
                        //TODO:!!! For now only one perl script is allowed to run
                        //every script runs in the same context. There is no way to
                        //separate for now!!!
                        if( !bPerlShellRan )
                        {
                            bPerlShellRan = true;

                            // The worker chooses the byte-array or String native by whether the
                            // argument is a PocketBuffer.
                            if( vArgumentList.get(0) instanceof PocketBuffer )
                                executePerlBuffer( ((PocketBuffer)vArgumentList.get(0)).m_buffer );
                            else
                                executePerlScript( (String)vArgumentList.get(0) );
                        }
                    }
                    else if( vActionList.get(0).equals( _EVAL_PERL_FILE ) )
                    {
                        //TODO:!!! Should make checks for already evaluated perl files
                        _evalPerlFile( (String[])vArgumentList.get(0) );
                    }
                    else if( vActionList.get(0).equals( _EVAL_PERL_BUFFER ) )
                    {
                        //TODO:!!! Should make checks for already evaluated perl files
                        _evalPerlBuffer( (Object[])vArgumentList.get(0) );
                    }
                    else if( vActionList.get(0).equals( _EVAL_PERL_FUNCTION ) )
                    {
                        // The result or the exception lands in stack for the waiting caller to
                        // read.
                        _runPerlFunction( (Object[])vArgumentList.get(0) );
                    }

                    // The head entry is removed only after its action has returned, so the lists
                    // stay paired.
                    remove_from_list( 0 );
                }

                synchronized( vWaitFunction )
                {
                    // Wakes every thread waiting on vWaitFunction, including callers that queued
                    // several entries. The worker waits only while it is still running and nothing
                    // was queued during the pass, and the next caller's notify wakes it.
                    vWaitFunction.notifyAll();
                    if( bRunning && vActionList.size() == 0 )
                        vWaitFunction.wait();
                }
            } catch( InterruptedException e ) { 
            	// Interruption resets the counter to zero before native Perl is shut down, so
            	// later calls on this instance return without queueing.
            	initCounter = 0;
                exitPerl();
                // an interrupted perl thread shuts down
                break;
            } catch (Exception e)
            {
                // Any other exception is printed, the entry that threw is removed, and the loop
                // continues with the next one.
                System.err.println( "ERROR ePJNI-12: From perl thread" );
                e.printStackTrace( System.err );
                remove_from_list( 0 );
            }
        }

        if( FlowConstants.isDebugIntermidate() )
            System.out.println( "MSG ePJNI-1: " + Thread.currentThread().getName() + " is now dead" );

        // Clearing this lets the next constructor start a fresh worker.
        perlThread = null;
    }

    private void _init_ePerlJNI()
    {
        // Only the first counted init starts the interpreter. A negative native return is reported
        // but not thrown.
        if( initCounter > 1 )
            return;

        if( initPerlEmbedded() < 0 )
            System.err.println( "ERROR ePJNI-13: Error in _init_ePerlJNI()" );
    }

    private void _init_ePerlJNI( String[] arg )
    {
        if( initCounter > 1 )
            return;

        // A negative return from the native call is reported on standard error and nothing is
        // thrown.
        if( initPerl( arg.length, arg ) < 0 )
            System.err.println( "ERROR ePJNI-14: Error in _init_ePerlJNI()" );
    }

    private void _evalPerlFile( String[] arg )
    {
        // arg[0] is the code and arg[1] is the package name.
        evalPerlFile( arg[0], arg[1] );
    }

    private void _evalPerlBuffer( Object[] arg )
    {
        if( arg[0] instanceof PocketBuffer )
            evalPerlBuffer( ((PocketBuffer)arg[0]).m_buffer, (String) arg[1] );
        else
            evalPerlScript( (String) arg[0], (String) arg[1] );
    }

    private void _runPerlFunction( Object[] data )
    {
    	// The same length rule the public callers check is applied here as well.
    	if( data.length < 2 )
    		return;
    		
        try {
            Object result = evalPerlFunction( data );

            // A null result stores nothing, so the caller gets null, or a failed cast in the typed
            // variants.
            if( result != null )
                stack.put( data.toString(), result );
        } catch( Exception e ) {
            // The exception is stored under the same key so that the caller rethrows it after
            // waking.
            stack.put( data.toString(), e );
        }
    }

    private void add_to_list( String key, Object data )
    {
        // Both lists grow together, so the argument for the key at index i is always at index i.
        vActionList.add( key );
        vArgumentList.add( data );

        // After a final exit has ended the worker, only an init gets this far, and a new worker is
        // started to process it.
        if( perlThread == null )
        {
            perlThread = new Thread( this, "IP Toolbench's Internal Perl Thread" );
            perlThread.start();
        }
    }

    private void remove_from_list( int pos )
    {
        // Removing from both lists keeps them aligned, and run always passes 0 to take the head
        // entry.
        vActionList.remove( pos );
        vArgumentList.remove( pos );
    }

    // ePerl JNI Implementation Routines
    protected native int initPerl(int argc, String[] argv);
    /**
     * These are implemented in a native library. The instance natives are called only from the
     * worker thread in this class.
     */
    protected native int initPerlEmbedded();
    protected native void exitPerl();
    protected native void executePerlScript(String script);
    protected native void executePerlBuffer(byte[] script);
    protected native void evalPerlFile(String script,String name);
    protected native void evalPerlScript(String script,String name);
    protected native void evalPerlBuffer(byte[] script,String name);
    protected native Object evalPerlFunction(Object[] data);

    /**
     * These static natives are not called anywhere in this class.
     */
    public static native String decryptPerlBuffer(byte[] perl_code);
    public static native String decryptPerlFile(String filename);

    /**
     * Holds a byte array in the argument queue so that run and _evalPerlBuffer can choose the
     * byte-array natives with instanceof.
     */
    private class PocketBuffer
    {
        public byte[] m_buffer = null;

        public PocketBuffer( byte[] b )
        {
            m_buffer = b;
        }
    }
}
