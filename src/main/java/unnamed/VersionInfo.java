/*
 * Gathers the application, Java, JavaFX and platform version strings into one object and formats
 * them as labelled lines. getInstance keeps one instance per package name, so the constructor runs
 * once for each package. The constructor reads system properties and the package's implementation
 * version, then refines the platform: on macOS it maps the version prefix to a release name, on
 * other Unix it runs an os-version script under basePath, and on Windows it parses the output of
 * "ver". Command failures are ignored and leave the name, version and architecture fallback.
 */
package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;

public final class VersionInfo{

    /**
     * Captures the text inside "[version ...]" anywhere in the input, ignoring case; "X [Version
     * 1.2.3]" yields "1.2.3".
     */
    private static final Pattern versionPattern = Pattern.compile(".*\\[version (.+)\\].*", Pattern.CASE_INSENSITIVE);

    public String appVersion;
    public String javaVersion;
    public String javafxVersion;
    public String platform;
    private String product;

    private VersionInfo(String packageName, String basePath) {
        this.javafxVersion = System.getProperty("javafx.runtime.version");
        String implementationVersion = this.getClass().getClassLoader().getDefinedPackage(packageName).getImplementationVersion();
        // Uses "-" when the package manifest gives no implementation version.
        this.appVersion = implementationVersion == null ? "-" : implementationVersion;
        this.javaVersion = System.getProperty("java.runtime.version");
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String osArch = System.getProperty("os.arch");
        String platformText = "";
        if (SystemUtils.IS_OS_UNIX) {
            if (SystemUtils.IS_OS_MAC) {
                // Prefixes are tested in order, and any other version, such as 11.x, becomes plain
                // "macOS"; the raw version is still appended later.
                if (osVersion.startsWith("10.7")) {
                    osName = "Mac OS X Lion";
                } else if (osVersion.startsWith("10.8")) {
                    osName = "OS X Mountain Lion";
                } else if (osVersion.startsWith("10.9")) {
                    osName = "OS X Mavericks";
                } else if (osVersion.startsWith("10.10")) {
                    osName = "OS X Yosemite";
                } else if (osVersion.startsWith("10.11")) {
                    osName = "OS X El Capitan";
                } else if (osVersion.startsWith("10.12")) {
                    osName = "macOS Sierra";
                } else if (osVersion.startsWith("10.13")) {
                    osName = "macOS High Sierra";
                } else if (osVersion.startsWith("10.14")) {
                    osName = "macOS Mojave";
                } else {
                    osName = "macOS";
                }
            } else {
                // Other Unix systems: ask the bundled os-version script for a description
                try {
                    // Prefers a script directly under basePath, else the one in its bin folder;
                    // the trimmed standard output becomes the platform text.
                    if ((new File(basePath + "/os-version")).isFile()) {
                        platformText = IOUtils.toString((new ProcessBuilder(new String[]{basePath + "/os-version"})).start().getInputStream()).trim();
                    } else {
                        platformText = IOUtils.toString((new ProcessBuilder(new String[]{basePath + "/bin/os-version"})).start().getInputStream()).trim();
                    }
                } catch (Exception ignored) {
                    ;
                }
            }
        } else if (SystemUtils.IS_OS_WINDOWS) {
            // Take the OS version from the output of "ver"
            try {
                // Newlines are removed so the pattern can match output that spans lines.
                platformText = IOUtils.toString((new ProcessBuilder(new String[]{"cmd.exe", "/c", "ver"})).start().getInputStream()).replaceAll("\n", "");
                Matcher matcher;
                if ((matcher = versionPattern.matcher(platformText)).find()) {
                    osVersion = matcher.group(1);
                }

                // Cleared so that Windows always takes the composed name, version and architecture
                // string, with the parsed version.
                platformText = "";
            } catch (Exception ignored) {
                ;
            }
        }

        // Script output wins when non-empty; otherwise the result looks like "macOS, 10.15.7,
        // x86_64".
        if (platformText.length() > 0) {
            this.platform = platformText;
        } else {
            this.platform = osName + ", " + osVersion + ", " + osArch;
        }

    }

    @Override
    public final String toString() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("App Version: " + this.appVersion + "\n");
        buffer.append("Java Version: " + this.javaVersion + "\n");
        buffer.append("JavaFX Version: " + this.javafxVersion + "\n");
        buffer.append("Platform: " + this.platform + "\n");
        buffer.append("Product: " + this.product);
        return buffer.toString();
    }
    
    private static Map<String, VersionInfo> instances = new HashMap<>();
    
    /**
     * Synchronized because the HashMap is shared; basePath matters only on the first call for each
     * package name.
     */
    public static synchronized VersionInfo getInstance(String packageName, String basePath) {
        VersionInfo info;
        if ((info = instances.get(packageName)) == null) {
            info = new VersionInfo(packageName, basePath);
            instances.put(packageName, info);
        }

        return info;
    }
}
