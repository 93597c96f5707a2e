/*
 * The flow's runtime storage, as the flow manager hands it out; the library's caller implements it.
 */
package altera.ipbu.flowbase.flowmanager;

public interface RuntimeStorageInterface
{
}
