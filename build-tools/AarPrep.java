import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Prepares AAR dependencies for a plain javac/kotlinc build:
 *  1. extracts classes.jar and libs/*.jar of every *.aar into one class folder;
 *  2. writes R.java for every AAR that has resources (from its AndroidManifest.xml and R.txt).
 * Usage: java AarPrep.java <folder with *.aar files> <class output folder> <R source output folder>
 *          [aapt <android.jar with resources.arsc> <AndroidManifest.xml> <app res folder> <work folder> <test class folder>]
 * With "aapt": also extracts every AAR's res/, packages all resources with Debian's aapt (v1) into
 * <work>/resources.ap_, lets aapt write the R classes (ids then match the packaged table), and writes
 * com/android/tools/test_config.properties into the test class folder for Robolectric.
 *
 * Resource ids are made unique across all libraries (same type+name gives the same id, as
 * in a merged app), because libraries use ids as View tag keys and the placeholder values in
 * R.txt repeat across libraries. Fields are non-final, like library R classes.
 */
public class AarPrep {
    private static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]);
        Path classes = Paths.get(args[1]);
        Path out = Paths.get(args[2]);
        List<Path> aars;
        try (Stream<Path> s = Files.list(in)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        Files.createDirectories(classes);
        // package -> R.txt lines (merged when two AARs share a package)
        Map<String, List<String>> byPackage = new TreeMap<>();
        int jars = 0;
        boolean aapt = args.length > 3 && args[3].equals("aapt");
        Path work = aapt ? Paths.get(args[7]) : null;
        List<String> resDirs = new ArrayList<>();
        for (Path aar : aars) {
            String manifest = null;
            String rtxt = null;
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (n.equals("AndroidManifest.xml")) {
                        manifest = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    } else if (n.equals("R.txt")) {
                        rtxt = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    } else if (aapt && n.startsWith("res/") && !e.isDirectory()) {
                        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                        Path target = work.resolve("aar-res").resolve(name).resolve(n);
                        Files.createDirectories(target.getParent());
                        byte[] b = z.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/values") && n.endsWith(".xml")) {
                            // aapt v1 knows <item type="id">, not aapt2's <id> tag
                            String s = new String(b, StandardCharsets.UTF_8)
                                    .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                    .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                                    // framework-res.apk (API 29) has no android:lStar (API 31)
                                    .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                            b = s.getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(target, b);
                        String dir = target.getParent().getParent().toString();
                        if (!resDirs.contains(dir)) resDirs.add(dir);
                    } else if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        extractJar(z.getInputStream(e), classes);
                        jars++;
                    }
                }
            }
            if (manifest == null || rtxt == null || rtxt.isBlank()) continue;
            Matcher mm = PACKAGE.matcher(manifest);
            if (!mm.find()) continue;
            byPackage.computeIfAbsent(mm.group(1), k -> new ArrayList<>()).addAll(Arrays.asList(rtxt.split("\\R")));
        }
        System.out.println("AarPrep: extracted " + jars + " jars from " + aars.size() + " AARs into " + classes);
        if (aapt) {
            runAapt(args, byPackage.keySet(), resDirs);
            return;
        }
        // global ids: type -> name -> id
        Map<String, Map<String, Integer>> ids = new TreeMap<>();
        // styleable name -> (index -> attr name); styleable name -> original values
        Map<String, TreeMap<Integer, String>> styleAttrs = new TreeMap<>();
        Map<String, String[]> styleOrig = new TreeMap<>();
        for (List<String> lines : byPackage.values()) {
            for (String line : lines) {
                String[] f = line.trim().split("\\s+", 4);
                if (f.length < 4) continue;
                if (f[0].equals("int") && !f[1].equals("styleable")) {
                    ids.computeIfAbsent(f[1], k -> new TreeMap<>()).putIfAbsent(f[2], 0);
                } else if (f[0].equals("int[]")) {
                    String body = f[3].replace("{", "").replace("}", "").trim();
                    styleOrig.putIfAbsent(f[2], body.isEmpty() ? new String[0] : body.split("\\s*,\\s*"));
                }
            }
        }
        int t = 1;
        for (Map.Entry<String, Map<String, Integer>> e : ids.entrySet()) {
            int i = 0;
            for (Map.Entry<String, Integer> n : e.getValue().entrySet()) {
                n.setValue(0x7f000000 | (t << 16) | i++);
            }
            t++;
        }
        for (List<String> lines : byPackage.values()) {
            for (String line : lines) {
                String[] f = line.trim().split("\\s+", 4);
                if (f.length == 4 && f[0].equals("int") && f[1].equals("styleable")) {
                    // f[2] = Styleable_attr ; find the longest styleable name that prefixes it
                    for (String s : styleOrig.keySet()) {
                        if (f[2].startsWith(s + "_")) {
                            TreeMap<Integer, String> m = styleAttrs.computeIfAbsent(s, k -> new TreeMap<>());
                            String attr = f[2].substring(s.length() + 1);
                            String prev = m.get(Integer.parseInt(f[3]));
                            if (prev == null || attr.length() < prev.length()) m.put(Integer.parseInt(f[3]), attr);
                        }
                    }
                }
            }
        }
        Files.createDirectories(out);
        for (Map.Entry<String, List<String>> e : byPackage.entrySet()) {
            String pkg = e.getKey();
            Map<String, TreeSet<String>> fields = new TreeMap<>();
            TreeSet<String> styleables = new TreeSet<>();
            Map<String, String> styleIndexLines = new TreeMap<>();
            for (String line : e.getValue()) {
                String[] f = line.trim().split("\\s+", 4);
                if (f.length < 4) continue;
                if (f[0].equals("int[]")) {
                    styleables.add(f[2]);
                } else if (f[1].equals("styleable")) {
                    styleIndexLines.put(f[2], f[3]);
                } else {
                    fields.computeIfAbsent(f[1], k -> new TreeSet<>()).add(f[2]);
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append("// Generated by build-tools/GenR.java from the AARs' R.txt files.\n");
            sb.append("package ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
            for (Map.Entry<String, TreeSet<String>> f : fields.entrySet()) {
                sb.append("  public static final class ").append(f.getKey()).append(" {\n    private ")
                        .append(f.getKey()).append("() {}\n");
                for (String n : f.getValue()) {
                    sb.append("    public static int ").append(n).append(" = 0x")
                            .append(Integer.toHexString(ids.get(f.getKey()).get(n))).append(";\n");
                }
                sb.append("  }\n");
            }
            if (!styleables.isEmpty() || !styleIndexLines.isEmpty()) {
                sb.append("  public static final class styleable {\n    private styleable() {}\n");
                for (String s : styleables) {
                    String[] orig = styleOrig.get(s);
                    TreeMap<Integer, String> attrs = styleAttrs.getOrDefault(s, new TreeMap<>());
                    List<String> vals = new ArrayList<>();
                    for (int i = 0; i < orig.length; i++) {
                        String attr = attrs.get(i);
                        Integer id = null;
                        if (attr != null && !attr.startsWith("android_") && ids.containsKey("attr")) {
                            id = ids.get("attr").get(attr);
                        }
                        vals.add(id != null ? "0x" + Integer.toHexString(id) : orig[i]);
                    }
                    sb.append("    public static int[] ").append(s).append(" = { ")
                            .append(String.join(", ", vals)).append(" };\n");
                }
                for (Map.Entry<String, String> l : styleIndexLines.entrySet()) {
                    sb.append("    public static int ").append(l.getKey()).append(" = ").append(l.getValue()).append(";\n");
                }
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path dir = out.resolve(pkg.replace('.', '/'));
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("R.java"), sb.toString(), StandardCharsets.UTF_8);
        }
        System.out.println("AarPrep: wrote R.java for " + byPackage.size() + " packages into " + out);
    }

    /** Unzips one inner jar (a stream) into dir; the first copy of a file wins, MANIFEST.MF is skipped. */
    private static void extractJar(InputStream jar, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path target = dir.resolve(e.getName()).normalize();
            if (!target.startsWith(dir)) continue;
            if (Files.exists(target)) {
                if (!e.getName().endsWith(".class")) System.out.println("AarPrep: duplicate " + e.getName());
                continue;
            }
            Files.createDirectories(target.getParent());
            Files.copy(zin, target);
        }
    }

    private static void runAapt(String[] args, java.util.Set<String> packages, List<String> resDirs)
            throws IOException {
        Path rOut = Paths.get(args[2]);
        Path work = Paths.get(args[7]);
        Path apk = work.resolve("resources.ap_");
        Files.createDirectories(rOut);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", args[5], "-I", args[4], "-J", rOut.toString(), "-F", apk.toString()));
        if (Files.isDirectory(Paths.get(args[6]))) { cmd.add("-S"); cmd.add(args[6]); }
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        try {
            if (p.waitFor() != 0) throw new IOException("aapt failed: " + String.join(" ", cmd));
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        Matcher mm = PACKAGE.matcher(Files.readString(Paths.get(args[5]), StandardCharsets.UTF_8));
        String pkg = mm.find() ? mm.group(1) : "";
        // the app keeps its own R.java (ids pinned by res/values/public.xml): one R class a package
        Files.deleteIfExists(rOut.resolve(pkg.replace('.', '/')).resolve("R.java"));
        Path cfg = Paths.get(args[8]).resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_merged_manifest=" + Paths.get(args[5]).toAbsolutePath() + "\n"
                + "android_custom_package=" + pkg + "\n", StandardCharsets.UTF_8);
        System.out.println("AarPrep: aapt packaged " + resDirs.size() + " AAR res folders into " + apk
                + "; R classes for " + (packages.size() + 1) + " packages in " + rOut + "; wrote " + cfg);
    }
}
