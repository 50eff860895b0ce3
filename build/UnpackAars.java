import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven resolves AARs but puts none on a class path. This copies the content of each
 * listed AAR's classes.jar and libs/*.jar into a class folder and, when a third argument is given,
 * its res/ folder to resDir/NAME/res (NAME is the AAR's file name without ".aar"), for aapt.
 * Usage: java UnpackAars.java CLASSPATH_FILE CLASS_DIR [RES_DIR]
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path classDir = Paths.get(args[1]);
        String list = Files.exists(Paths.get(args[0])) ? Files.readString(Paths.get(args[0])).trim() : "";
        for (String aar : list.split(File.pathSeparator)) {
            if (!aar.endsWith(".aar")) continue;
            String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String entryName = entry.getName();
                    if (entryName.equals("classes.jar") || entryName.startsWith("libs/") && entryName.endsWith(".jar")) {
                        unjar(zip.getInputStream(entry), classDir);
                    } else if (args.length > 2 && entryName.startsWith("res/") && !entry.isDirectory()) {
                        copy(zip.getInputStream(entry), Paths.get(args[2], name, entryName));
                    }
                }
            }
        }
    }

    private static void unjar(InputStream jar, Path classDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String entryName = entry.getName();
                if (entry.isDirectory() || entryName.startsWith("META-INF/") && !entryName.startsWith("META-INF/services/")) {
                    continue;
                }
                copy(in, classDir.resolve(entryName));
            }
        }
    }

    private static void copy(InputStream in, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
