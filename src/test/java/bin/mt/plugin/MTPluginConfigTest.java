/*
 * Tests the config JSON task, validate, and the packing of a release APK into a .mtp archive,
 * running tasks on a generated Android project through Host. Dex files are built in memory with
 * dexlib2, and APKs are written as plain zips. The packing test runs twice on the same project,
 * first with one dex and then with three dex files plus excluded and kept entries, and checks the
 * entry order and dex contents of the archive.
 */
package bin.mt.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.android.tools.smali.dexlib2.Opcodes;
import com.android.tools.smali.dexlib2.dexbacked.DexBackedDexFile;
import com.android.tools.smali.dexlib2.iface.ClassDef;
import com.android.tools.smali.dexlib2.immutable.ImmutableClassDef;
import com.android.tools.smali.dexlib2.immutable.ImmutableField;
import com.android.tools.smali.dexlib2.writer.io.MemoryDataStore;
import com.android.tools.smali.dexlib2.writer.pool.DexPool;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MTPluginConfigTest {
    /**
     * Feeds both tests that go through the task; name '{plugin_name}' passes into the manifest
     * unchanged, and excludedFiles matches the lib/ and META-INF/CERT.RSA entries of the second
     * APK.
     */
    static final String SETTINGS = "mtPlugin {\n"
            + "    pluginID = 'demo.translator'\n"
            + "    versionCode = 2\n"
            + "    versionName = '1.1'\n"
            + "    name = '{plugin_name}'\n"
            + "    description = 'Translates text'\n"
            + "    interfaces = ['demo.Translator']\n"
            + "    excludedFiles = ['lib/', 'META-INF/CERT.RSA']\n"
            + "}\n";

    @TempDir
    Path dir;

    @Test
    void debugConfigIsWrittenWithInjectedMinSdk() throws IOException {
        Project project = MTPluginTest.androidProject(dir, "com.android.application", SETTINGS);
        // minSdk 21, but a device of API 33 was injected: the debug config raises it to 24
        project.getExtensions().getExtraProperties().set("android.injected.build.api", "33");
        Host.run(project, "mtPluginGenerateDebugConfig");
        JSONObject json = new JSONObject(Files.readString(dir.resolve("build/generated/resources/mtPluginGenerateDebugConfig/MTPluginConfig.json")));
        JSONObject manifest = json.getJSONObject("manifest");
        // toMap is compared whole, so the manifest must hold no mainPreference key, which matches
        // the null-drop rule for an unset value.
        assertEquals(Map.of("pluginSdkVersion", 3, "pluginID", "demo.translator", "versionCode", 2,
                "versionName", "1.1", "name", "{plugin_name}", "description", "Translates text",
                "interfaces", List.of("demo.Translator"), "minAndroidVersion", 24, "dexMode", true), manifest.toMap());
        assertEquals(List.of("lib/", "META-INF/CERT.RSA"), json.getJSONArray("excludedFiles").toList());
        // getConfigJson writes no timestamp, so the task adds it beside the manifest.
        assertTrue(json.getLong("timestamp") > 0);
    }

    @Test
    void validateNamesEachFault() {
        MTPluginConfig config = new MTPluginConfig();
        // The '-' fails the pattern check, and the other four settings are unset, so all five must
        // be named; the trailing space stops "name" from matching the "versionName" line.
        config.setPluginID("demo-translator");
        String message = assertThrows(GradleException.class, config::validate).getMessage();
        for (String setting : List.of("pluginID", "versionCode", "versionName", "name", "description")) {
            assertTrue(message.contains("  - " + setting + " "), message);
        }
        // A null ID takes the "not set" branch instead of the pattern check.
        config.setPluginID(null);
        assertTrue(assertThrows(GradleException.class, config::validate).getMessage().contains("pluginID is not set"));
    }

    @Test
    void releaseApkIsPackedIntoMtp() throws IOException {
        Project project = MTPluginTest.androidProject(dir, "com.android.application", SETTINGS);
        Path apkDir = Files.createDirectories(dir.resolve("build/outputs/apk/release"));
        // The metadata names the APK file that the pack task reads.
        Files.writeString(apkDir.resolve("output-metadata.json"), "{\"elements\": [{\"outputFile\": \"app-release.apk\"}]}");
        // The archive is named after the pluginID with a .mtp extension.
        File mtp = dir.resolve("build/outputs/mt-plugin/demo.translator.mtp").toFile();

        // One dex is copied as it is
        byte[] dex = dex(new ImmutableClassDef("Ldemo/A;", 1, "Ljava/lang/Object;", null, null, null, null, null));
        writeApk(apkDir.resolve("app-release.apk"), Map.of("classes.dex", dex));
        Host.run(project, "packageReleaseMtp");
        try (ZipFile zip = new ZipFile(mtp)) {
            // manifest.json comes first, followed by the APK entries in their order.
            assertEquals(List.of("manifest.json", "classes.dex"), Collections.list(zip.entries()).stream().map(ZipEntry::getName).toList());
            JSONObject manifest = new JSONObject(new String(zip.getInputStream(zip.getEntry("manifest.json")).readAllBytes(), StandardCharsets.UTF_8));
            // Without an injected device API level, minAndroidVersion stays at minSdk 21.
            assertEquals(21, manifest.getInt("minAndroidVersion"));
            assertArrayEquals(dex, zip.getInputStream(zip.getEntry("classes.dex")).readAllBytes());
        }

        // Three dex are merged, then split where the first dex would overflow
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Big1 and Big2 together have 80000 field references, more than the 65536 one dex allows,
        // so Big1 and Small fill classes.dex and Big2 moves to classes2.dex.
        entries.put("classes.dex", dex(bigClass("Ldemo/Big1;")));
        entries.put("classes2.dex", dex(new ImmutableClassDef("Ldemo/Small;", 1, "Ljava/lang/Object;", null, null, null, null, null)));
        entries.put("classes3.dex", dex(bigClass("Ldemo/Big2;")));
        // Dropped because of the 'lib/' prefix in excludedFiles; CERT.RSA is dropped by exact
        // name, while MANIFEST.MF is kept.
        entries.put("lib/arm64-v8a/libdemo.so", new byte[]{1});
        entries.put("META-INF/CERT.RSA", new byte[]{2});
        entries.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes(StandardCharsets.UTF_8));
        // Written as stored by writeApk; the check below confirms it still reads back as "stored".
        entries.put("resources.arsc", "stored".getBytes(StandardCharsets.UTF_8));
        writeApk(apkDir.resolve("app-release.apk"), entries);
        Host.run(project, "packageReleaseMtp");
        try (ZipFile zip = new ZipFile(mtp)) {
            assertEquals(List.of("manifest.json", "classes.dex", "classes2.dex", "META-INF/MANIFEST.MF", "resources.arsc"),
                    Collections.list(zip.entries()).stream().map(ZipEntry::getName).toList());
            assertEquals(List.of("Ldemo/Big1;", "Ldemo/Small;"), classNames(zip, "classes.dex"));
            assertEquals(List.of("Ldemo/Big2;"), classNames(zip, "classes2.dex"));
            assertEquals("stored", new String(zip.getInputStream(zip.getEntry("resources.arsc")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A class with 40000 fields: two of them overflow one dex's 65536 field references. */
    private static ClassDef bigClass(String type) {
        List<ImmutableField> fields = new ArrayList<>();
        for (int i = 0; i < 40000; i++) {
            // Access flags 9 are public (1) plus static (8), and "I" is the int type.
            fields.add(new ImmutableField(type, "f" + i, "I", 9, null, null, null));
        }
        return new ImmutableClassDef(type, 1, "Ljava/lang/Object;", null, null, null, fields, null);
    }

    private static byte[] dex(ClassDef classDef) throws IOException {
        // The API level 21 matches the project's minSdk.
        DexPool pool = new DexPool(Opcodes.forApi(21));
        pool.internClass(classDef);
        MemoryDataStore store = new MemoryDataStore();
        pool.writeTo(store);
        // The store's buffer can be larger than the data written, so it is cut to getSize.
        return Arrays.copyOf(store.getBuffer(), store.getSize());
    }

    private static List<String> classNames(ZipFile zip, String entry) throws IOException {
        DexBackedDexFile dexFile = new DexBackedDexFile(null, zip.getInputStream(zip.getEntry(entry)).readAllBytes());
        // Sorted so that the assertions do not depend on the order of classes in the dex.
        return dexFile.getClasses().stream().map(ClassDef::getType).sorted().toList();
    }

    /** Writes an APK whose resources.arsc, if any, is stored rather than deflated. */
    private static void writeApk(Path apk, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(apk))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                // ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry, so
                // both are computed here.
                if (e.getKey().equals("resources.arsc")) {
                    CRC32 crc = new CRC32();
                    crc.update(e.getValue());
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(e.getValue().length);
                    entry.setCrc(crc.getValue());
                }
                zos.putNextEntry(entry);
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
    }
}
