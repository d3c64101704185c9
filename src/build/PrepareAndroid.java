// Build step for a Maven build with no Android SDK and no Gradle, run as `java src/build/PrepareAndroid.java`:
// unpacks the AARs that maven-dependency-plugin copied, compiles the app's and the libraries' resources into the
// resource apk that Robolectric loads (Debian's aapt v1), and builds the native stand-ins of stubs/native with gcc.
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class PrepareAndroid {
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = Paths.get(args[1]);
        Path androidAll = Paths.get(args[2]);
        Path work = target.resolve("android");
        Path classes = target.resolve("classes");
        List<Path> libRes = new ArrayList<>();
        Set<String> packages = new java.util.LinkedHashSet<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = work.resolve("lib").resolve(name).resolve("res");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/")) {
                        copy(zip.getInputStream(e), res.getParent().resolve(n));
                    } else if (n.equals("R.txt") && e.getSize() != 0) {
                        String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(),
                                StandardCharsets.UTF_8);
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            if (Files.isDirectory(res)) {
                patchLibraryRes(res);
                libRes.add(res);
            }
        }

        List<String> libPackages = new ArrayList<>(packages);
        Path extraApk = buildFrameworkExtras(work, libRes, androidAll);

        // aapt v1 does not know foregroundServiceType="systemExempted" (API 34); Robolectric reads the real manifest.
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path aaptManifest = work.resolve("AndroidManifest.xml");
        Files.writeString(aaptManifest, Files.readString(manifest)
                .replaceAll("\\s*android:foregroundServiceType=\"[^\"]*\"", ""));

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", aaptManifest.toString(), "-I", FRAMEWORK_RES, "-I", extraApk.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path r : libRes) cmd.addAll(List.of("-S", r.toString()));
        Path apk = work.resolve("resources.ap_");
        cmd.addAll(List.of("-F", apk.toString(), "-m", "-J", gen.toString(), "--custom-package", libPackages.get(0),
                "--extra-packages", String.join(":", libPackages.subList(1, libPackages.size()))));
        Process aapt = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // aapt v1 warns at every lookup of the newer attributes declared in framework-extras.apk; those lines are dropped.
        new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines()
                .filter(l -> !l.contains("ResourceType W")).forEach(System.out::println);
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\nandroid_merged_manifest=" + manifest
                + "\nandroid_custom_package=com.pelroto.vpn\n");

        buildNativeStandIns(base, target.resolve("native"));
    }

    /** Rewrites the library value syntax that aapt v1 rejects, and declares every id the library makes with @+id. */
    static void patchLibraryRes(Path res) throws IOException {
        Set<String> made = new TreeSet<>();
        Set<String> declared = new TreeSet<>();
        Pattern plusId = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        Pattern idItem = Pattern.compile("<(?:id|item type=\"id\") name=\"([^\"]+)\"");
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            String text = Files.readString(f);
            Matcher m = plusId.matcher(text);
            while (m.find()) made.add(m.group(1));
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            String fixed = text
                    .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1")
                    .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            Matcher d = idItem.matcher(fixed);
            while (d.find()) declared.add(d.group(1));
            if (!fixed.equals(text)) Files.writeString(f, fixed);
        }
        made.removeAll(declared);
        if (made.isEmpty()) return;
        StringBuilder ids = new StringBuilder("<resources>\n");
        for (String id : made) ids.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.createDirectories(res.resolve("values"));
        Files.writeString(res.resolve("values/aapt_made_ids.xml"), ids.append("</resources>\n").toString());
    }

    /**
     * framework-res.apk is API 29; the libraries name a few newer android: attributes and colours. They are declared
     * in a small include apk with the ids that android-all's android.R gives them.
     */
    static Path buildFrameworkExtras(Path work, List<Path> libRes, Path androidAll) throws Exception {
        Set<String> known = new TreeSet<>();
        Matcher spec = Pattern.compile("spec resource 0x\\S+ android:(\\w+/\\w+)").matcher(
                output(List.of("aapt", "dump", "resources", FRAMEWORK_RES)));
        while (spec.find()) known.add(spec.group(1));
        Set<String> wanted = new TreeSet<>();
        Pattern attr = Pattern.compile("<attr name=\"android:(\\w+)\"");
        Pattern color = Pattern.compile("@android:color/(\\w+)");
        for (Path res : libRes) {
            try (Stream<Path> s = Files.walk(res)) {
                for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    String text = Files.readString(f);
                    Matcher m = attr.matcher(text);
                    while (m.find()) wanted.add("attr/" + m.group(1));
                    m = color.matcher(text);
                    while (m.find()) wanted.add("color/" + m.group(1));
                }
            }
        }
        wanted.removeAll(known);
        StringBuilder values = new StringBuilder("<resources>\n");
        StringBuilder publics = new StringBuilder("<resources>\n");
        try (URLClassLoader loader = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, null)) {
            for (String w : wanted) {
                String type = w.substring(0, w.indexOf('/'));
                String name = w.substring(w.indexOf('/') + 1);
                int id = loader.loadClass("android.R$" + type).getField(name).getInt(null);
                values.append(type.equals("attr") ? "  <attr name=\"" + name + "\" format=\"float\"/>\n"
                        : "  <color name=\"" + name + "\">#000000</color>\n");
                publics.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
            }
        }
        Path dir = work.resolve("framework-extras");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/values.xml"), values.append("</resources>\n").toString());
        Files.writeString(dir.resolve("res/values/public.xml"), publics.append("</resources>\n").toString());
        Path apk = dir.resolve("framework-extras.apk");
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-I", FRAMEWORK_RES, "-F", apk.toString()));
        return apk;
    }

    /** Each stubs/native/NAME.c becomes libNAME.so for this machine, loaded through java.library.path. */
    static void buildNativeStandIns(Path base, Path out) throws Exception {
        Files.createDirectories(out);
        String javaHome = System.getProperty("java.home");
        try (Stream<Path> s = Files.list(base.resolve("stubs/native"))) {
            for (Path c : s.filter(p -> p.toString().endsWith(".c")).sorted().collect(Collectors.toList())) {
                String name = c.getFileName().toString().replaceAll("\\.c$", "");
                run(List.of("gcc", "-shared", "-fPIC", "-O2", "-I" + javaHome + "/include",
                        "-I" + javaHome + "/include/linux", "-o", out.resolve("lib" + name + ".so").toString(),
                        c.toString()));
            }
        }
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(new ByteArrayInputStream(in.readAllBytes()))) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (!e.isDirectory() && !e.getName().equals("META-INF/MANIFEST.MF")) copy(jar, dest.resolve(e.getName()));
            }
        }
    }

    static void copy(InputStream in, Path dest) throws IOException {
        Files.createDirectories(dest.getParent());
        Files.write(dest, in.readAllBytes());
    }

    static String output(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + cmd);
        return out;
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
