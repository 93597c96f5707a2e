/*
 * Holds the shared constants for the wizard flow: configuration section paths and keys, initial
 * sizes, UI colours and fonts, command tokens, the per-user settings location and two UDI version
 * numbers. Section paths are built as "MEGACORE/<key>" or "IP_Toolbench_SETTINGS/<name>" from the
 * bare key constants, so a path and its key stay in step. Because every String built only from
 * literals and other constants here is a compile-time constant, Java inlines it into the classes
 * that use it; changing one means recompiling those callers as well. FLOWBASE hands out one shared
 * DATABASE instance.
 */
package altera.ipbu.flowbase;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;

public class DATABASE
{
    public static final String WIZARD_MAIN = "MEGACORE";
    public static final String WIZARD_USERSETTINGS_KEY = "USER_SETTINGS";
    /**
     * Full path of the user settings section, "MEGACORE/USER_SETTINGS"; the bare key is kept
     * separately for lookups made relative to the MEGACORE node.
     */
    public static final String WIZARD_USER_DATA_SECTION = WIZARD_MAIN+"/"+WIZARD_USERSETTINGS_KEY;
    public static final String WIZARD_NETLIST_KEY = "NETLIST_SECTION";
    public static final String WIZARD_NETLIST_SECTION = WIZARD_MAIN+"/"+WIZARD_NETLIST_KEY;
    public static final String WIZARD_TITLE_KEY = "title";
    public static final String WIZARD_SHORTTITLE_KEY = "short_title";
    /**
     * WIZARD_SHORTTITLE is "MEGACORE/short_title" and WIZARD_TITLE below is "MEGACORE/title".
     */
    public static final String WIZARD_SHORTTITLE = WIZARD_MAIN+"/"+WIZARD_SHORTTITLE_KEY;
    public static final String WIZARD_TITLE = WIZARD_MAIN+"/"+WIZARD_TITLE_KEY;
    public static final String WIZARD_VERSION_KEY = "version";
    public static final String WIZARD_BUILD_KEY = "build";
    public static final String WIZARD_BUILD = WIZARD_MAIN+"/"+WIZARD_BUILD_KEY;
    public static final String WIZARD_IPTBVERSION_KEY = "iptb_version";
    public static final String WIZARD_FORMATVERSION_KEY = "format_version";
    /**
     * Unlike most entries, vendor, image and ampp_core have no separate key constant; the child
     * name appears only inside the full path.
     */
    public static final String WIZARD_VENDOR = WIZARD_MAIN+"/"+"vendor";
    public static final String WIZARD_VERSION = WIZARD_MAIN+"/"+WIZARD_VERSION_KEY;
    public static final String WIZARD_FORMATVERSION = WIZARD_MAIN+"/"+WIZARD_FORMATVERSION_KEY;
    public static final String WIZARD_IPTBVERSION = WIZARD_MAIN+"/"+WIZARD_IPTBVERSION_KEY;
    public static final String WIZARD_IMAGE = WIZARD_MAIN+"/"+"image";
    public static final String WIZARD_AMPPCORE = WIZARD_MAIN+"/"+"ampp_core";
    public static final String WIZARD_BUTTONPANEL_KEY = "BUTTON_PANEL";
    /**
     * From here to WIZARD_TASK_KEY these are bare element names with no "MEGACORE/" prefix, so
     * they are meant to be joined to a parent path by the caller.
     */
    public static final String WIZARD_NETLISTCOMMON_KEY = "STATIC_SECTION";
    public static final String WIZARD_ACTIVECORE_KEY = "active_core";
    public static final String WIZARD_NETLISTPRIVATES_KEY = "PRIVATES";
    public static final String WIZARD_NETLISTPORTS_KEY = "PORTS";
    public static final String WIZARD_NETLISTCONSTANTS_KEY = "CONSTANTS";
    public static final String WIZARD_NETLISTFILES_KEY = "FILES";
    public static final String WIZARD_NETLISTLIBRARIES_KEY = "LIBRARIES";
    public static final String WIZARD_LIBRARY_KEY = "LIBRARY";
    public static final String WIZARD_NAMESPACE_KEY = "NAMESPACE";
    public static final String WIZARD_PRIVATE_KEY = "PRIVATE";
    public static final String WIZARD_PORT_KEY = "PORT";
    public static final String WIZARD_CONSTANT_KEY = "CONSTANT";
    public static final String WIZARD_FILE_KEY = "FILE";
    public static final String WIZARD_TASK_KEY = "TASK";
    /**
     * Yields "MEGACORE/PLUGIN_SECTION"; WIZARD_PLUGIN_KEY names the entries within it.
     */
    public static final String WIZARD_PLUGIN_SECTION = WIZARD_MAIN+"/"+"PLUGIN_SECTION";
    public static final String WIZARD_PLUGIN_KEY = "PLUGIN";
    public static final String WIZARD_JARFILES_KEY = "JAR_FILES";
    public static final String WIZARD_JARFILES_SECTION = WIZARD_MAIN+"/"+WIZARD_JARFILES_KEY;

