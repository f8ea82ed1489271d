package unnamed;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents a name-value pair.
 */
public final class NamedValue
{
   public String name;
   public JsonObject value;

   /**
    * Create an instance of a NamedValue.
    * @param name a string giving the name for the value object
    */
   public NamedValue(String name)
   {
      this.name = name;
      // Starts as a JSON null rather than a Java null, so toString and valueEquals work without a
      // null check.
      this.value = JsonObject.nullValue();
   }

   /**
    * Create an instance of a NamedValue.
    * @param name a string giving the name for the value object
    * @param value the actual value
    */
   public NamedValue(String name, JsonObject value)
   {
      this.name = name;
      this.value = value;
   }

   @Override
   public final String toString()
   {
      return name + ": " + value.toString();
   }

   /**
    * Compares only the values; the names are ignored.
    */
   public final boolean valueEquals(NamedValue other)
   {
      return this.value.equals(other.value);
   }

   /**
    * Hashes both name and value, whereas valueEquals looks at the value only; equals stays
    * identity-based.
    */
   @Override
   public final int hashCode()
   {
      return new HashCodeBuilder(17, 37).append(name).append(value).toHashCode();
   }

   /**
    * Append a value to a named property
    * @param robot reference to the target robot
    * @param prop the name of the property
    * @param value value to append to the property
    */
   public static void append(Robot robot, String prop, Object value)
   {
      NamedValue prev;
      // Builds a new array and stores it with putAttribute instead of changing the stored value in
      // place; with no attribute yet, the result is a one-element array.
      if ((prev = robot.getAttribute(prop)) == null)
         robot.putAttribute(new NamedValue(prop, JsonObject.newArray().add(value)));
      else
         robot.putAttribute(new NamedValue(prop, JsonObject.newArray().merge(prev.value).add(value)));
   }

   /**
    * Remove a value from a named property only if the property already exists
    * @param robot reference to the target robot
    * @param prop the name of the property
    * @param value value to remove from the property
    */
   public static void removeIfPresent(Robot robot, String prop, Object value)
   {
      NamedValue prev;
      // An absent property stays absent; nothing is created for it.
      if ((prev = robot.getAttribute(prop)) != null)
      {
         // Works on a new array and stores it back with putAttribute; only elements equal to
         // JsonObject.of(value) are candidates for removal.
         JsonObject rest = JsonObject.newArray().merge(prev.value);
         rest.elements().remove(JsonObject.of(value));
         robot.putAttribute(new NamedValue(prop, rest));
      }
   }
}
