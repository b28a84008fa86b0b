/*
 * Prepares Android library archives and resources so a plain Java build can compile and run tests
 * against them. main parses k=v arguments into the shared opt map, lists and unpacks AARs through
 * listAars and explode, and collects the main AARs' res dirs, asset dirs and manifest packages. It
 * then hands the res dirs to fixResources, which copies and rewrites them using the
 * knownAndroidAttrs set filled by frameworkAttrs. An optional mergeManifests step folds library
 * manifests into the app manifest before aapt runs. After aapt writes the app R.java,
 * writeLibraryRStubs adds thin R classes for library packages that extend the app's nested R
 * classes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Android "build tools" for a plain Maven build, run with the JDK source launcher (java AndroidPrep.java k=v ...):
 *  1. explodes every .aar found in aars= (main) and testAars= (test-only) into work=;
 *  2. copies each AAR's classes.jar + libs/*.jar content into classes= (main) or testClasses= (test-only);
 *  3. rewrites AAR resources that only aapt2 understands so Debian's aapt (v1) accepts them;
 *  4. runs aapt: R.java for the app package and every AAR package, and the resource apk for Robolectric.
 */
public class AndroidPrep {
    /**
     * Command-line options shared by main, req, copyTree and the resource steps; values are only
     * ever looked up by key.
     */
    static final Map<String, String> opt = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        // Each argument must contain '='; the key is the text before the first '=' and the value
        // the rest, so a=b=c gives key a with value b=c, and a repeated key keeps its last value.
        for (String a : args) {
            int i = a.indexOf('=');
            opt.put(a.substring(0, i), a.substring(i + 1));
        }
        // req throws for a missing key, so work, package, res, manifest, gen and apk must always
        // be given.
        Path work = Paths.get(req("work"));
        List<Path> mainAars = listAars(opt.get("aars"));
        List<Path> testAars = listAars(opt.get("testAars"));
        Set<String> mainNames = mainAars.stream().map(AndroidPrep::aarName).collect(Collectors.toSet());
        // A test AAR whose aarName equals a main AAR's is dropped, so a library on both lists is
        // unpacked once, into the main classes dir, and its resources take part.
        testAars.removeIf(p -> mainNames.contains(aarName(p)));

        List<Path> exploded = new ArrayList<>();
        for (Path aar : mainAars) exploded.add(explode(aar, work, Paths.get(req("classes"))));
        // getOrDefault evaluates req("classes") before looking up testClasses, so classes= is
        // required whenever a test AAR exists, even when testClasses= is given.
        for (Path aar : testAars) exploded.add(explode(aar, work, Paths.get(opt.getOrDefault("testClasses", req("classes")))));

        // Resources: only AARs on the main (runtime) classpath take part, app res first (highest priority).
        List<Path> resDirs = new ArrayList<>();
        List<Path> assetDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        // Main AARs were exploded first, so the first mainAars.size() entries of exploded are
        // exactly their directories, in the sorted order from listAars.
        List<Path> libDirs = exploded.subList(0, mainAars.size());
        for (Path d : libDirs) {
            if (Files.isDirectory(d.resolve("res"))) resDirs.add(d.resolve("res"));
            if (Files.isDirectory(d.resolve("assets"))) assetDirs.add(d.resolve("assets"));
            // manifestPackage returns null for a missing manifest or one without a package
            // attribute; such an AAR gets no R stub.
            String pkg = manifestPackage(d.resolve("AndroidManifest.xml"));
            if (pkg != null) packages.add(pkg);
        }
        // Test-only AARs (e.g. androidx.test:monitor) may still need their R class at runtime.
        for (Path d : exploded.subList(mainAars.size(), exploded.size())) {
            String pkg = manifestPackage(d.resolve("AndroidManifest.xml"));
            // Only test-only AARs without a res dir get a stub; those with res dirs are left out
            // of packages, as their resources are never passed to aapt.
            if (pkg != null && !Files.isDirectory(d.resolve("res"))) packages.add(pkg);
        }
        String appPackage = req("package");
        // aapt writes R.java for the app package itself; leaving it in packages would make
        // writeLibraryRStubs overwrite that file with a class extending itself.
        packages.remove(appPackage);
        // the project's own library packages that share the app's resources, and R classes the sources hold already
        if (opt.containsKey("extraR")) packages.addAll(Arrays.asList(opt.get("extraR").split(",")));
        if (opt.containsKey("ownR")) packages.removeAll(Arrays.asList(opt.get("ownR").split(",")));