    /**
     * Root of the global settings tree, kept apart from the per-wizard MEGACORE tree; the browser
     * and file-map sections below hang off it.
     */
    public static final String GLOBAL_SETTINGSTOP = "IP_Toolbench_SETTINGS";
    public static final String GLOBAL_BROWSERSETTINGS_SECTION = GLOBAL_SETTINGSTOP+"/"+"BROWSER";
    public static final String GLOBAL_FILESETTINGS_SECTION = GLOBAL_SETTINGSTOP+"/"+"FILE_MAP";
    public static final String LINKTO_KEY = "link_to";
    public static final String GUINEVERE_PLUGIN_ID = "gui_plugin_id";

    public static final int SYMBOL_PANEL_HEIGHT = 105;
    /**
     * Dimension has public mutable fields, so this one shared instance must not be resized by a
     * caller, or every other user of the constant sees the change.
     */
    public static final Dimension BUTTON_PANEL_SIZE = new Dimension(600,40);
    
    /**
     * Starting sizes for storage and netlist collections; they are not limits.
     */
    public static final int RUNTIME_STORAGE_INITIAL_CAP = 25;
    public static final int NETLIST_PRIVATE_INITIAL_CAP = 50;
    public static final int NETLIST_CONSTANT_INITIAL_CAP = 50;
    public static final int NETLIST_FILE_INITIAL_CAP = 50;
    public static final int NETLIST_PORT_INITIAL_CAP = 50;
    public static final int NETLIST_CONNECTION_INITIAL_CAP = 50;
    public static final int LOADED_CLASS_LIST_INITIAL_CAP = 100;

    /**
     * Follows the platform's control colour rather than a fixed RGB, and TASK_LIST_BACKGROUND
     * reuses it, so both track the desktop look.
     */
    public static final Color DEFAULT_BACKGROUND = SystemColor.control;
    public static final Color HTML_BACKGROUND = new Color(216,216,216);
    public static final Color TASK_LIST_BACKGROUND = DEFAULT_BACKGROUND;
    public static final Color DEFAULT_FOREGROUND = StaticValues.BLACK;
    /**
     * TASK_FOCUS_COLOR and SIDE_PANEL_BACKGROUND share the same RGB (0,0,153), and both pair with
     * white text or foreground.
     */
    public static final Color TASK_FOCUS_COLOR = new Color(0,0,153);
    public static final Color TASK_FOCUS_TEXT_COLOR = StaticValues.WHITE; 
    public static final Color SIDE_PANEL_COLOR = StaticValues.WHITE;
    public static final Color SIDE_PANEL_BACKGROUND = new Color(0,0,153);

    /**
     * "SansSerif" and "Serif" are Java logical font names that every JVM maps to an installed
     * face.
     */
    public static final Font TOP_TITLE_FONT = new Font("SansSerif",Font.BOLD,24);
    public static final Font TOP_VERSION_FONT = new Font("SansSerif",Font.BOLD,16);
    public static final Font SIDE_TITLE_FONT = new Font("SansSerif",Font.BOLD,14);
    public static final Font CONTROL_FONT_MONO = new Font("Serif",Font.PLAIN,12);
    public static final Font CONTROL_FONT_MONO_BOLD = new Font("Serif",Font.BOLD,12);
    public static final Font CONTROL_FONT = new Font("SansSerif",Font.PLAIN,12);
    public static final Font CONTROL_FONT_BOLD = new Font("SansSerif",Font.BOLD,12);
    public static final Font CONTROL_FONT_SMALL = new Font("SansSerif",Font.PLAIN,10);
    public static final Font CONTROL_FONT_SMALL_BOLD = new Font("SansSerif",Font.BOLD,10);
    public static final Font SYMBOL_FONT_SMALL = new Font("Serif",Font.PLAIN,9);
    public static final Font SYMBOL_FONT_LARGE = new Font("SansSerif",Font.BOLD,11);
    public static final Font MESSAGE_FONT = new Font("SansSerif",Font.PLAIN,10);
    public static final Font TREE_FONT = new Font("SansSerif",Font.PLAIN,11);
    /**
     * "Helvetica" is a physical face name; where it is not installed, AWT substitutes its default
     * font.
     */
    public static final Font BROWSER_FONT = new Font("Helvetica",Font.PLAIN,11);
    public static final Font REPORT_FONT = new Font("SansSerif",Font.PLAIN,11);

    public static final String CANCEL = "_CANCEL";
    public static final String EXIT = "_EXIT";
    public static final String CROSS = "_CROSS";

    /**
     * Unlike the literal keys above, this path and REG_FILE depend on FlowConstants values for the
     * user's home directory and file separator, giving <home><sep>.ipToolbench<sep>.registy.xml.
     */
    public static final String BASE_DIR = FlowConstants.USER_HOME+FlowConstants.FILE_SEPARATOR+".ipToolbench";
    public static final String REG_FILE = BASE_DIR+FlowConstants.FILE_SEPARATOR+".registy.xml";

    public static final int UDI_VERSION_IN = 12;
    public static final int UDI_VERSION_OUT = 11;

}
