/*
 * Build helper, run by exec-maven-plugin through the JDK's single-file source launcher:
 *   java build/AarUnpack.java <project dir> <build dir>
 * Maven puts no AAR on a class path, so this unpacks each AAR that copy-dependencies gathered in
 * <build dir>/aars: its classes.jar and libs/*.jar go into <build dir>/classes, its res/ into
 * <build dir>/aar-res. Then one call of aapt makes R.java for the app and for every library with a
 * non-empty R.txt, and the resource apk that Robolectric reads through test_config.properties.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarUnpack {
    static final String APP_PACKAGE = "com.belteria.qifteli";
    // Its R class is kept as a source file of the project.
    static final Set<String> OWN_R = Set.of("androidx.cardview");
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]).toAbsolutePath();
        Path build = Paths.get(args[1]).toAbsolutePath();
        Path classes = build.resolve("classes");
        Files.createDirectories(classes);

        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", project.resolve("src/main/res").toString()));
        Set<String> packages = new TreeSet<>();
        File[] aars = build.resolve("aars").toFile().listFiles((d, n) -> n.endsWith(".aar"));
        Arrays.sort(aars);
        for (File aar : aars) {
            Path res = build.resolve("aar-res").resolve(aar.getName().replace(".aar", ""));
            boolean hasRes = false;
            String manifest = "", rTxt = "";
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        unpackJar(zip.getInputStream(entry), classes);
                    } else if (name.startsWith("res/")) {
                        copy(zip.getInputStream(entry), res.resolve(name));
                        hasRes = true;
                    } else if (name.equals("AndroidManifest.xml")) {
                        manifest = new String(zip.getInputStream(entry).readAllBytes());
                    } else if (name.equals("R.txt")) {
                        rTxt = new String(zip.getInputStream(entry).readAllBytes()).trim();
                    }
                }
            }
            if (hasRes) {
                command.addAll(List.of("-S", res.resolve("res").toString()));
            }
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (!rTxt.isEmpty() && m.find() && !OWN_R.contains(m.group(1))) {
                packages.add(m.group(1));
            }
        }
        Path rDir = build.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        Path apk = build.resolve("resources.ap_");
        command.addAll(List.of("-I", FRAMEWORK, "-J", rDir.toString(), "-F", apk.toString(),
                "--custom-package", APP_PACKAGE, "--extra-packages", String.join(":", packages)));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + command);
        }

        Path config = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + apk + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    static void unpackJar(InputStream in, Path dir) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                copy(jar, dir.resolve(entry.getName()));
            }
        }
    }

    static void copy(InputStream in, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
