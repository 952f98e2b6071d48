/*
 * Loads a native library by name with ABI-specific fallbacks: first the plain name, then
 * name_<abi> for each ABI the device reports, in its order, then name_armeabi. When all of these
 * fail, it throws an UnsatisfiedLinkError listing the device ABIs and the files in the app's
 * private lib directory whose names start with the library name.
 */
package com.netease.LSMediaCapture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 由于不同的机器有不同的arch，
 * 因此，需要根据{@link Build#SUPPORTED_ABIS}加载不同的so。
 *
 * 该工具类帮助开发者避免加载错误
 */
public class Utils {

    @SuppressLint("NewApi")
    public static void loadLibrary(Context context, String libraryName) throws UnsatisfiedLinkError {
        try {
            System.loadLibrary(libraryName);
        } catch (UnsatisfiedLinkError error) {
            boolean loadSuccess = false;
            String[] supportedABIs = null;
            // SUPPORTED_ABIS exists from API 21; older devices fall back to the single
            // Build.CPU_ABI value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                supportedABIs = Build.SUPPORTED_ABIS;
            }
            if (supportedABIs == null) {
                supportedABIs = new String[1];
                supportedABIs[0] = Build.CPU_ABI;
            }

            /** 优先加载与之最接近的库*/
            for (String abi : supportedABIs) {
                String newLibraryName = libraryName + "_" + abi;
                try {
                    System.loadLibrary(newLibraryName);
                    loadSuccess = true;
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
                // Stops at the first ABI that loads, so earlier, preferred entries win.
                if (loadSuccess) break;
            }

            /** 如果最接近的库都没有
             * 则加载默认库，armeabi库*/
            if (!loadSuccess) {
                // Tried even when armeabi was already in the ABI list, so it may be attempted
                // twice.
                String newLibraryName = libraryName + "_" + "armeabi";
                try {
                    System.loadLibrary(newLibraryName);
                } catch (UnsatisfiedLinkError e) {
                    StringBuilder abiBuilder = new StringBuilder(" Supported ABI[ ");
                    for (String abi : supportedABIs) {
                        abiBuilder.append(abi).append(" ");
                    }
                    abiBuilder.append("]");

                    // print available library
                    StringBuilder libraryBuilder = new StringBuilder(" Available library[ ");
                    // The context is used only here, to list candidate files for the error
                    // message.
                    Set<String> availableLibrary = findAvailableLibrary(context, libraryName);
                    for (String name : availableLibrary) {
                        libraryBuilder.append(name).append(" ");
                    }
                    libraryBuilder.append("]");

                    throw new UnsatisfiedLinkError("Can not load "
                            + libraryName
                            + " library. "
                            + "\n"
                            + abiBuilder
                            + libraryBuilder
                            + "\nPlease use lib"
                            + libraryName
                            + "_{@link #Build.SUPPORTED_ABIS}.so");
                }
            }
        }
    }

    /**
     * 查找可用的库
     */
    private static Set<String> findAvailableLibrary(Context context, String libraryName) {
        Set<String> availableLibraries = new HashSet<>();
        try {
            // Context.getDir creates this private directory if it is absent.
            String libraryPath = context.getDir("lib", Context.MODE_PRIVATE).getAbsolutePath();
            if (!TextUtils.isEmpty(libraryPath)) {
                File file = new File(libraryPath);
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    // listFiles returns null on an I/O error; an empty set is returned then.
                    if (files == null) return availableLibraries;
                    for (File library : files) {
                        String name = library.getName();
                        // Prefix match, so foo also picks up a file named foobar.so.
                        if (name.startsWith(libraryName)) {
                            availableLibraries.add(name);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return availableLibraries;
    }
}
