/*
 * Loads a native library that travels with the classes: the file named System.mapLibraryName(jarName)
 * is found through the class loader, copied to a temporary file (a resource inside a jar can't be
 * loaded in place) and loaded from there.
 */
package altera.ipbu.flowbase;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class LinkJNI
{
    /**
     * Returns 0 once the library is loaded, -1 when the loader can't find it and -2 when it does
     * not load; both failures print an ERROR line on standard error.
     */
    public static int initNatives(ClassLoader cl, String jarName)
    {
        String libName = System.mapLibraryName(jarName);
        URL url = cl.getResource(libName);
        if( url == null )
        {
            System.err.println("ERROR LJNI-1: Native library " + libName + " not found");
            return -1;
        }
        try( InputStream in = url.openStream() )
        {
            File tmp = File.createTempFile(jarName, libName);
            tmp.deleteOnExit();
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(tmp.getAbsolutePath());
            return 0;
        } catch( Exception | UnsatisfiedLinkError e ) {
            System.err.println("ERROR LJNI-2: Native library " + libName + " does not load: " + e);
            return -2;
        }
    }
}
