/*
 * The flow manager's state machine, which holds the settings, storage, model, wizard data and
 * report of the flow. The library's caller implements it.
 */
package altera.ipbu.flowbase.flowmanager;

import altera.ipbu.flowbase.netlist.model.ModelBaseClass;

public interface StateMachineInterface
{
    public RegistryInterface getRegistryInterface();
    public RuntimeStorageInterface getRuntimeStorageInterface();
    public ModelBaseClass getModel();
    public UserDataInterface getWizardDataObject();
    public DebugInterface getReportObject();
}
