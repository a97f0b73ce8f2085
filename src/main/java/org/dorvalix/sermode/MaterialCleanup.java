/*
 * Resolves, deletes and checks stored material files in a "materials" subdirectory. path accepts
 * only a name of 64 lowercase hex characters, a dot and an extension of 1 to 8 characters, and it
 * confirms that the canonical parent is the materials root. remove and check both go through path.
 */
package org.dorvalix.sermode;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class MaterialCleanup {
  static File path(File directory, String name) throws Exception {
    if (name == null || !name.matches("[a-f0-9]{64}\\.[a-z0-9]{1,8}")) {
      throw new IllegalArgumentException("Invalid resource");
    }
    File root = new File(directory, "materials");
    File file = new File(root, name);
    // getCanonicalFile resolves links, so an entry that resolves outside the root is also
    // rejected.
    if (!file.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())) {
      throw new IllegalArgumentException("Invalid resource");
    }
    return file;
  }

  static void remove(File directory, String name) throws Exception {
    File file = path(directory, name);
    // The .idx file is removed before the file itself; a file that is already gone counts as
    // success.
    File index = new File(file.getPath() + ".idx");
    if (index.exists() && !index.delete()) throw new IOException("파일 색인을 제거하지 못했습니다.");
    if (file.exists() && !file.delete()) throw new IOException("파일을 제거하지 못했습니다.");
  }

  static JSONObject check(File directory, JSONArray names) throws Exception {
    JSONObject result = new JSONObject();
    for (int index = 0; index < names.length(); index += 1) {
      String name = names.getString(index);
      try {
        File file = path(directory, name);
        result.put(name, file.isFile() && file.canRead());
      } catch (Exception ignored) {
        result.put(name, false);
      }
    }
    return result;
  }
}
