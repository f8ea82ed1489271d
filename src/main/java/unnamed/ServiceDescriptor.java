package unnamed;

import java.util.List;

/**
 * Describes a service that the web server serves: its connector name, id, port and context paths.
 */
public interface ServiceDescriptor
{
   String getName();

   String getId();

   int getPort();

   /**
    * ScratchPlugin, for instance, serves the single path "/".
    */
   List<String> getPaths();
}
