/*
 * Stand-in for com.esotericsoftware:wildcard's Paths (not served by the
 * registries here), with only what unnamed.EdbotConfig calls: glob, isEmpty,
 * copyTo and delete. Patterns are relative to the glob folder, with '/' between
 * folders: '*' = any characters but '/', '?' = one such character, '**' =
 * any number of folders (a pattern that starts with '**' and a slash also
 * matches at the top); a pattern that starts with '!' excludes the files it
 * matches. JDK only.
 */
package com.esotericsoftware.wildcard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Paths {

  /** Matched file -> the folder it was globbed from. */
  private final Map<Path, Path> files = new LinkedHashMap<>();

  public Paths() {}

  /** Adds the files under dir whose path relative to dir matches any of the patterns and none of the '!' ones. */
  public Paths glob(String dir, String... patterns) {
    Path root = java.nio.file.Paths.get(dir).toAbsolutePath().normalize();
    if (!Files.isDirectory(root)) return this;
    List<Pattern> excludes = Stream.of(patterns).filter(p -> p.startsWith("!")).map(p -> toRegex(p.substring(1))).collect(Collectors.toList());
    for (String pattern : patterns) {
      if (pattern.startsWith("!")) continue;
      Pattern regex = toRegex(pattern);
      List<Path> found;
      try (Stream<Path> walk = Files.walk(root)) {
        found = walk.filter(Files::isRegularFile)
            .filter(p -> {
              String relative = root.relativize(p).toString().replace('\\', '/');
              return regex.matcher(relative).matches() && excludes.stream().noneMatch(x -> x.matcher(relative).matches());
            })
            .collect(Collectors.toList());
      } catch (IOException e) {
        continue;
      }
      for (Path p : found) files.putIfAbsent(p, root);
    }
    return this;
  }

  public boolean isEmpty() {
    return files.isEmpty();
  }

  /** Copies the matched files into destDir, keeping their paths relative to the glob folder. */
  public Paths copyTo(String destDir) throws IOException {
    Path dest = java.nio.file.Paths.get(destDir).toAbsolutePath().normalize();
    Paths copies = new Paths();
    for (Map.Entry<Path, Path> e : files.entrySet()) {
      Path target = dest.resolve(e.getValue().relativize(e.getKey()));
      Files.createDirectories(target.getParent());
      Files.copy(e.getKey(), target, StandardCopyOption.REPLACE_EXISTING);
      copies.files.put(target, dest);
    }
    return copies;
  }

  /** Deletes the matched files; true if all of them are gone. */
  public boolean delete() {
    boolean all = true;
    for (Path p : files.keySet()) {
      try {
        Files.deleteIfExists(p);
      } catch (IOException e) {
        all = false;
      }
    }
    return all;
  }

  private static Pattern toRegex(String glob) {
    StringBuilder re = new StringBuilder();
    for (int i = 0; i < glob.length(); i++) {
      char c = glob.charAt(i);
      if (glob.startsWith("**/", i)) {
        re.append("(?:.*/)?");
        i += 2;
      } else if (glob.startsWith("**", i)) {
        re.append(".*");
        i++;
      } else if (c == '*') {
        re.append("[^/]*");
      } else if (c == '?') {
        re.append("[^/]");
      } else {
        re.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(re.toString());
  }
}
