/*
 * Asks an update server for the latest version and release notes, then compares that version with
 * the installed version held by the owning UpdateChecker.
 */
package unnamed;

final class UpdateQuery {
  private UpdateChecker owner;
  String version;
  String releaseNotes;
  
  UpdateQuery(UpdateChecker parent) {
    owner = parent;
    // These placeholders stay if check fails or the server sends no notes.
    version = "-";
    releaseNotes = "Release notes not available";
  }
  
  // Returns the installed version compared against the version reported by the server
  public final int check(boolean fullVersion) throws Exception {
    String[] tokens;
    String response;
    StringBuilder builder;
    response = null;
    try {
      HttpRequest http = new HttpRequest("http", "update-server.example", "/app/public/check", null);
      if (fullVersion) {
        // Only a full check sends the platform and installed version, joined with a bar, as the v
        // parameter.
        http.setParameter("v", MemoryMap.join("|", new String[] {owner.installedVersionInfo.platform, owner.installedVersionInfo.appVersion}));
      }
      response = http.post();
    } catch (Exception e) {
      throw new Exception("Cannot contact update server", e);
    }
    if (response == null) {
      throw new Exception("Empty response");
    }
    tokens = response.split("\n");
    if (tokens.length <= 0) {
      throw new Exception("Not enough lines in response");
    }
    // The first line splits once on whitespace into a status word and the rest, e.g. 'SUCCESS 2.1'
    // gives version 2.1. Any other status throws, using the rest as the message.
    tokens = tokens[0].split("\\s+", 2);
    if (tokens.length <= 1) {
      throw new Exception("Invalid response");
    }
    if (tokens[0].equals("SUCCESS")) {
      this.version = tokens[1];
      if (response.split("\n").length > 2) {
        builder = new StringBuilder();
        tokens = response.split("\n");
        // Notes start at the third line, so the second line is skipped. A newline is appended to
        // each kept line.
        for (int i = 2; i < tokens.length; i++) {
          builder.append(tokens[i] + "\n");
        }
        this.releaseNotes = builder.toString();
      }
      VersionString remote = new VersionString(this.version);
      VersionString installed = new VersionString(owner.installedVersionInfo.appVersion);
      return(installed.compareVersions(remote));
    }
    throw new Exception(tokens[1]);
  }
}
