/*
 * A plug-in's frame, as the flow manager hands it out; the library's caller implements it.
 */
package altera.ipbu.flowbase.plugin;

public interface PluginFrameInterface
{
}
