package bin.mt.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Stand-in for the Gradle build that loads the plugin: builds an Android project folder with
 * Gradle's ProjectBuilder, applies its build.gradle, evaluates it and runs the actions of the
 * named tasks in order. Usage: Host PROJECT_DIR TASK...
 */
public class Host {
    private static boolean modulesLinked;

    public static void main(String[] args) throws IOException {
        Project project = load(new File(args[0]));
        boolean passed = true;
        for (int i = 1; i < args.length; i++) {
            try {
                run(project, args[i]);
                System.out.println(args[i] + ": passed");
            } catch (RuntimeException e) {
                System.out.println(args[i] + ": failed\n" + e.getMessage());
                passed = false;
            }
        }
        System.exit(passed ? 0 : 1);
    }

    /** Builds, configures and evaluates the project in dir; build.gradle applies the plugins. */
    public static Project load(File dir) throws IOException {
        linkGradleModules();
        Project project = ProjectBuilder.builder().withProjectDir(dir).build();
        project.apply(Map.of("from", new File(dir, "build.gradle")));
        ((ProjectInternal) project).evaluate();
        return project;
    }

    public static void run(Project project, String taskName) {
        Task task = project.getTasks().getByName(taskName);
        task.getActions().forEach(action -> action.execute(task));
    }

    /**
     * Gradle looks its modules up as jars named after them on java.class.path. The API jar holds
     * them all, so links to it under each module's name, and each outside jar a module wants, are
     * added there.
     */
    private static synchronized void linkGradleModules() throws IOException {
        if (modulesLinked) return;
        String classPath = System.getProperty("java.class.path");
        Path apiJar = null;
        for (String entry : classPath.split(File.pathSeparator)) {
            if (new File(entry).getName().equals("gradle-api-8.10.jar")) apiJar = Path.of(entry);
        }
        Path dir = Files.createTempDirectory("gradle-modules");
        List<String> links = new ArrayList<>();
        try (JarFile jar = new JarFile(apiJar.toFile())) {
            for (var entry : jar.stream().toList()) {
                String name = entry.getName();
                if (name.contains("/") || !name.endsWith("-classpath.properties")) continue;
                links.add(name.replace("-classpath.properties", "-8.10.jar"));
                for (String line : new String(jar.getInputStream(entry).readAllBytes()).split("\n")) {
                    if (line.startsWith("runtime=") && line.length() > 8) {
                        links.addAll(List.of(line.substring(8).trim().split(",")));
                    }
                }
            }
        }
        StringBuilder extra = new StringBuilder(classPath);
        for (String link : links.stream().distinct().toList()) {
            extra.append(File.pathSeparator).append(Files.createSymbolicLink(dir.resolve(link), apiJar));
        }
        System.setProperty("java.class.path", extra.toString());
        modulesLinked = true;
    }
}
