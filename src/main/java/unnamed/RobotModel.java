package unnamed;

import com.altavan.edbot.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base for robot models.
 */
public abstract class RobotModel implements Comparable
{
   private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("appLogger");
   private static final org.apache.log4j.Logger msg = org.apache.log4j.Logger.getLogger("msgLogger");

   public String modelId;
   public String displayName;
   public String variant;
   private List<String> variants;

   /**
    * Both catalogues stay null until ensureLoaded fills them on first use, and every public lookup
    * calls it first.
    */
   private static Map<String, RobotModel> modelsById = null;
   private static Map<String, RobotModel> variantModels = null;

   /**
    * Loaded by reflection, so each class needs an accessible no-argument constructor that sets
    * modelId, displayName and variants.
    */
   private static List<String> modelClassNames = new ArrayList<>();
   static
   {
      modelClassNames = Arrays.asList(
         "com.altavan.edbot.model.robotis.MiniModel",
         "com.altavan.edbot.model.robotis.DreamModel",
         "com.altavan.edbot.model.robotis.PlayModel");
   }

   public final void setVariants(List<String> variants)
   {
      this.variants = variants;
   }

   @Override
   public String toString()
   {
      return modelId;
   }

   @Override
   public int compareTo(Object o)
   {
      // Orders models by display name; a non-model argument throws ClassCastException.
      return displayName.compareTo(((RobotModel)o).displayName);
   }

   public abstract Robot createRobot(boolean simulated);

   /**
    * Get the version of this model.
    * @return the version number
    */
   public abstract int getVersion();

   /**
    * Determines whether this model uses motion files.
    * @return true if the model uses motion files
    */
   public abstract boolean hasMotions();

   public abstract String getFileExtension();

   public final String getMotionFilePath()
   {
      if (!hasMotions()) return null;
      String fs = File.separator;
      // For example, with edbot.home unset, model id m and extension e give ./data/m.e on a system
      // whose separator is a slash.
      return Main.environment.getString("edbot.home", ".") + fs + "data" + fs + modelId + "." + this.getFileExtension();
   }

   public abstract MotionFile createMotionFile();

   /**
    * Get a list of all models that are present in the library.
    * @return a list containing all models known to the library
    */
   public static List<RobotModel> getAll()
   {
      ensureLoaded();
      // Returns a copy in modelClassNames order, so changes made by callers do not reach the
      // catalogue.
      return new ArrayList<>(modelsById.values());
   }

   /**
    * Get a model instance based on the specified model identifier.
    * @param modelId the model to look for
    * @return the model instance associated with the identifier (or null if the model is not known)
    */
   public static RobotModel forId(String modelId)
   {
      ensureLoaded();
      return modelsById.get(modelId);
   }

   /**
    * Get an instance of a model based on the specified variant.
    * @param variant the variant identifier
    * @return the model instance associated with the variant (or null if the model is not known)
    */
   public static RobotModel forVariant(String variant)
   {
      ensureLoaded();
      RobotModel model;
      if (((model = variantModels.get(variant)) != null))
         return model;
      return null;
   }

   /**
    * Ensure that the model catalogue in memory is initialised.
    */
   private static synchronized void ensureLoaded()
   {
      // Synchronized so that concurrent first calls build the catalogue only once; a class that
      // fails is logged, and the rest still load.
      if (modelsById == null)
      {
         modelsById = new LinkedHashMap<>();
         variantModels = new HashMap<>();

         for (String className: modelClassNames)
         {
            try
            {
               RobotModel model = (RobotModel)Class.forName(className).getDeclaredConstructor().newInstance();
               modelsById.put(model.modelId, model);

               // The model is already registered by id at this point, so a null variants list
               // leaves it listed with no variants.
               for (String v: model.variants)
               {
                  // Each variant gets a fresh instance, so setting variant does not change the
                  // instance held by id.
                  RobotModel vm = (RobotModel)Class.forName(className).getDeclaredConstructor().newInstance();
                  vm.variant = v;
                  variantModels.put(v, vm);
               }
            }
            catch (Exception e)
            {
               log.error("Unable to load model " + className, e);
            }
         }
      }
   }
}
