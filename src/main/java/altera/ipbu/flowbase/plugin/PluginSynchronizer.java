/*
 * The flow manager's plug-in synchronizer, handed out by FLOWBASE.getPluginManager.
 */
package altera.ipbu.flowbase.plugin;

public class PluginSynchronizer
{
}
