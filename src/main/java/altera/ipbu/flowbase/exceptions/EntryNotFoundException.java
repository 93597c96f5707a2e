/*
 * Thrown by the flow manager when it has no entry for a name it is asked to create.
 */
package altera.ipbu.flowbase.exceptions;

public class EntryNotFoundException extends Exception
{
    public EntryNotFoundException(String message)
    {
        super(message);
    }
}
