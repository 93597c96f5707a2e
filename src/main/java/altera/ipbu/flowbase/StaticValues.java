/*
 * Fixed colours shared by the flow's constants.
 */
package altera.ipbu.flowbase;

import java.awt.Color;

public class StaticValues
{
    public static final Color BLACK = Color.BLACK;
    public static final Color WHITE = Color.WHITE;
}
