package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;

public final class User implements Comparable
{
   String login;
   private String host;
   String displayName;
   int port = 0;
   /**
    * Random 8-character token of letters and digits; equals and hashCode use only this, so users
    * with the same login and host are still distinct.
    */
   String token = RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());
   boolean local = false;

   /**
    * Matches the format written by describe(), where the port must be digits; for example, "X
    * <x@h:5000>" gives X, x, h and 5000.
    */
   private static Pattern userPattern = Pattern.compile("(.+) <(.+)@(.+):(\\d+)>");

   public final void setHost(String host)
   {
      this.host = host;
      // local is true only when the name equals the local host name exactly, including case.
      this.local = host.equals(AddressFormatter.localHostName());
   }

   public final void setAddress(InetAddress address)
   {
      if (AddressFormatter.isLocal(address))
      {
         host = AddressFormatter.localHostName();
         local = true;
      }
      else
      {
         String name;
         // A missing name, or one starting with a slash, is shown as the bracketed literal
         // address, which is the form parse turns back into an address.
         if ((name = address.getHostName()) == null || name.startsWith("/"))
            host = "[" + address.getHostAddress() + "]";
         else
            host = name.toLowerCase();
         local = false;
      }
   }

   public final String describe()
   {
      return displayName + " <" + login + "@" + host + ":" + port + ">";
   }

   @Override
   public final String toString()
   {
      return displayName + " <" + login + "@" + host + ">";
   }

   /**
    * Local users sort first, then users are ordered by host, then by login.
    */
   public final int compareUsers(User other)
   {
      if (this.local && !other.local)
         return -1;
      else if (other.local && !this.local)
         return 1;
      else if (!other.host.equals(this.host))
         return this.host.compareTo(other.host);
      else
         return this.login.compareTo(other.login);
   }

   @Override
   public final boolean equals(Object obj)
   {
      if (obj == null) return false;
      if (obj == this) return true;
      if (!(obj instanceof User))
         return false;

      // Two users are considered equal only if they have the same auth token
      User other = (User)obj;
      return this.token.equals(other.token);
   }

   @Override
   public final int hashCode()
   {
      return token.hashCode();
   }

   /**
    * Create a User instance from a user list entry.
    * @param userString a string of the format display-name <login@host:port>
    * @return a new user instance built from the specified string
    */
   public static User parse(String userString)
   {
      // Check that the string matches the pattern
      Matcher matcher;
      if (!(matcher = userPattern.matcher(userString)).matches())
         throw new IllegalArgumentException("Invalid user string");

      final int DISPLAY_NAME_GROUP = 1;
      final int LOGIN_GROUP = 2;
      final int HOST_GROUP = 3;
      final int PORT_GROUP = 4;

      // Create a user instance and assign the properties from the string
      User user = new User();
      user.displayName = matcher.group(DISPLAY_NAME_GROUP);
      user.login = matcher.group(LOGIN_GROUP);
      String host = matcher.group(HOST_GROUP);
      if (host.startsWith("["))
      {
         // If the address is given as an IP address, parse into an InetAddress
         try
         {
            // A bracketed host is resolved to an address, so setAddress can still mark it as the
            // local host.
            user.setAddress(AddressFormatter.toAddress(host));
         }
         catch (UnknownHostException e)
         {
            throw new IllegalArgumentException("Unknown host", e);
         }
      }
      else
      {
         user.setHost(host);
      }
      // Digit strings beyond the int range make parseInt throw NumberFormatException.
      user.port = Integer.parseInt(matcher.group(PORT_GROUP));

      return user;
   }

   @Override
   public final int compareTo(Object obj) { return compareUsers((User)obj); }
}
