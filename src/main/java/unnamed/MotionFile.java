package unnamed;

/**
 * Provides access to motion data.
 */
public interface MotionFile
{
   String nameFor(int motionId);

   /**
    * Returns a boxed Integer, so callers should check for null before unboxing it.
    */
   Integer idFor(String motionName);

   String getFileName();

   JsonObject getData();
}
