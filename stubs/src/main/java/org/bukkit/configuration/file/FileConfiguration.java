// Stand-in for the server API: a plugin's config.yml, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values;

    /** Reads the file; a missing file gives an empty configuration. */
    public FileConfiguration(File file) {
        if (!file.exists()) {
            values = Map.of();
            return;
        }
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> read = new Yaml().load(in);
            values = read == null ? Map.of() : read;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number n ? n.intValue() : def;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }
}
