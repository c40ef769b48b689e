/*
 * Removes a path and everything beneath it by walking the tree and deleting entries deepest first.
 * A missing path returns quietly, and the first delete that fails throws IOException, leaving
 * whatever was not yet deleted.
 */
package com.lanveria.utils.files.delete;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Deletes files and directory trees.
 */
public class Delete {

  /**
   * Removes a file or a whole directory tree; an absent path is not an error.
   */
  public void file(String path) throws IOException {
    Path root = Paths.get(path);
    if (Files.exists(root)) {
      try (Stream<Path> paths = Files.walk(root)) {
        // Deepest paths first, so each directory is empty when its turn comes.
        for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
          Files.delete(p);
        }
      }
    }
  }
}
