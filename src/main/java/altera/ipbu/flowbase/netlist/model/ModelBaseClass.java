/*
 * The flow's model; the library's caller extends it. Objects of the model are looked up by name,
 * FLOWBASE.getNetlist asks for the one registered under "NetlistInterface".
 */
package altera.ipbu.flowbase.netlist.model;

public abstract class ModelBaseClass
{
    public abstract Object getNextGenerationObject(String name);
}
