package bin.mt.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks language files ({@code NAME.mtl}, {@code NAME-REGION.mtl}). Each line is blank, a comment
 * starting with '#', or "key: value". A value may hold the escapes \n, \r, \t and \\, and a
 * backslash that ends a line joins the next line to the value.
 */
public class MtlValidator {

    /**
     * Returns one message per fault, naming the file and the line, or an empty list when every
     * file is well-formed.
     */
    public static List<String> validateAll(List<File> files) {
        List<String> errors = new ArrayList<>();
        for (File file : files) {
            List<String> lines;
            try {
                lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                errors.add(file + ": cannot be read as UTF-8: " + e);
                continue;
            }
            boolean joined = false;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                String where = file + ":" + (i + 1) + ": ";
                String value;
                if (joined) {
                    value = line;
                } else if (line.isBlank() || line.trim().startsWith("#")) {
                    continue;
                } else {
                    int colon = line.indexOf(": ");
                    if (colon < 0 || line.substring(0, colon).isBlank()) {
                        errors.add(where + "expected \"key: value\": " + line);
                        continue;
                    }
                    value = line.substring(colon + 2);
                }
                joined = false;
                for (int j = 0; j < value.length(); j++) {
                    if (value.charAt(j) != '\\') continue;
                    if (++j == value.length()) {
                        joined = true;
                    } else if ("nrt\\".indexOf(value.charAt(j)) < 0) {
                        errors.add(where + "unknown escape \\" + value.charAt(j));
                    }
                }
            }
        }
        return errors;
    }
}
