/*
 * Tests what applying the plugin does to a project. An application gets the pusher and API
 * dependencies, the mtPlugin extension, per-variant validation and keep-rule tasks wired into the
 * Android tasks, a debug-only config task and a release pack task. A library gets only the API,
 * and any other project is refused. androidProject writes a build.gradle and loads it through
 * Host, and the other test classes reuse it.
 */
package bin.mt.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.TaskProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MTPluginTest {
    @TempDir
    Path dir;

    /** Writes build.gradle applying the Android plugin, then this one, then the given lines. */
    static Project androidProject(Path dir, String androidPlugin, String lines) throws IOException {
        Files.writeString(dir.resolve("build.gradle"), "apply plugin: '" + androidPlugin + "'\n"
                + "apply plugin: 'bin.mt.plugin'\n"
                + "repositories { maven { url '" + new File("stubs").toURI() + "' } }\n"
                + "android { namespace 'demo'; compileSdk 34; defaultConfig { minSdk 21 } }\n"
                + lines);
        return Host.load(dir.toFile());
    }

    static List<String> dependencies(Project project, String configuration) {
        return project.getConfigurations().getByName(configuration).getDependencies().stream()
                .map(d -> d.getGroup() + ":" + d.getName() + ":" + d.getVersion()).toList();
    }

    static boolean dependsOn(Project project, String taskName, String dependency) {
        return project.getTasks().getByName(taskName).getDependsOn().stream()
                .anyMatch(d -> d instanceof TaskProvider<?> t && t.getName().equals(dependency));
    }

    @Test
    void applicationGetsDependenciesExtensionAndWiredTasks() throws IOException {
        Project project = androidProject(dir, "com.android.application", "");
        assertEquals(List.of("bin.mt.plugin:pusher:1.0.0-beta1"), dependencies(project, "debugImplementation"));
        assertEquals(List.of("bin.mt.plugin:api:3.0.0-beta6"), dependencies(project, "compileOnly"));
        assertNotNull(project.getExtensions().findByType(MTPluginConfig.class));
        for (String variant : List.of("Debug", "Release")) {
            // formatted inserts the variant, e.g. "mtPluginValidateDebugMtlFiles".
            for (String task : List.of("Generate%sKeepRules", "Validate%sMtlFiles", "Validate%sInterfaces")) {
                assertNotNull(project.getTasks().findByName("mtPlugin" + task.formatted(variant)));
            }
            // The MTL files are validated before the assets merge, and the interfaces are
            // validated after javac and before packaging.
            assertTrue(dependsOn(project, "merge" + variant + "Assets", "mtPluginValidate" + variant + "MtlFiles"));
            assertTrue(dependsOn(project, "package" + variant, "mtPluginValidate" + variant + "Interfaces"));
            assertTrue(dependsOn(project, "mtPluginValidate" + variant + "Interfaces", "compile" + variant + "JavaWithJavac"));
        }
        assertNotNull(project.getTasks().findByName("mtPluginGenerateDebugConfig"));
        // Config generation exists for debug only.
        assertNull(project.getTasks().findByName("mtPluginGenerateReleaseConfig"));
        Task packTask = project.getTasks().getByName("packageReleaseMtp");
        assertEquals("mt-plugin", packTask.getGroup());
        assertTrue(packTask.getDependsOn().contains(project.getTasks().getByName("packageRelease")));

        Host.run(project, "mtPluginGenerateReleaseKeepRules");
        String rules = Files.readString(dir.resolve("build/generated/mt-plugin/proguard/release/mt-plugin-keep-rules.pro"));
        // Keeps the constructors of every class that extends or implements an API type through
        // shrinking.
        assertTrue(rules.contains("-keep class * extends bin.mt.plugin.api.** { <init>(...); }\n"));
        assertTrue(rules.contains("-keep class * implements bin.mt.plugin.api.** { <init>(...); }\n"));
    }

    @Test
    void libraryGetsOnlyTheApi() throws IOException {
        Project project = androidProject(dir, "com.android.library", "");
        assertEquals(List.of("bin.mt.plugin:api:3.0.0-beta6"), dependencies(project, "compileOnly"));
        assertTrue(project.getConfigurations().getByName("debugImplementation").getDependencies().isEmpty());
        // A library gets no extension and, per the next check, no mtPlugin tasks.
        assertNull(project.getExtensions().findByName("mtPlugin"));
        assertFalse(project.getTasks().getNames().stream().anyMatch(name -> name.startsWith("mtPlugin")));
    }

    @Test
    void otherProjectsAreRefused() throws IOException {
        Files.writeString(dir.resolve("build.gradle"), "apply plugin: 'bin.mt.plugin'\n");
        Exception e = assertThrows(Exception.class, () -> Host.load(dir.toFile()));
        Throwable cause = e;
        while (cause.getCause() != null) cause = cause.getCause();
        assertEquals("Packer plugin can only be applied to Android Application/Library projects", cause.getMessage());
    }
}
