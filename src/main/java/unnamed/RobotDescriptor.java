package unnamed;

import java.util.List;

/**
 * Provides an interface to access common details for robots within the system.
 */
public interface RobotDescriptor
{
   String getName();

   String getId();

   int getVersion();

   List<String> getTags();
}
