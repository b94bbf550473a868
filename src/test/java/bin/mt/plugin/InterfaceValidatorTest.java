/*
 * Tests InterfaceValidator directly against classes compiled during the test, and also through the
 * debug interfaces-validation task of a generated Android project. compile writes each source into
 * a src folder beside its output folder and runs the system Java compiler on all of them in one
 * call. Each test then loads the compiled output and checks the exact messages produced.
 */
package bin.mt.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InterfaceValidatorTest {
    @TempDir
    Path dir;

    /** Compiles each "package.Name: source" into out, against classpath. */
    static void compile(Path out, String classpath, String... classes) throws IOException {
        List<String> args = new ArrayList<>(List.of("-d", out.toString(), "-cp", classpath));
        for (String entry : classes) {
            // The limit of 2 splits only at the first ": ", so the source may hold more; the name
            // becomes the file name, which javac needs to match the public type.
            String[] nameAndSource = entry.split(": ", 2);
            // resolveSibling puts sources beside the output, e.g. libs/api gives libs/src and
            // classes gives src, so separate compile calls in one test do not share a source
            // folder.
            Path source = dir(out.resolveSibling("src")).resolve(nameAndSource[0] + ".java");
            args.add(Files.writeString(source, nameAndSource[1]).toString());
        }
        // Null streams make the compiler use the standard ones; an exit code of 0 means every
        // source compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    private static Path dir(Path path) throws IOException {
        return Files.createDirectories(path);
    }

    @Test
    void taskChecksClassesAgainstTheApiOnTheCompileClasspath() throws IOException {
        Project project = MTPluginTest.androidProject(dir, "com.android.application",
                "dependencies { compileOnly files('libs/api.jar') }\nmtPlugin { interfaces = ['demo.Translator'] }\n");
        Path api = dir(dir.resolve("libs/api"));
        // Api lives in the subpackage bin.mt.plugin.api.translation, which exercises the
        // subpackage prefix rule.
        compile(api, ".", "Api: package bin.mt.plugin.api.translation; public interface Api {}");
        // Packs libs/api into libs/api.jar, the file that the build.gradle compileOnly line names.
        java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", api + ".jar", "-C", api.toString(), ".");
        // Classes go to the debug variant's javac output path, where the task finds
        // demo.Translator.
        Path classes = dir(dir.resolve("build/intermediates/javac/debug/compileDebugJavaWithJavac/classes"));
        compile(classes, api.toString(),
                "Translator: package demo; public class Translator implements bin.mt.plugin.api.translation.Api {}",
                "Plain: package demo; public class Plain {}");
        Host.run(project, "mtPluginValidateDebugInterfaces");

        // Changed after evaluation; the second run fails on the new names, so the task reads the
        // interfaces when it runs.
        project.getExtensions().getByType(MTPluginConfig.class).setInterfaces(new String[]{"demo.Plain", "demo.Missing"});
        String message = assertThrows(GradleException.class, () -> Host.run(project, "mtPluginValidateDebugInterfaces")).getMessage();
        // startsWith is used because the Missing message continues with the loader's exception
        // text.
        assertTrue(message.startsWith("Interface validation failed:\n  - interfaces: class demo.Plain does not extend or implement a type of bin.mt.plugin.api\n"
                + "  - interfaces: class demo.Missing cannot be loaded"), message);
    }

    @Test
    void validatorFaults() throws IOException {
        Path classes = dir(dir.resolve("classes"));
        compile(classes, ".",
                "Api: package bin.mt.plugin.api; public interface Api {}",
                "Base: package demo; public class Base implements bin.mt.plugin.api.Api {}",
                "Settings: package demo; public class Settings extends Base {}",
                "Abstract: package demo; public abstract class Abstract implements bin.mt.plugin.api.Api {}",
                "Plain: package demo; public class Plain implements Runnable { public void run() {} }",
                "Orphan: package demo; public class Orphan extends Gone {}",
                "Gone: package demo; public class Gone {}");
        // Deleting Gone.class after compiling leaves Orphan's superclass unresolvable, so loading
        // Orphan throws NoClassDefFoundError.
        Files.delete(classes.resolve("demo/Gone.class"));
        // With a null parent, only bootstrap classes and this folder are visible; Runnable still
        // resolves, and the test's own class path stays out.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes.toUri().toURL()}, null)) {
            // demo.Settings yields no message because it reaches Api through Base; the messages
            // follow the array order.
            List<String> errors = new InterfaceValidator(loader).validate("demo.Settings",
                    new String[]{"demo.Abstract", "demo.Plain", "demo.Missing", "demo.Orphan"});
            assertEquals(List.of("interfaces: class demo.Abstract is an interface or abstract",
                    "interfaces: class demo.Plain does not extend or implement a type of bin.mt.plugin.api",
                    "interfaces: class demo.Missing cannot be loaded: java.lang.ClassNotFoundException: demo.Missing",
                    "interfaces: class demo.Orphan cannot be loaded: java.lang.NoClassDefFoundError: demo/Gone"), errors);
        }
    }
}
