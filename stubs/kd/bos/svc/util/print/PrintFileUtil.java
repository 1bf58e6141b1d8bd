// Stand-in for the platform (absent here): stores print files under java.io.tmpdir/kdprint and reads them back.
package kd.bos.svc.util.print;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public class PrintFileUtil {

    /** Writes the bytes as a file in a fresh folder under java.io.tmpdir/kdprint; returns its file: URL. */
    public static String byteToTempUrl(String fileName, String appId, String formId, byte[] bytes) {
        try {
            Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "kdprint", UUID.randomUUID().toString());
            Files.createDirectories(dir);
            Path file = dir.resolve(Paths.get(fileName).getFileName().toString());
            Files.write(file, bytes);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Opens a stored file, given as a file: URL or a plain path. */
    public static InputStream getFileInputStream(String filePath, String diskType) throws IOException {
        Path path = filePath.startsWith("file:") ? Paths.get(URI.create(filePath)) : Paths.get(filePath);
        return Files.newInputStream(path);
    }
}
