/*
 * Holds one robot's settings and turns them into a Robot. The static load prepares the per-user
 * folder, moving files from an older folder into it when one exists, seeds the user properties
 * file from the defaults file in the working directory, and merges the user file into the
 * defaults. It then copies the bundled coding files into the documents folder, moves matching
 * edbot files into a backup folder, and records the folder paths as properties. The resulting
 * Environment is also kept in a static field.
 */
package unnamed;

import com.esotericsoftware.wildcard.Paths;
import com.altavan.util.WinFolder;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Configuration of a robot, and loading of the Edbot environment.
 */

public final class EdbotConfig {
    
    public String name;
    public boolean bypass;
    public boolean broadcast;
    public boolean startupConnect;
    public RobotModel model;
    public String bluetoothAddress;
    public String motionFile;
    public LicenceKey key;
    public SpeechEngine synthesiser;
    public RobotPane pane;
    
    //--------------------------------------------------------------------------

    @SneakyThrows
    public static Environment load() {

        final char separator = File.separatorChar;
        final String homePath = System.getProperty("user.dir");
        // The defaults file sits in the working directory and also seeds the user copy on first
        // run.
        final String configSource = homePath + separator + "edbot.properties";
        final String configFile;
        final String userPath;
        final String documents;
        
        if (SystemUtils.IS_OS_WINDOWS) {
            userPath  = WinFolder.knownFolderPath(KnownFolder.ROAMING_APP_DATA) + separator + "Example Maker" + separator + "Edbot";
            configFile = userPath + separator + "cfg" + separator + "edbot.properties";
            File currentPath = new File(userPath);
            File userFolder = new File(System.getProperty("user.home") + separator + ".edbot");
            
            final String programData = System.getenv("PROGRAMDATA");
            // Without PROGRAMDATA, load fails through SneakyThrows before any folder is touched.
            if (programData == null) throw new IOException("Missing PROGRAMDATA environment variable");
            final String programFolders = programData + separator + "Example Maker" + separator + "Edbot";
            File systemFolder = new File(programFolders);
            
            // Only one older folder is moved per run, the home-directory one before the
            // ProgramData one. Copying runs before deleting, and a failed delete is only printed,
            // so the copy runs again next time and overwrites only files that are older.
            if (userFolder.exists()) {
                copyRecursively(userFolder, currentPath); // migrate to user folders
                try {
                    FileUtils.deleteDirectory(userFolder);
                } catch (IOException e) {
                    System.out.println("Failed to remove redundant folder " + userFolder);
                }
            } else if (systemFolder.exists()) {
                copyRecursively(systemFolder, currentPath); // migrate to user folders
                try {
                    FileUtils.deleteDirectory(systemFolder);
                } catch (IOException e) {
                    System.out.println("Failed to remove redundant folder " + systemFolder);
                }
            } else if (!currentPath.exists()) {
                // A fresh install with no older folder gets empty cfg and log folders.
                new File(userPath + separator + "cfg").mkdirs();
                new File(userPath + separator + "log").mkdirs();
            }
            documents = WinFolder.knownFolderPath(KnownFolder.DOCUMENTS);
        } else {
            userPath  = System.getProperty("user.home") + separator + ".edbot";
            configFile = userPath + separator + "cfg" + separator + "edbot.properties";
            
            if (!(new File(userPath)).exists()) {
                new File(userPath + separator + "cfg").mkdirs();
                new File(userPath + separator + "log").mkdirs();
            }
            
            documents = System.getProperty("user.home") + separator + "Documents";
        }
        
        File file = new File(configFile);
        // The user file is created only when missing, so user edits are never overwritten by the
        // defaults.
        if (!file.exists()) FileUtils.copyFile(new File(configSource), file);
        
        properties = new Environment(configSource);
        properties.load();
        Environment userProps = new Environment(configFile);
        userProps.load();
        
        // Both files are loaded first; then the user file is merged into the defaults object,
        // which load returns.
        properties.merge(userProps);
        
        final String codingFolder = documents + separator + "Edbot";
        File destination = new File(codingFolder);
        try {
            // A failed copy is printed and loading continues; copyRecursively only overwrites
            // files older than the source.
            copyRecursively(new File(homePath + separator + "coding"), destination);
        } catch (IOException e) { 
            e.printStackTrace();
        }
        
        // Back up and remove coding files named edbot_* or Edbot*.java
        
        try {
            Paths wildcard = new Paths();
            // Matches edbot_*.* and Edbot*.java at any depth, excluding _backup so files already
            // backed up are not matched again.
            wildcard.glob(codingFolder, "**/edbot_*.*", "**/Edbot*.java", "!_backup/**");
            if (!wildcard.isEmpty()) {
                // Copy then delete moves the matched files into _backup under the coding folder.
                wildcard.copyTo(codingFolder + "/_backup");
                wildcard.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // These are set after the merge, so they replace any values of the same keys from either
        // file.
        properties.setProperty("edbot.home", homePath);
        properties.setProperty("edbot.cfg", userPath + separator + "cfg");
        properties.setProperty("edbot.log", userPath + separator + "log");
        properties.setProperty("edbot.coding", codingFolder);
        
        return properties;
    }
    
    //--------------------------------------------------------------------------
    
    private static void copyRecursively(File source, File target) throws IOException {
        // Directories are recreated and walked; a file is copied only when the target is missing
        // or the source is newer, e.g. source time 200 over target time 100 copies, equal times
        // skip.
        if (source.isDirectory()) {
            if (!target.exists()) target.mkdirs();
            for (String subfolder : source.list()) copyRecursively(new File(source, subfolder), new File(target, subfolder));
        } else if (!target.exists() || source.lastModified() > target.lastModified()) {
            FileUtils.copyFile(source, target);
        }
    }
    
    //--------------------------------------------------------------------------
    
    public final Robot toRobot() {
        // Without a model no robot can be built, so null is returned.
        if (model == null) return null;
        try {
            final Robot robot = model.createRobot(false);
            robot.setName(name);
            robot.setBypass(bypass);
            robot.setBroadcast(broadcast);
            robot.setStartupConnect(startupConnect);
            robot.setBluetoothAddress(bluetoothAddress);
            robot.setMotionFile(motionFile);
            robot.setLink(key);
            robot.setVoiceSettings(synthesiser);
            return robot;
        } catch (Exception e) {
            Logger.getLogger("appLogger").error("Failed to create the robot " + name, e);
            return null;
        }
    }
    
    //--------------------------------------------------------------------------

    public final boolean hasName() { return name != null; }
    
    //--------------------------------------------------------------------------
    
    private static Environment properties;
}