        // Must run before fixResources: dropUnknownAndroidAttrs and dedupeStyleables read
        // knownAndroidAttrs, and while it is still the empty initial set every android: attribute
        // would count as unknown.
        knownAndroidAttrs = frameworkAttrs(opt.getOrDefault("aapt", "aapt"),
                opt.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk"));
        Path appRes = Paths.get(req("res"));
        Path fixedRoot = work.resolve("_fixed-res");
        // fixed holds the copies under work/_fixed-res in priority order, app res first when it
        // exists; its first dir also receives the generated id and attr file.
        List<Path> fixed = fixResources(appRes, resDirs, fixedRoot);

        Path manifest = Paths.get(req("manifest"));
        // Without mergedManifest= aapt gets the app manifest unchanged; only main AAR manifests
        // are merged.
        if (opt.containsKey("mergedManifest")) {
            List<Path> libManifests = new ArrayList<>();
            for (Path d : libDirs) if (Files.exists(d.resolve("AndroidManifest.xml"))) libManifests.add(d.resolve("AndroidManifest.xml"));
            manifest = mergeManifests(manifest, libManifests, appPackage, Paths.get(opt.get("mergedManifest")));
        }
        Path gen = Paths.get(req("gen"));
        Path apk = Paths.get(req("apk"));
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());
        // -m makes aapt place R.java under gen in one directory per package segment, the path
        // writeLibraryRStubs reads back; -I links against the same framework apk frameworkAttrs
        // dumped.
        List<String> cmd = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", opt.getOrDefault("framework",
                        "/usr/share/android-framework-res/framework-res.apk"),
                "-J", gen.toString(), "-F", apk.toString()));
        // One -S per fixed dir, in the order fixResources returned them.
        for (Path r : fixed) { cmd.add("-S"); cmd.add(r.toString()); }
        Path appAssets = Paths.get(opt.getOrDefault("assets", "src/main/assets"));
        // The app's assets come before any library assets in the -A list.
        if (Files.isDirectory(appAssets)) { cmd.add("-A"); cmd.add(appAssets.toString()); }
        for (Path a : assetDirs) { cmd.add("-A"); cmd.add(a.toString()); }
        if (opt.containsKey("aaptExtra")) for (String s : opt.get("aaptExtra").trim().split("\\s+")) cmd.add(s);
        System.out.println("[android-prep] " + mainAars.size() + " main AARs, " + testAars.size()
                + " test AARs, " + packages.size() + " extra R packages");
        // inheritIO lets aapt's own messages reach the console; its exit code is the only failure
        // signal checked.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println("[android-prep] aapt failed: " + String.join(" ", cmd));
            // Exiting with aapt's code skips writeLibraryRStubs, whose input R.java may not exist.
            System.exit(rc);
        }
        // Runs last because it rewrites the R.java aapt has just generated.
        writeLibraryRStubs(gen, appPackage, packages);
    }

    /**
     * aapt --extra-packages would write a full copy of R.java (MBs) per library package. Instead the app R's
     * nested classes are made non-final and each library gets "class attr extends app.R.attr {}": library
     * bytecode does getstatic androidx/appcompat/R$attr.x, and JVM field resolution finds x in the superclass.
     */
    static void writeLibraryRStubs(Path gen, String appPackage, Set<String> packages) throws IOException {
        // The path mirrors the layout aapt -m produces, e.g. package com.example.app gives
        // gen/com/example/app/R.java.
        Path appR = gen.resolve(appPackage.replace('.', '/')).resolve("R.java");
        String r = Files.readString(appR);
        // Dropping final lets the stub classes extend the nested classes; the file is written back
        // before the stubs, and the pattern below runs on the rewritten text, so it finds every
        // nested class aapt emitted as final.
        r = r.replace("public static final class ", "public static class ");
        Files.writeString(appR, r);
        // Collects nested class names such as attr, id or string in file order; each becomes one
        // stub class in every library package.
        Matcher m = Pattern.compile("public static class (\\w+) \\{").matcher(r);
        List<String> inner = new ArrayList<>();
        while (m.find()) inner.add(m.group(1));
        for (String pkg : packages) {
            // Worked example: for package androidx.core and app package com.example.app the stub
            // holds "public static class attr extends com.example.app.R.attr {}" for each
            // collected name, and its private constructor keeps the outer R uninstantiable.
            StringBuilder sb = new StringBuilder("/* generated by AndroidPrep: library R = app R */\npackage ")
                    .append(pkg).append(";\n\npublic final class R {\n    private R() {}\n");
            for (String c : inner) {
                sb.append("    public static class ").append(c).append(" extends ").append(appPackage)
                        .append(".R.").append(c).append(" {}\n");
            }
            sb.append("}\n");
            // Each stub replaces any earlier file at gen/<package path>/R.java.
            Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.toString());
        }
    }

    /**
     * Replaced once by main with the frameworkAttrs result; starts empty.
     */
    static Set<String> knownAndroidAttrs = new HashSet<>();
    /**
     * Placeholder attr names such as android_X, added by dedupeStyleables in pass 1 of
     * fixResources and written out sorted in pass 3.
     */
    static final Set<String> compatAttrs = new java.util.TreeSet<>();

    /** Public attr names of the framework-res.apk aapt links against (API 29 for Debian's). */
    static Set<String> frameworkAttrs(String aapt, String framework) throws Exception {
        // stderr is kept separate and drained only after stdout ends.
        Process p = new ProcessBuilder(aapt, "dump", "resources", framework).redirectErrorStream(false).start();
        Set<String> out = new HashSet<>();
        // Only spec lines whose resource id begins 0x0101 plus four hex digits and whose name is
        // android:attr/... are counted; the captured name lacks the android: prefix.
        Pattern sp = Pattern.compile("spec resource 0x0101[0-9a-f]{4} android:attr/([A-Za-z0-9_]+)");
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                Matcher m = sp.matcher(line);
                if (m.find()) out.add(m.group(1));
            }
        }
        // Reading stderr to its end lets the process finish before waitFor.
        p.getErrorStream().transferTo(java.io.OutputStream.nullOutputStream());
        p.waitFor();
        // Success is judged by count rather than exit code: fewer than 1000 names, e.g. empty
        // output when the tool or apk path is wrong, counts as failure.
        if (out.size() < 1000) throw new IllegalStateException("could not list attrs of " + framework);
        return out;
    }

    /**
     * Matches one android:X="..." attribute together with the whitespace before it, so removal
     * leaves no gap; used on non-values XML such as layouts.
     */
    static final Pattern ANDROID_ATTR_USE = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"");
    /**
     * Matches a whole <item name="android:X">value</item> with its leading whitespace; items whose
     * value holds child elements do not match and stay.
     */
    static final Pattern ANDROID_STYLE_ITEM = Pattern.compile("\\s*<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*>[^<]*</item>");
    /**
     * Groups 1 and 3 are the other attributes around name, 2 is the attr name without android:, 4
     * is the self-closing end or the body up to </attr>.
     */
    static final Pattern STYLEABLE_ANDROID_ATTR = Pattern.compile("<attr\\b([^>]*?)\\bname=\"android:([A-Za-z0-9_]+)\"([^>]*?)(/>|>.*?</attr>)", Pattern.DOTALL);

    /** Drops android:X attributes / style items that framework-res (API 29) does not know. */
    static String dropUnknownAndroidAttrs(String x, boolean values) {
        // Values files only lose style items and other XML only loses attributes; attr
        // declarations in styleables are left to dedupeStyleables.
        Pattern p = values ? ANDROID_STYLE_ITEM : ANDROID_ATTR_USE;
        Matcher m = p.matcher(x);
        StringBuffer sb = new StringBuffer();
        // A known name puts the match back unchanged, quoted so any $ or backslash stays literal;
        // with foo unknown, ' android:foo="1"' becomes empty.
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(
                knownAndroidAttrs.contains(m.group(1)) ? m.group() : ""));
        m.appendTail(sb);
        return sb.toString();
    }

    // ---------- minimal manifest merger (what AGP's merger does for the common case) ----------
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";

    /**
     * Copies library <uses-permission>/<uses-feature>/<permission>/<queries> and <application> components
     * (activity, service, receiver, provider, meta-data, ...) into the app manifest: ${applicationId} is
     * replaced, ".Name" is resolved against the library package, same tag+android:name elements are merged
     * child by child, and an app element with tools:node="remove" keeps the library element out.
     */
    static Path mergeManifests(Path app, List<Path> libs, String appPackage, Path out) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getAttributeNS with ANDROID_NS and TOOLS_NS to see
        // android: and tools: attributes.
        f.setNamespaceAware(true);
        org.w3c.dom.Document doc = f.newDocumentBuilder().parse(app.toFile());
        org.w3c.dom.Element root = doc.getDocumentElement();
        org.w3c.dom.Element appEl = firstChild(root, "application");
        // A manifest without an application element gets an empty one so library components have a
        // parent.
        if (appEl == null) { appEl = doc.createElement("application"); root.appendChild(appEl); }
        Set<String> removed = new HashSet<>();
        // Keys come from the app manifest before any library is merged, as tag|android:name
        // written there, e.g. activity|com.lib.Foo; mergeChild skips library elements with the
        // same key.
        for (org.w3c.dom.Element e : descendants(root)) {
            if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node"))) removed.add(e.getTagName() + "|" + e.getAttributeNS(ANDROID_NS, "name"));
        }
        for (Path lib : libs) {
            org.w3c.dom.Document ld = f.newDocumentBuilder().parse(lib.toFile());
            org.w3c.dom.Element lr = ld.getDocumentElement();
            // Plain getAttribute, since package has no namespace; an absent attribute gives an
            // empty string.
            String libPkg = lr.getAttribute("package");
            for (org.w3c.dom.Element c : children(lr)) {
                String tag = c.getTagName();
                if (tag.equals("application")) {
                    for (org.w3c.dom.Element comp : children(c)) mergeChild(doc, appEl, comp, libPkg, appPackage, removed);
                } else if (tag.startsWith("uses-permission") || tag.equals("permission") || tag.equals("uses-feature")
                        || tag.equals("queries") || tag.equals("permission-group")) {
                    mergeChild(doc, root, c, libPkg, appPackage, removed);
                }
            }
        }
        // descendants returns a snapshot list, so removing nodes inside the loop does not disturb
        // it; removal comes after merging because removed has already blocked the library
        // elements.
        for (org.w3c.dom.Element e : descendants(root)) {
            if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node"))) e.getParentNode().removeChild(e);
        }
        // aapt v1 does not know the tools namespace attributes' meaning: drop them (after the removals they mark)
        for (org.w3c.dom.Element e : descendants(root)) {
            org.w3c.dom.NamedNodeMap at = e.getAttributes();
            // The attribute map is live and shrinks on each removal, so it is walked from the end.
            for (int i = at.getLength() - 1; i >= 0; i--) {
                org.w3c.dom.Node a = at.item(i);
                if (TOOLS_NS.equals(a.getNamespaceURI())) e.removeAttributeNode((org.w3c.dom.Attr) a);
            }
        }
        Files.createDirectories(out.getParent());
        javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
        t.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(out.toFile()));
        return out;
    }

    static void mergeChild(org.w3c.dom.Document doc, org.w3c.dom.Element target, org.w3c.dom.Element src,
                           String libPkg, String appPackage, Set<String> removed) {
        // Names are resolved the same way fixAttrs resolves them on the copy, so key and match
        // compare full names: ".Foo" in library com.lib becomes com.lib.Foo.
        String name = src.getAttributeNS(ANDROID_NS, "name");
        if (name.startsWith(".")) name = libPkg + name;
        name = name.replace("${applicationId}", appPackage);
        String key = src.getTagName() + "|" + name;
        // tools:node="remove" in the app wins over every library declaring the same tag and name.
        if (removed.contains(key)) return;
        org.w3c.dom.Element existing = null;
        // Unnamed elements such as an intent-filter never match an existing one, so each is
        // appended as a new copy.
        if (!name.isEmpty()) {
            for (org.w3c.dom.Element e : children(target)) {
                if (e.getTagName().equals(src.getTagName()) && name.equals(e.getAttributeNS(ANDROID_NS, "name"))) { existing = e; break; }
            }
        }
        if (existing == null) {
            // importNode makes a deep copy owned by the app document; fixAttrs then rewrites every
            // element in it, including the copy itself.
            org.w3c.dom.Element copy = (org.w3c.dom.Element) doc.importNode(src, true);
            for (org.w3c.dom.Element e : descendants(copy)) fixAttrs(e, libPkg, appPackage);
            target.appendChild(copy);
        } else {
            // On a match only named children are merged recursively; the library element's
            // attributes and unnamed children, e.g. intent-filters, are not added to the existing
            // element.
            for (org.w3c.dom.Element c : children(src)) {
                if (!c.getAttributeNS(ANDROID_NS, "name").isEmpty()) mergeChild(doc, existing, c, libPkg, appPackage, removed);
            }
        }
    }

    static void fixAttrs(org.w3c.dom.Element e, String libPkg, String appPackage) {
        org.w3c.dom.NamedNodeMap at = e.getAttributes();
        for (int i = 0; i < at.getLength(); i++) {
            org.w3c.dom.Node a = at.item(i);
            // ${applicationId} is replaced in every attribute, whatever its namespace.
            String v = a.getNodeValue().replace("${applicationId}", appPackage);
            // Only android:name and android:targetActivity values beginning with '.' get the
            // library package prepended, and never on meta-data, whose names stay as written.
            if (ANDROID_NS.equals(a.getNamespaceURI()) && ("name".equals(a.getLocalName()) || "targetActivity".equals(a.getLocalName()))
                    && v.startsWith(".") && !e.getTagName().equals("meta-data")) v = libPkg + v;
            a.setNodeValue(v);
        }
    }

    /**
     * Direct element children in document order; text, comments and other node types are skipped.
     */
    static List<org.w3c.dom.Element> children(org.w3c.dom.Element e) {
        List<org.w3c.dom.Element> out = new ArrayList<>();
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof org.w3c.dom.Element) out.add((org.w3c.dom.Element) n);
        return out;
    }

    /**
     * Pre-order list of e and every element below it, built in full before returning so callers
     * may change the tree while iterating.
     */
    static List<org.w3c.dom.Element> descendants(org.w3c.dom.Element e) {
        List<org.w3c.dom.Element> out = new ArrayList<>();
        out.add(e);
        for (org.w3c.dom.Element c : children(e)) out.addAll(descendants(c));
        return out;
    }

    static org.w3c.dom.Element firstChild(org.w3c.dom.Element e, String tag) {
        for (org.w3c.dom.Element c : children(e)) if (c.getTagName().equals(tag)) return c;
        return null;
    }

    static String req(String k) {
        String v = opt.get(k);
        if (v == null) throw new IllegalArgumentException("missing " + k + "=");
        return v;
    }

    /** A directory of .aar files, or a file written by dependency:build-classpath (paths joined by ':'). */
    static List<Path> listAars(String where) throws IOException {
        List<Path> out = new ArrayList<>();
        // No option means no AARs rather than an error; a path that does not exist also yields an
        // empty list.
        if (where == null) return out;
        Path w = Paths.get(where);
        if (Files.isDirectory(w)) {
            // Only the directory's direct entries are listed, not subdirectories.
            try (Stream<Path> s = Files.list(w)) { s.forEach(out::add); }
        } else if (Files.exists(w)) {
            // Split on the platform path separator, with blank pieces skipped.
            for (String e : Files.readString(w).trim().split(java.io.File.pathSeparator)) if (!e.isBlank()) out.add(Paths.get(e));
        }
        // Anything not ending in .aar, such as jars from a classpath file, is dropped.
        out.removeIf(p -> !p.toString().endsWith(".aar"));
        // Sorting by aarName makes the order repeatable; it fixes resource priority among
        // libraries.
        out.sort(Comparator.comparing(AndroidPrep::aarName));
        return out;
    }

    /** group-ish prefix + file name, e.g. core.core-1.13.0 for .../androidx/core/core/1.13.0/core-1.13.0.aar */
    static String aarName(Path aar) {
        // Worked example: /a/b/c/foo.aar has parent /a/b/c and two more steps reach /a, so the
        // name is a.foo; /build/aars/foo.aar climbs to the root, whose file name is null, so the
        // name is just foo.
        String f = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path gp = aar.toAbsolutePath().getParent();
        for (int i = 0; i < 2 && gp != null; i++) gp = gp.getParent();
        return gp != null && gp.getFileName() != null ? gp.getFileName() + "." + f : f;
    }

    /** Unzips the AAR (once per AAR file) and copies its classes into classesDir. */
    static Path explode(Path aar, Path work, Path classesDir) throws IOException {
        // Keyed by aarName, so two AAR files with the same name share one directory.
        Path dir = work.resolve(aarName(aar));
        // The stamp name encodes size and modification time; a changed AAR finds no matching
        // stamp, so its directory is wiped and unpacked again.
        Path stamp = dir.resolve(".stamp-" + Files.size(aar) + "-" + Files.getLastModifiedTime(aar).toMillis());
        if (!Files.exists(stamp)) {
            deleteTree(dir);
            Files.createDirectories(dir);
            // jni/ entries are never extracted; unzip closes the stream it is given.
            unzip(Files.newInputStream(aar), dir, e -> !e.startsWith("jni/"));
            // Created only after a complete unzip, so an interrupted extraction is redone next
            // run.
            Files.createFile(stamp);
        }
        Files.createDirectories(classesDir);
        // Classes are copied on every run, whether or not the AAR was unpacked now.
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        // classes.jar comes first and libs jars after in sorted order; REPLACE_EXISTING lets a
        // later jar overwrite an entry of the same name, even one from another AAR.
        for (Path jar : jars) {
            // Skips module-info.class, the jar manifest, signature files and everything under
            // META-INF/versions/.
            unzip(Files.newInputStream(jar), classesDir, e -> !e.equals("module-info.class")
                    && !e.matches("META-INF/(MANIFEST\\.MF|.*\\.(SF|RSA|DSA|EC)|versions/.*)"));
        }
        return dir;
    }

    interface EntryFilter { boolean accept(String name); }

    static void unzip(InputStream in, Path dest, EntryFilter filter) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                if (e.isDirectory() || !filter.accept(e.getName())) continue;
                Path out = dest.resolve(e.getName()).normalize();
                // Entries whose normalized target lies outside dest, e.g. ../x, are skipped.
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes, since ZipInputStream reports end of
                // stream at the entry's end.
                Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when
            // deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    /**
     * Text match on the first <manifest start tag; DOTALL lets its attributes span lines.
     */
    static final Pattern PKG = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = PKG.matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    // ---------- resource rewriting for aapt v1 ----------
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
    /**
     * Matches the <id name="x"/> shorthand, self-closing or with an empty body, which pass 1 turns
     * into <item type="id" name="x"/>.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    /**
     * One attr declaration in a styleable body, with its leading whitespace; group 1 is its name.
     */
    static final Pattern ATTR = Pattern.compile("\\s*<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);
    /**
     * Two alternatives: format= before name="android: (groups 1 and 2 keep the text around it) or
     * after it (group 3); replacing with $1$2$3 removes only the format attribute.
     */
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("(<attr\\b[^>]*?)\\s+format=\"[^\"]*\"([^>]*?\\bname=\"android:)|(<attr\\b[^>]*?\\bname=\"android:[^\"]+\"[^>]*?)\\s+format=\"[^\"]*\"");
    /**
     * Worked example: <dimen name="a">50%p</dimen> becomes <item name="a"
     * type="dimen">50%p</item>; the value must end in % or %p to match.
     */
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
    static final Pattern ID_REF = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
    /**
     * Either attribute order of an id item; exactly one of groups 1 and 2 is set.
     */
    static final Pattern ID_ITEM = Pattern.compile("<item\\b[^>]*\\btype=\"id\"[^>]*\\bname=\"([^\"]+)\"|<item\\b[^>]*\\bname=\"([^\"]+)\"[^>]*\\btype=\"id\"");
    /**
     * Group 1 is the number of a trailing -vNN qualifier, e.g. 31 for values-v31.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile(".*-v(\\d+)$");
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

    /** Copies every res dir into fixedRoot/NN and rewrites aapt2-only syntax; returns the new dirs in order. */
    static List<Path> fixResources(Path appRes, List<Path> libRes, Path fixedRoot) throws IOException {
        // Every run starts from an empty tree, so rewritten files from an earlier run never
        // remain.
        deleteTree(fixedRoot);
        List<Path> src = new ArrayList<>();
        // Without an app res dir the first library copy becomes out.get(0), which pass 3 then
        // treats as the declaring dir.
        if (Files.isDirectory(appRes)) src.add(appRes);
        src.addAll(libRes);
        List<Path> out = new ArrayList<>();
        Map<String, String> macros = new TreeMap<>();
        int n = 0;
        for (Path s : src) {
            // Dirs are named 000, 001, ... in source order, e.g. app res to 000 and the first
            // library to 001.
            Path d = fixedRoot.resolve(String.format("%03d", n++));
            copyTree(s, d);
            out.add(d);
        }
        // pass 1: collect and strip macros, <id> shorthand, duplicate styleable attrs
        for (Path d : out) {
            for (Path f : xmlFiles(d)) {
                String x = Files.readString(f, StandardCharsets.UTF_8);
                // Any parent dir starting with values, such as values-de, counts; a file directly
                // in the copied root does not.
                boolean values = f.getParent().getFileName().toString().startsWith("values");
                String y = dropUnknownAndroidAttrs(x, values);
                if (values) {
                    Matcher m = MACRO.matcher(y);
                    StringBuffer sb = new StringBuffer();
                    // One map serves all dirs, so a later dir's macro of the same name replaces an
                    // earlier one; each definition is removed from its file.
                    while (m.find()) { macros.put(m.group(1), m.group(2).trim()); m.appendReplacement(sb, ""); }
                    m.appendTail(sb);
                    y = sb.toString();
                    y = ID_TAG.matcher(y).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    y = FRACTION_DIMEN.matcher(y).replaceAll("<item name=\"$1\" type=\"dimen\">$2</item>");
                    y = dedupeStyleables(y);
                }
                // Files are rewritten only when something changed.
                if (!y.equals(x)) Files.writeString(f, y, StandardCharsets.UTF_8);
            }
        }
        // pass 2: inline @macro/ references (macros may refer to macros)
        if (!macros.isEmpty()) {
            for (Path d : out) {
                for (Path f : xmlFiles(d)) {
                    String x = Files.readString(f, StandardCharsets.UTF_8);
                    if (!x.contains("@macro/")) continue;
                    String y = x;
                    // Up to five rounds, so a macro whose value names another macro is expanded
                    // too; a reference to an unknown macro stays, and the loop then stops after
                    // five rounds.
                    for (int i = 0; i < 5 && y.contains("@macro/"); i++) {
                        Matcher m = MACRO_REF.matcher(y);
                        StringBuffer sb = new StringBuffer();
                        while (m.find()) {
                            String v = macros.get(m.group(1));
                            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
                        }
                        m.appendTail(sb);
                        y = sb.toString();
                    }
                    Files.writeString(f, y, StandardCharsets.UTF_8);
                }
            }
        }
        // pass 3: aapt v1 needs every @id/x that is used before its @+id/x (or only in another file) declared
        Set<String> ids = new java.util.TreeSet<>();
        Set<String> declared = new HashSet<>();
        for (Path d : out) {
            for (Path f : xmlFiles(d)) {
                String x = Files.readString(f, StandardCharsets.UTF_8);
                // References are gathered from every XML file in every dir.
                Matcher m = ID_REF.matcher(x);
                while (m.find()) ids.add(m.group(1));
                // Only id items in the first dir's values files count as declared, including those
                // pass 1 made from <id> tags; ids declared only in library values still go into
                // the generated file.
                if (d.equals(out.get(0)) && f.getParent().getFileName().toString().startsWith("values")) {
                    Matcher i = ID_ITEM.matcher(x);
                    while (i.find()) declared.add(i.group(1) != null ? i.group(1) : i.group(2));
                }
            }
        }
        // Example: a layout using @id/title with no title item in the first dir's values gets an
        // <item type="id" name="title"/> line.
        ids.removeAll(declared);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) sb.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        // Each placeholder recorded by dedupeStyleables is declared with a format list covering
        // reference, string, number, color, dimension and fraction values.
        for (String a : compatAttrs) sb.append("    <attr name=\"").append(a)
                .append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
        sb.append("</resources>\n");
        // With no res dirs at all, 000 is added so the generated file has a home and main still
        // passes one -S.
        if (out.isEmpty()) out.add(fixedRoot.resolve("000"));
        Files.createDirectories(out.get(0).resolve("values"));
        // Written into the first dir's values, which is the app res copy when one exists.
        Files.writeString(out.get(0).resolve("values/zz_aapt1_ids.xml"), sb.toString());
        return out;
    }

    /**
     * Rewrites each declare-styleable block: strips format= from android: attrs, renames android:
     * attrs unknown to the framework to android_X placeholders, then removes repeated attr names
     * within the block, keeping the first.
     */
    static String dedupeStyleables(String x) {
        Matcher m = STYLEABLE.matcher(x);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // seen is per block, so the same attr may appear in different styleables.
            Set<String> seen = new HashSet<>();
            String inner = m.group(2);
            // Repeated three times, so a format= one pass leaves behind can be removed by a later
            // pass.
            for (int i = 0; i < 3; i++) {
                inner = ANDROID_ATTR_FORMAT.matcher(inner).replaceAll("$1$2$3");
            }
            Matcher u = STYLEABLE_ANDROID_ATTR.matcher(inner);
            StringBuffer ub = new StringBuffer();
            while (u.find()) {
                if (knownAndroidAttrs.contains(u.group(2))) { u.appendReplacement(ub, Matcher.quoteReplacement(u.group())); continue; }
                // keeps the R.styleable.<S>_android_<X> index constant that library classes reference
                compatAttrs.add("android_" + u.group(2));
                // Example: <attr name="android:fooBar"/> becomes <attr name="android_fooBar"/>;
                // any body or other attributes of the match are dropped.
                u.appendReplacement(ub, Matcher.quoteReplacement("<attr name=\"android_" + u.group(2) + "\"/>"));
            }
            u.appendTail(ub);
            inner = ub.toString();
            Matcher a = ATTR.matcher(inner);
            StringBuffer body = new StringBuffer();
            while (a.find()) a.appendReplacement(body, Matcher.quoteReplacement(seen.add(a.group(1)) ? a.group() : ""));
            a.appendTail(body);
            // The opening and closing tags are put back around the rewritten body.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static List<Path> xmlFiles(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) {
            // Recursive walk returning every file ending in .xml under d.
            return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        // fwApi defaults to 29 and is read again for each tree copied.
        int fwApi = Integer.parseInt(opt.getOrDefault("fwApi", "29"));
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path rel = from.relativize(p);
                if (rel.getNameCount() >= 1) {
                    // Only the first level below the root is checked, so a skipped dir such as
                    // values-v31 with fwApi 29 takes all its contents with it, since every path
                    // below shares that first name.
                    Matcher q = VERSION_QUALIFIER.matcher(rel.getName(0).toString());
                    // resources for API levels newer than Debian's framework-res.apk use attrs/colors aapt cannot resolve
                    if (q.matches() && Integer.parseInt(q.group(1)) > fwApi) continue;
                }
                // Files.walk lists a directory before its contents, so target parents exist before
                // files are copied.
                Path t = to.resolve(rel.toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
