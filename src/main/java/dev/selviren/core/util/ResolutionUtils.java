package dev.selviren.core.util;

import dev.selviren.core.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

public final class ResolutionUtils {

    private ResolutionUtils() {
    }

    /**
     * @return the text of the file or classpath resource that the argument names, else the argument itself
     */
    public static String resolvePathOrString(Logger logger, Object context, String pathOrString) {
        try {
            Path path = Path.of(pathOrString);
            if (Files.isRegularFile(path)) {
                logger.debug("Reading file {}", path);
                return Files.readString(path);
            }
            try (InputStream in = context.getClass().getClassLoader().getResourceAsStream(pathOrString)) {
                if (in != null) {
                    logger.debug("Reading resource {}", pathOrString);
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (InvalidPathException e) {
            // not a path: the argument is the content
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return pathOrString;
    }
}
