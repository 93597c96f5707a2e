/*
 * A plug-in's user interface, as the flow manager hands it out; the library's caller implements it.
 */
package altera.ipbu.flowbase.plugin;

public interface PluginUIInterface
{
}
