// Stand-in for the shared utility library com.tencent.component; only the members this project calls.
package com.tencent.component.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * CPU facts.
 */
public class CpuUtils {

    private static final Pattern CPU_DIR = Pattern.compile("cpu[0-9]+");

    /**
     * Number of CPU cores: the cpuN entries under /sys/devices/system/cpu (cores that are offline
     * count too), or the processors available to the VM when that cannot be read.
     */
    public static int getNumCores() {
        try {
            File[] cpus = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return CPU_DIR.matcher(pathname.getName()).matches();
                }
            });
            if (cpus != null && cpus.length > 0) {
                return cpus.length;
            }
        } catch (SecurityException ignored) {
        }
        return Runtime.getRuntime().availableProcessors();
    }
}
