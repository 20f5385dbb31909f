/*
 * Prepares a Maven build's generated sources and Android resources in one pass over the project
 * directory. main sets the static base and target paths that every other method resolves against,
 * then calls copySources, unpackAars and runAapt in that order. runAapt depends on the folders
 * unpackAars fills and on the Aar records it returns, each carrying a library's name, manifest
 * package, mended res folder and R.txt path. deleteTree clears each output folder before it is
 * rebuilt, so a run does not mix fresh output with files from an earlier run, and any failure
 * leaves main as an exception.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Runs in generate-sources (see pom.xml):
 * 1. copies src/main/java to target/generated-sources/app, less the files build/left-out.txt lists;
 * 2. unpacks each AAR's classes into target/classes (androidx.test ones into target/test-classes)
 *    and its res into target/aar-res, mended where Debian's aapt 1 rejects them;
 * 3. runs aapt over the app's res and the AARs' res: R for the app, one R per library package
 *    with that library's symbols, and target/resources.ap_;
 * 4. writes com/android/tools/test_config.properties so that Robolectric loads those resources.
 * Usage: java build/Prepare.java BASEDIR FRAMEWORK_RES_APK
 */
public class Prepare {
    /**
     * Assigned only by main before any other call; every other method resolves its paths against
     * them, so none of them may run before main sets these.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        // Made absolute so that base.relativize in copySources compares two absolute paths, since
        // Files.walk under an absolute root yields absolute paths.
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        copySources();
        List<Aar> aars = unpackAars();
        // args[1], the framework resource APK, reaches aapt as its -I include.
        runAapt(aars, args[1]);
    }

    /**
     * Each line loses everything from '#' on and is trimmed, and blank results are dropped; e.g.
     * "src/main/java/x/Y.kt  # note" becomes "src/main/java/x/Y.kt". A missing list file gives an
     * empty set, so every source is copied.
     */
    static Set<String> leftOut() throws IOException {
        Set<String> out = new HashSet<>();
        Path list = base.resolve("build/left-out.txt");
        if (!Files.exists(list)) return out;
        for (String line : Files.readAllLines(list)) {
            String path = line.replaceAll("#.*", "").trim();
            if (!path.isEmpty()) out.add(path);
        }
        return out;
    }

