/*
 * Copies content out of every .aar archive in one directory, with the mode chosen by the argument
 * count. With two arguments, the classes of each AAR's inner jars land flat in one output tree.
 * With three, the resource files go into a subdirectory per AAR. main streams each AAR once, entry
 * by entry, explode walks an inner jar, and copy writes the current entry's bytes. A file that
 * already exists is overwritten, so when two jars hold the same class, the last one read is kept.
 */
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Explodes AARs for a plain Maven build.
 * UnpackAars AAR_DIR CLASSES_DIR        : each AAR's classes.jar and libs/*.jar into CLASSES_DIR
 * UnpackAars AAR_DIR - RES_DIR          : each AAR's res/, AndroidManifest.xml, R.txt and public.txt into RES_DIR/NAME/
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]);
        // In resource mode the second argument is only a placeholder and is never read.
        boolean resources = args.length > 2;
        Path out = Paths.get(resources ? args[2] : args[1]);
        Files.createDirectories(out);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(aars, "*.aar")) {
            for (Path aar : files) {
                // Only a trailing ".aar" is cut, so "maps.aar" gives the folder "maps".
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        if (resources) {
                            if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt") || n.equals("public.txt")) {
                                copy(zip, out.resolve(name).resolve(n));
                            }
                        } else if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            // ZipInputStream reads strictly in sequence and cannot open a nested
                            // archive in place, so the inner jar is read whole into memory and
                            // wrapped again.
                            explode(new ZipInputStream(new ByteArrayInputStream(zip.readAllBytes())), out);
                        }
                    }
                }
            }
        }
    }

    private static void explode(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            // Jar manifests, signature files and module descriptors are kept out of the merged
            // tree.
            if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")
                    || n.matches("META-INF/[^/]*\\.(SF|RSA|DSA|EC)")) continue;
            copy(jar, out.resolve(n));
        }
    }

    private static void copy(InputStream in, Path target) throws IOException {
        // Entry names may hold folders, so the parents are made first.
        Files.createDirectories(target.getParent());
        Files.write(target, in.readAllBytes());
    }
}
