/*
 * The shared objects of the flow, as the embedded Perl runner sees them: it registers its worker
 * thread here.
 */
package altera.ipbu.flowbase;

public interface SharedObjectsInterface
{
    public void registerThread(Thread thrd, boolean check);
}