    static void copySources() throws IOException {
        Set<String> skip = leftOut();
        Path src = base.resolve("src/main/java"), dst = target.resolve("generated-sources/app");
        // The whole output tree is removed first, so a file newly listed as left out, or deleted
        // from src, does not linger from an earlier run.
        deleteTree(dst);
        try (Stream<Path> files = Files.walk(src)) {
            // Collected before the loop so the walk is fully read inside the try that closes its
            // stream.
            for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The key is relative to base, not to src, with backslashes turned into slashes,
                // so list entries must start with src/main/java/ and match on any platform.
                String rel = base.relativize(p).toString().replace('\\', '/');
                if (skip.contains(rel)) continue;
                // The copy keeps the path below src/main/java, so package folders are preserved
                // under the output root.
                Path out = dst.resolve(src.relativize(p));
                Files.createDirectories(out.getParent());
                Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * One unpacked non-test library: name is the file name without .aar, pkg the manifest's
     * package or null, and res and rTxt point into target/aar-res/<name> whether or not they exist
     * there.
     */
    static class Aar {
        String name, pkg;
        Path res, rTxt;
    }

    static List<Aar> unpackAars() throws IOException {
        List<Aar> aars = new ArrayList<>();
        Path dir = target.resolve("aars");
        // With no target/aars folder the list is empty and aapt later sees only the app's res.
        if (!Files.isDirectory(dir)) return aars;
        List<Path> files;
        // Sorted by file name, so classes from later archives overwrite those of earlier ones in a
        // fixed order and the returned list order is stable.
        try (Stream<Path> s = Files.list(dir)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path file : files) {
            String name = file.getFileName().toString().replaceAll("\\.aar$", "");
            // An androidx.test archive sends its classes to test-classes instead; its res is never
            // extracted and it yields no Aar.
            boolean test = name.startsWith("androidx.test");
            Path classes = target.resolve(test ? "test-classes" : "classes");
            Path work = target.resolve("aar-res").resolve(name);
            // Cleared per library because the copies below use Files.copy without
            // REPLACE_EXISTING, which would fail on a file left from a previous run.
            deleteTree(work);
            Aar aar = new Aar();
            aar.name = name;
            try (ZipFile zip = new ZipFile(file.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                    } else if (!test && n.startsWith("res/") && !highApi(n)) {
                        Path out = work.resolve(n);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out); }
                    } else if (n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                        Path out = work.resolve(n);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out); }
                    }
                }
            }
            // Test archives end here: no package lookup, no res mending and no entry in the
            // returned list.
            if (test) continue;
            Path manifest = work.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                // A plain regex over the manifest text takes the first package="..." attribute;
                // with none, pkg stays null and runAapt writes no R class for this library.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) aar.pkg = m.group(1);
            }
            aar.rTxt = work.resolve("R.txt");
            aar.res = work.resolve("res");
            // Mended in place, before aapt reads the folder.
            if (Files.isDirectory(aar.res)) mendRes(aar.res);
            aars.add(aar);
        }
        return aars;
    }

    /** Folders qualified -v30 and higher use attributes that API 29's framework lacks. */
    static boolean highApi(String entry) {
        // The digits must be followed by '/', so only the last -vN of the folder name counts:
        // res/values-v31/a.xml gives 31 and is dropped, res/values-v21/a.xml gives 21 and is kept,
        // and res/drawable/a.xml does not match and is kept.
        Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)/").matcher(entry);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    static void unjar(InputStream in, Path into) throws IOException {
        // Left unclosed, since closing it would close the entry stream the caller's
        // try-with-resources owns.
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // META-INF entries are skipped so the many jars merged into one folder do not write
            // over each other there.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = into.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Copies only the current entry; REPLACE_EXISTING lets a later jar replace a class of
            // the same name.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The fixes shared/BUILD.md lists for what aapt 1 rejects in AAR resources. */
    static void mendRes(Path res) throws IOException {
        // The first pass collects macros from every file, since a reference may sit in a different
        // file than its definition; a later definition of a name replaces an earlier one.
        Map<String, String> macros = new HashMap<>();
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path p : xmls) {
            Matcher m = macro.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path p : xmls) {
            String text = Files.readString(p), was = text;
            // A file counts as a values file when its parent folder name starts with "values",
            // qualified folders included.
            boolean values = p.getParent().getFileName().toString().startsWith("values");
            if (values) {
                // Both <id name="x"/> and <id name="x"></id> become <item type="id" name="x"/>,
                // the form aapt 1 accepts.
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // Macro definitions are removed from values files once their values are collected.
                text = macro.matcher(text).replaceAll("");
                // A dimen ending in % becomes a fraction item, e.g. <dimen name="w">50%</dimen>
                // turns into <item type="dimen" format="fraction" name="w">50%</item>.
                text = text.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // Only this exact self-closing spelling is matched; it becomes a local float attr
                // named android_lStar.
                text = text.replace("<attr name=\"android:lStar\"/>", "<attr format=\"float\" name=\"android_lStar\"/>");
                text = mendStyleables(text);
            } else {
                // In layouts and other non-values XML every "@id/ reference becomes "@+id/, so
                // aapt creates the id even when no values file declares it.
                text = text.replace("\"@id/", "\"@+id/");
            }
            // A reference is replaced in element text (followed by '<') and as a whole quoted
            // attribute value; any other position keeps the @macro/ text.
            for (Map.Entry<String, String> e : macros.entrySet())
                text = text.replace("@macro/" + e.getKey() + "<", e.getValue() + "<").replace("\"@macro/" + e.getKey() + "\"", "\"" + e.getValue() + "\"");
            // A file is rewritten only when some replacement changed it.
            if (!text.equals(was)) Files.writeString(p, text);
        }
    }

    /** Inside declare-styleable: no format= on android: attrs, and no attr twice. */
    static String mendStyleables(String text) {
        // (?s) lets a body span lines, and the lazy .*? stops at the first closing tag, so each
        // styleable is mended on its own.
        Matcher m = Pattern.compile("(?s)<declare-styleable[^>]*>(.*?)</declare-styleable>").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String body = m.group(1);
            Set<String> seen = new HashSet<>();
            // Matches both self-closing attrs and attrs with a body such as enum or flag children;
            // the name is the first name= inside the tag.
            Matcher a = Pattern.compile("(?s)<attr\\b[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)").matcher(body);
            StringBuilder nb = new StringBuilder();
            while (a.find()) {
                String attr = a.group(), name = a.group(1);
                // A repeated name is removed from this styleable, and an android: attr keeps only
                // its name: two <attr name="a" format="color"/> leave one, and <attr
                // name="android:text" format="string"/> becomes <attr name="android:text"/>.
                if (!seen.add(name)) attr = "";
                else if (name.startsWith("android:")) attr = "<attr name=\"" + name + "\"/>";
                a.appendReplacement(nb, Matcher.quoteReplacement(attr));
            }
            a.appendTail(nb);
            // The rebuilt body replaces the old one within the matched element text;
            // quoteReplacement keeps any $ or \ in resource text literal.
            m.appendReplacement(out, Matcher.quoteReplacement(m.group().replace(body, nb.toString())));
        }
        m.appendTail(out);
        return out.toString();
    }

    static void runAapt(List<Aar> aars, String frameworkRes) throws Exception {
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path symbols = target.resolve("r-txt");
        Files.createDirectories(symbols);
        String appManifest = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(appManifest);
        pm.find();
        String appPkg = pm.group(1);
        Path manifest = target.resolve("AndroidManifest.xml"), forAapt = target.resolve("aapt/AndroidManifest.xml");
        // The manifest later given to Robolectric has ${applicationId} replaced by the manifest's
        // own package value.
        Files.writeString(manifest, appManifest.replace("${applicationId}", appPkg));
        // API 29's framework knows neither attribute; Robolectric reads them from the full manifest.
        Files.createDirectories(forAapt.getParent());
        // aapt reads a copy stripped of these two attributes, while the properties file still
        // points at the full manifest.
        Files.writeString(forAapt, Files.readString(manifest).replaceAll("\\s*android:dataExtractionRules=\"[^\"]*\"", "")
                .replaceAll("\\s*android:foregroundServiceType=\"specialUse\"", ""));
        // -m with -J writes R.java for the manifest package into gen, --auto-add-overlay lets
        // later -S folders add resources that earlier ones lack, and --output-text-symbols writes
        // the merged R.txt read below.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", forAapt.toString(), "-I", frameworkRes, "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString(), "--output-text-symbols", symbols.toString(),
                "-S", base.resolve("src/main/res").toString()));
        // app res first, then material, then appcompat, then the rest
        List<Aar> ordered = new ArrayList<>(aars);
        // A stable sort: names containing "material" rank 0 (even if they also contain
        // "appcompat"), "appcompat" 1, all others 2, keeping unpacking order within a rank; e.g.
        // [core, appcompat, material] becomes [material, appcompat, core].
        ordered.sort(Comparator.comparingInt(a -> a.name.contains("material") ? 0 : a.name.contains("appcompat") ? 1 : 2));
        // A library whose archive had no res folder adds no -S.
        for (Aar a : ordered) if (Files.isDirectory(a.res)) { cmd.add("-S"); cmd.add(a.res.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before any library R class or the properties file is
        // written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> merged = new HashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            // Lines read "type class name value", e.g. "int string app_name 0x7f0e0001"; the key
            // is "string app_name" and the whole line is kept, the value being split out later.
            if (f.length == 4) merged.put(f[1] + " " + f[2], line);
        }
        // Sorted maps and sets give the same files for the same input; libraries sharing a package
        // merge into one R, and identical field lines collapse.
        Map<String, TreeMap<String, TreeSet<String>>> byPkg = new TreeMap<>();
        for (Aar a : aars) {
            // Skips libraries without a package, with the app's package (aapt already wrote that
            // R), or without an R.txt.
            if (a.pkg == null || a.pkg.equals(appPkg) || !Files.exists(a.rTxt)) continue;
            TreeMap<String, TreeSet<String>> types = byPkg.computeIfAbsent(a.pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(a.rTxt)) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                String known = merged.get(f[1] + " " + f[2]);
                // The merged id wins over the library's own; a symbol missing from the merged
                // table still gets a field so code naming it compiles: an int[] gets an empty
                // array, anything else 0.
                String value = known != null ? known.split(" ", 4)[3] : f[0].equals("int[]") ? "{ }" : "0";
                types.computeIfAbsent(f[1], k -> new TreeSet<>()).add("public static " + f[0] + " " + f[2] + " = " + value + ";");
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeSet<String>>> e : byPkg.entrySet()) {
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeSet<String>> t : e.getValue().entrySet()) {
                src.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String f : t.getValue()) src.append("    ").append(f).append('\n');
                src.append("  }\n");
            }
            src.append("}\n");
            // Written into the package's folder under the same gen root aapt used for the app's R.
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.toString());
        }

        // Written under test-classes so it is on the test classpath at
        // com/android/tools/test_config.properties.
        Path props = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        // Points at the full manifest rather than the stripped copy aapt read, at the packaged
        // resources and at the app package.
        Files.writeString(props, "android_merged_manifest=" + manifest + "\nandroid_resource_apk="
                + target.resolve("resources.ap_") + "\nandroid_custom_package=" + appPkg + "\n", StandardCharsets.UTF_8);
    }

    static void deleteTree(Path p) throws IOException {
        // A missing path is a no-op.
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts every child before its parent, so each folder is already empty
            // when deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
