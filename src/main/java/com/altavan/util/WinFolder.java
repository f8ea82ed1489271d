package com.altavan.util;

import org.apache.commons.lang3.SystemUtils;

import unnamed.KnownFolder;
import unnamed.NativeLoader;

/**
 * Gets the full path of a Windows known folder. The path is looked up by a
 * native helper library using the folder's GUID. An empty result from the
 * library means the lookup failed.
 */

public class WinFolder {
    
    //--------------------------------------------------------------------------
    
    static {
        // The native library is loaded only on Windows. Elsewhere the first call to getfolder
        // fails with UnsatisfiedLinkError, because nothing is linked.
        if (SystemUtils.IS_OS_WINDOWS) {
            final String libraryFilePath;
            final String dataModel = System.getProperty("sun.arch.data.model");
            // The library must match the bitness of the running JVM. "64" selects the x64 build,
            // and any other value selects x86.
            if (dataModel.equals("64")) libraryFilePath = "/util-x64.dll";
            else                        libraryFilePath = "/util-x86.dll";
            try {
                NativeLoader.load(libraryFilePath);
            } catch (Exception ex) {
            }
        }
    }
    
    private native static String getfolder(
        int d, short s1, short s2, 
        byte  b1, byte  b2, byte  b3, byte  b4, byte b5, byte b6, byte b7, byte b8
    );
    
    /**
     * Gets the full path for the specified folder. Returns null if a failure
     * occurs.
     */
    public static String knownFolderPath(KnownFolder folder) {
        // The GUID is passed field by field: data1 as an int, data2 and data3 as shorts, and data4
        // as eight bytes in order.
        final String path = getfolder(
            folder.data1, folder.data2, folder.data3, 
            folder.data4[0], folder.data4[1], 
            folder.data4[2], folder.data4[3],
            folder.data4[4], folder.data4[5],
            folder.data4[6], folder.data4[7]
        );
        // The library returns an empty string on failure, which is mapped to null here.
        return path.isEmpty() ? null : path;
    }
}
