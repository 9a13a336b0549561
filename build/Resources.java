import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven in generate-sources (single-file program: java build/Resources.java ...).
 * Unpacks each AAR that dependency:copy put in AAR_DIR (AAR_DIR/test/*.aar are test-only), mends the library
 * resource files that Debian's aapt 1 rejects, runs aapt for R (app and library packages) and the resource
 * package, and extracts each AAR's classes.jar into the class folders.
 * Usage: java build/Resources.java AAR_DIR GEN_DIR AP_FILE CLASSES_DIR TEST_CLASSES_DIR
 */
public class Resources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path aarDir = Path.of(args[0]);
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-J", args[1], "-F", args[2]));
        if (Files.isDirectory(Path.of("src/main/assets"))) command.addAll(List.of("-A", "src/main/assets"));
        if (Files.isDirectory(Path.of("src/main/res"))) command.addAll(List.of("-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        for (Path aar : list(aarDir, ".aar")) {
            Path dir = unpack(aar);
            extractClasses(dir, args[3]);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) command.addAll(List.of("-S", res.toString()));
            Path symbols = dir.resolve("R.txt");
            if (Files.exists(symbols) && Files.size(symbols) > 0) packages.add(manifestPackage(dir));
        }
        for (Path aar : list(aarDir.resolve("test"), ".aar")) extractClasses(unpack(aar), args[4]);
        command.addAll(List.of("--extra-packages", String.join(":", packages)));
        Files.createDirectories(Path.of(args[1]));
        Process aapt = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(aapt.getInputStream().readAllBytes());
        int status = aapt.waitFor();
        // print aapt's errors, not its warnings about untranslated strings
        output.lines().filter(line -> !line.isBlank() && !line.contains("warning:") && !line.contains("is not translated"))
                .forEach(System.err::println);
        System.exit(status);
    }

    static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    /** Unzips the AAR once into a folder beside it and mends its resources. */
    static Path unpack(Path aar) throws IOException {
        String name = aar.getFileName().toString();
        Path dir = aar.resolveSibling(name.substring(0, name.length() - 4));
        if (Files.isDirectory(dir) && Files.getLastModifiedTime(dir).compareTo(Files.getLastModifiedTime(aar)) >= 0) return dir;
        Path temp = aar.resolveSibling(name + ".tmp");
        delete(temp);
        unzip(aar, temp, entry -> true);
        if (Files.isDirectory(temp.resolve("res"))) mend(temp.resolve("res"));
        delete(dir);
        Files.move(temp, dir);
        return dir;
    }

    /** The mends aapt 1 needs: see BUILD.md. */
    static void mend(Path res) throws IOException {
        Set<String> referenced = new TreeSet<>(), declared = new HashSet<>();
        Pattern reference = Pattern.compile("@id/([\\w.]+)"), declaration = Pattern.compile("<item [^>]*type=\"id\"[^>]*name=\"([\\w.]+)\"|<item [^>]*name=\"([\\w.]+)\"[^>]*type=\"id\"");
        for (Path folder : list(res, "")) {
            // the framework aapt links against is API 29: drop folders for newer versions
            Matcher version = Pattern.compile("-v(\\d+)$").matcher(folder.getFileName().toString());
            if (version.find() && Integer.parseInt(version.group(1)) > 29) {
                delete(folder);
                continue;
            }
            for (Path file : list(folder, ".xml")) {
                String text = Files.readString(file), mended = text;
                if (folder.getFileName().toString().startsWith("values")) {
                    mended = mended.replaceAll("<id(\\s+name=)", "<item type=\"id\"$1").replace("</id>", "</item>");
                    mended = Pattern.compile("<attr\\s[^>]*name=\"android:[^>]*>").matcher(mended)
                            .replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                }
                if (!mended.equals(text)) Files.writeString(file, mended);
                for (Matcher m = reference.matcher(mended); m.find(); ) referenced.add(m.group(1));
                for (Matcher m = declaration.matcher(mended); m.find(); ) declared.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
        }
        // declare each id that is referenced as @id/x, so no reference comes before its declaration
        referenced.removeAll(declared);
        if (referenced.isEmpty()) return;
        StringBuilder ids = new StringBuilder("<resources>\n");
        for (String id : referenced) ids.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.createDirectories(res.resolve("values"));
        Files.writeString(res.resolve("values/aapt_ids.xml"), ids.append("</resources>\n"));
    }

    static String manifestPackage(Path dir) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
        if (!m.find()) throw new IOException("no package in " + dir);
        return m.group(1);
    }

    /** Library classes go in before compiling; a class already there (the project's own) is kept. */
    static void extractClasses(Path dir, String target) throws IOException {
        unzip(dir.resolve("classes.jar"), Path.of(target), entry -> entry.endsWith(".class"));
    }

    static void unzip(Path zip, Path target, java.util.function.Predicate<String> wanted) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                Path file = target.resolve(entry.getName()).normalize();
                if (entry.isDirectory() || !wanted.test(entry.getName()) || !file.startsWith(target) || Files.exists(file)) continue;
                Files.createDirectories(file.getParent());
                Files.copy(in, file);
            }
        }
    }

    static void delete(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> files = Files.walk(path)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(file);
        }
    }
}
