/*
 * The netlist, as the model hands it out under "NetlistInterface"; the library's caller implements it.
 */
package altera.ipbu.flowbase.netlist;

public interface NetlistInterface
{
}
