/*
 * Tests MtlValidator through the debug MTL task on src/main/assets and also calls it directly on
 * files holding each accepted and each refused form.
 */
package bin.mt.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MtlValidatorTest {
    @TempDir
    Path dir;

    @Test
    void taskFailsOnFaultyFileAndPassesOnWellFormedOnes() throws IOException {
        Project project = MTPluginTest.androidProject(dir, "com.android.application", "");
        Path assets = Files.createDirectories(dir.resolve("src/main/assets"));
        Files.writeString(assets.resolve("strings.mtl"), "plugin_name: Translator\n");
        // The Java string "\\x" puts \x in the file, an escape outside n, r, t and backslash.
        Path faulty = Files.writeString(assets.resolve("strings-zh-CN.mtl"), "plugin_name: \\x\n");
        String message = assertThrows(GradleException.class, () -> Host.run(project, "mtPluginValidateDebugMtlFiles")).getMessage();
        // Only the faulty file is named; strings.mtl contributes nothing.
        assertEquals("MTL validation failed:\n  - " + faulty.toFile() + ":1: unknown escape \\x\n", message);
        Files.delete(faulty);
        Host.run(project, "mtPluginValidateDebugMtlFiles");
    }

    @Test
    void validatorRules() throws IOException {
        // "first \" ends in a backslash, so the next line is taken as a continuation and needs no
        // key; "empty: " has a key and an empty value.
        File good = Files.writeString(dir.resolve("good.mtl"), "# comment\n\n  \nkey: a\\nb\\r\\t\\\\\njoined: first \\\nsecond line, no key\nempty: \n").toFile();
        assertEquals(List.of(), MtlValidator.validateAll(List.of(good)));

        File bad = Files.writeString(dir.resolve("bad.mtl"), "no separator\nkey:value\n: no key\nkey: \\u0041 \\\n\\q\n").toFile();
        assertEquals(List.of(
                bad + ":1: expected \"key: value\": no separator",
                bad + ":2: expected \"key: value\": key:value",
                bad + ":3: expected \"key: value\": : no key",
                bad + ":4: unknown escape \\u",
                bad + ":5: unknown escape \\q"), MtlValidator.validateAll(List.of(good, bad)));
    }
}
