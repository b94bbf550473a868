/*
 * Adds the MT plugin build steps to an Android build and registers tasks for each build variant.
 * In an application project it adds the plugin dependencies, creates the "mtPlugin" extension and
 * wires tasks for the debug and release variants. Those tasks generate ProGuard keep rules, check
 * MTL assets, check configured interface classes against the compiled code and emit a JSON config.
 * Release builds also get a task that repackages the finished APK into a .mtp archive. In a
 * library project only the API compile-only dependency is added, and any other project fails at
 * apply time. Each task reads the same MTPluginConfig extension, handed to it through a setter.
 */
package bin.mt.plugin;

import com.android.build.api.variant.ApplicationAndroidComponentsExtension;
import com.android.build.api.variant.ApplicationVariant;
import com.android.build.api.variant.SourceDirectories;
import com.android.tools.smali.dexlib2.Opcodes;
import com.android.tools.smali.dexlib2.dexbacked.DexBackedDexFile;
import com.android.tools.smali.dexlib2.iface.ClassDef;
import com.android.tools.smali.dexlib2.writer.io.MemoryDataStore;
import com.android.tools.smali.dexlib2.writer.pool.DexPool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.Directory;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.RegularFile;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.provider.Provider;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputDirectory;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.Nested;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.api.tasks.compile.JavaCompile;
import org.json.JSONObject;

public class MTPlugin implements Plugin<Project> {
    /**
     * Feeds the API dependency coordinate below, so a value of 3 yields version "3.0.0-beta6".
     */
    static final int PLUGIN_SDK_VERSION = 3;
    static final String LIB_PLUGIN_PUSHER = "bin.mt.plugin:pusher:1.0.0-beta1";
    static final String LIB_PLUGIN_API = "bin.mt.plugin:api:" + PLUGIN_SDK_VERSION + ".0.0-beta6";

    @Override
    public void apply(@Nonnull Project target) {
        // hasPlugin only sees plugins applied before this one, so the Android plugin must come
        // first in the build script or the else branch throws.
        if (target.getPlugins().hasPlugin("com.android.application")) {
            // The pusher library is added to debug builds only, and the API is compile-only, so it
            // is not packaged into the APK.
            target.getDependencies().add("debugImplementation", LIB_PLUGIN_PUSHER);
            target.getDependencies().add("compileOnly", LIB_PLUGIN_API);
            // Tasks later look the extension up by type, not by name, so this must be the only
            // MTPluginConfig extension in the project.
            target.getExtensions().create("mtPlugin", MTPluginConfig.class);
            ApplicationAndroidComponentsExtension androidComponents = target.getExtensions().getByType(ApplicationAndroidComponentsExtension.class);
            // Every variant is visited, but only the exact names "debug" and "release" get tasks.
            // A flavored variant such as "freeDebug" matches neither case and is left alone.
            androidComponents.onVariants(androidComponents.selector().all(), variant -> {
                switch (variant.getName()) {
                    case "debug" -> onDebugVariant(target, variant);
                    case "release" -> onReleaseVariant(target, variant);
                }
            });
        } else if (target.getPlugins().hasPlugin("com.android.library")) {
            target.getDependencies().add("compileOnly", LIB_PLUGIN_API);
        } else {
            throw new IllegalStateException("Packer plugin can only be applied to Android Application/Library projects");
        }
    }

    /**
     * Registers the debug tasks and hooks them into the Android task graph. The config JSON is
     * added as generated resources rather than packed into a .mtp file.
     */
    private void onDebugVariant(Project target, ApplicationVariant variant) {
        // Create KeepRules Task
        configureKeepRulesTask(target, variant, "mtPluginGenerateDebugKeepRules", "debug");

        // Validate MTL Files Task
        TaskProvider<ValidateMtlFilesTask> validateMtlTaskProvider = target
                .getTasks()
                .register("mtPluginValidateDebugMtlFiles", ValidateMtlFilesTask.class, task -> {
                    task.setDescription("Validate MTL files format in assets directory (debug)");
                    configureMtlValidationTask(task, variant);
                });

        // Ensure mergeDebugAssets depends on MTL validation
        target.afterEvaluate(p -> {
            TaskProvider<Task> mergeAssetsTask = target.getTasks().named("mergeDebugAssets");
            mergeAssetsTask.configure(t -> t.dependsOn(validateMtlTaskProvider));
        });

        // Register Interface Validation Task
        TaskProvider<ValidateInterfacesTask> validateInterfacesTaskProvider = target.getTasks().register("mtPluginValidateDebugInterfaces", ValidateInterfacesTask.class, task -> {
            task.setDescription("Validate interface classes in MTPluginConfig (debug)");
            task.setMtpConfig(target.getExtensions().getByType(MTPluginConfig.class));
            configureInterfacesValidationTask(target, task, "debug", "compileDebugJavaWithJavac");
        });

        // Ensure packageDebug depends on interface validation
        target.afterEvaluate(p -> {
            TaskProvider<Task> compileJavaTask = target.getTasks().named("compileDebugJavaWithJavac");
            // The validator loads classes from the compiler's output directory, so compilation
            // must finish before validation runs.
            validateInterfacesTaskProvider.configure(t -> t.dependsOn(compileJavaTask));

            TaskProvider<Task> packageTask = target.getTasks().named("packageDebug");
            packageTask.configure(t -> t.dependsOn(validateInterfacesTaskProvider));
        });

        // Generate MTPluginConfig.json Task
        TaskProvider<GenerateConfigFileTask> generateMTPluginConfigTaskProvider = target.getTasks().register("mtPluginGenerateDebugConfig", GenerateConfigFileTask.class, task -> {
            // The config is built from the variant's minSdk. It can be raised to 24 when the IDE
            // injected a target device API level.
            int minAndroidVersion = variant.getMinSdk().getApiLevel();
            if (minAndroidVersion < 24) {
                // The injected property may arrive as a String. It is parsed here, so a
                // non-numeric value makes parseInt throw a NumberFormatException.
                Object runtimeSdk = target.findProperty("android.injected.build.api");
                if (runtimeSdk instanceof String) {
                    runtimeSdk = Integer.parseInt((String) runtimeSdk);
                }
                // Example: minSdk 21 with an injected value of "30" parses to 30, which is at
                // least 24, so the JSON records 24. With no property, 21 is kept.
                if (runtimeSdk instanceof Integer && (Integer) runtimeSdk >= 24) {
                    minAndroidVersion = 24;
                }
            }
            task.setMtpConfig(target.getExtensions().getByType(MTPluginConfig.class));
            task.getMinAndroidVersion().set(minAndroidVersion);
            // The timestamp is a task input that changes on every configuration, so this task is
            // never considered up to date and reruns on each build.
            task.getTimestamp().set(System.currentTimeMillis());
        });
        SourceDirectories.Flat resourcesSources = Objects.requireNonNull(variant.getSources().getResources());
        // Registering the task's output directory as a generated source of the variant's resources
        // makes Gradle run the task whenever those resources are consumed. MTPluginConfig.json
        // then travels with them.
        resourcesSources.addGeneratedSourceDirectory(generateMTPluginConfigTaskProvider, GenerateConfigFileTask::getGeneratedResourcesDirectory);
    }

    /**
     * Mirrors the debug setup with release task names. It adds the .mtp packaging task, and the
     * minSdk here is used as is, without the injected-API adjustment.
     */
    private void onReleaseVariant(Project target, ApplicationVariant variant) {
        // Create KeepRules Task
        configureKeepRulesTask(target, variant, "mtPluginGenerateReleaseKeepRules", "release");

        // Validate MTL Files Task
        TaskProvider<ValidateMtlFilesTask> validateMtlTaskProvider = target
                .getTasks()
                .register("mtPluginValidateReleaseMtlFiles", ValidateMtlFilesTask.class, task -> {
                    task.setDescription("Validate MTL files format in assets directory (release)");
                    configureMtlValidationTask(task, variant);
                });

        // Ensure mergeReleaseAssets depends on MTL validation
        target.afterEvaluate(p -> {
            TaskProvider<Task> mergeAssetsTask = target.getTasks().named("mergeReleaseAssets");
            mergeAssetsTask.configure(t -> t.dependsOn(validateMtlTaskProvider));
        });

        // Register Interface Validation Task
        TaskProvider<ValidateInterfacesTask> validateInterfacesTaskProvider = target.getTasks().register("mtPluginValidateReleaseInterfaces", ValidateInterfacesTask.class, task -> {
            task.setDescription("Validate interface classes in MTPluginConfig (release)");
            task.setMtpConfig(target.getExtensions().getByType(MTPluginConfig.class));
            configureInterfacesValidationTask(target, task, "release", "compileReleaseJavaWithJavac");
        });

        // Ensure packageRelease depends on interface validation
        target.afterEvaluate(p -> {
            TaskProvider<Task> compileJavaTask = target.getTasks().named("compileReleaseJavaWithJavac");
            validateInterfacesTaskProvider.configure(t -> t.dependsOn(compileJavaTask));

            TaskProvider<Task> packageTask = target.getTasks().named("packageRelease");
            packageTask.configure(t -> t.dependsOn(validateInterfacesTaskProvider));
        });

        // The packaging task is registered after evaluation because it needs packageRelease, which
        // the Android plugin creates.
        target.afterEvaluate(p -> target
                .getTasks()
                .register("packageReleaseMtp", PackMTPFileTask.class, task -> {
                    // get() realizes packageRelease during configuration so that its declared
                    // outputs can be searched.
                    Task packageTask = target.getTasks().named("packageRelease").get();
                    task.dependsOn(packageTask);
                    task.setGroup("mt-plugin");
                    task.setDescription("Generate MT Plugin installation package file");
                    task.setMtpConfig(target.getExtensions().getByType(MTPluginConfig.class));
                    task.getMinAndroidVersion().set(variant.getMinSdk().getApiLevel());
                    // The input directory is the folder holding output-metadata.json among
                    // packageRelease's outputs. getSingleFile throws if zero or several files of
                    // that name match.
                    task.getInputDirectory().set(packageTask.getOutputs().getFiles().filter(file -> file.getName().equals("output-metadata.json")).getSingleFile().getParentFile());
                    task.getOutputDirectory().set(target.getLayout().getBuildDirectory().dir("outputs/mt-plugin"));
                }));
    }

    /**
     * The keep-rules file is written to
     * build/generated/mt-plugin/proguard/<variant>/mt-plugin-keep-rules.pro.
     */
    private void configureKeepRulesTask(Project target, ApplicationVariant variant, String keepRulesTaskName, String variantName) {
        TaskProvider<GenerateKeepRulesTask> generateKeepRulesTaskProvider = target.getTasks().register(keepRulesTaskName, GenerateKeepRulesTask.class, task -> {
            task.setDescription("Generate ProGuard keep rules for MTPlugin (" + variantName + ")");
            task.getOutputFile().set(target.getLayout().getBuildDirectory().file("generated/mt-plugin/proguard/" + variant.getName() + "/mt-plugin-keep-rules.pro"));
        });

        // flatMap keeps the producing task attached to the file provider, so any step reading the
        // variant's ProGuard files runs the generation task first.
        variant.getProguardFiles().add(generateKeepRulesTaskProvider.flatMap(GenerateKeepRulesTask::getOutputFile));
    }

    /**
     * Variants without an assets source leave the file collection empty, and the task then only
     * logs that nothing was found.
     */
    private void configureMtlValidationTask(ValidateMtlFilesTask task, ApplicationVariant variant) {
        SourceDirectories.Layered assetsSources = variant.getSources().getAssets();
        if (assetsSources != null) {
            Provider<List<Collection<Directory>>> allAssetsProvider = assetsSources.getAll();
            // The mapping runs lazily when Gradle resolves the task's inputs. Asset directories
            // that do not exist, or are not directories, are skipped.
            task.getMtlFiles().from(allAssetsProvider.map(allAssets -> {
                List<File> mtlFiles = new ArrayList<>();
                for (Collection<Directory> directories : allAssets) {
                    for (Directory assetsDir : directories) {
                        File assetsFile = assetsDir.getAsFile();
                        if (assetsFile.exists() && assetsFile.isDirectory()) {
                            collectMtlFiles(assetsFile, mtlFiles);
                        }
                    }
                }
                return mtlFiles;
            }));
        }
    }

    /**
     * Walks the tree depth first and appends every regular file whose name ends in ".mtl". The
     * match is case sensitive, so "a.MTL" is ignored.
     */
    private void collectMtlFiles(File dir, List<File> result) {
        File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, and such a branch is
        // skipped silently.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                collectMtlFiles(f, result);
            } else if (f.getName().endsWith(".mtl")) {
                result.add(f);
            }
        }
    }

    /**
     * Both providers find the compile task by name only when they are queried. A missing task, or
     * one that is not a JavaCompile, fails then with a GradleException.
     */
    private void configureInterfacesValidationTask(Project target, ValidateInterfacesTask task, String variantName, String compileJavaTaskName) {
        task.getClassesDirectory().set(target.provider(() -> {
            Task compileTask = target.getTasks().findByName(compileJavaTaskName);
            if (compileTask instanceof JavaCompile) {
                return ((JavaCompile) compileTask).getDestinationDirectory().get();
            }
            throw new GradleException("Cannot find compile task: " + compileJavaTaskName);
        }));

        task.getClasspath().from(target.provider(() -> {
            Task compileTask = target.getTasks().findByName(compileJavaTaskName);
            if (compileTask instanceof JavaCompile) {
                return ((JavaCompile) compileTask).getClasspath();
            }
            throw new GradleException("Cannot find compile task: " + compileJavaTaskName);
        }));
    }

    /**
     * Writes the validated plugin config as MTPluginConfig.json into its output directory. It is
     * used only by debug builds.
     */
    public abstract static class GenerateConfigFileTask extends DefaultTask {
        private MTPluginConfig mtpConfig;

        @Nested
        public MTPluginConfig getMtpConfig() {
            return mtpConfig;
        }

        public void setMtpConfig(MTPluginConfig mtpConfig) {
            this.mtpConfig = mtpConfig;
        }

        @Input
        public abstract Property<Integer> getMinAndroidVersion();

        @Input
        public abstract Property<Long> getTimestamp();

        @OutputDirectory
        public abstract DirectoryProperty getGeneratedResourcesDirectory();

        @TaskAction
        public void doTask() throws IOException {
            // validate() returns the config the JSON is built from, so any check it performs runs
            // before anything is written.
            MTPluginConfig mtpConfig = this.mtpConfig.validate();
            JSONObject json = mtpConfig.getConfigJson(getMinAndroidVersion().get());
            json.put("timestamp", getTimestamp().get());
            File file = getGeneratedResourcesDirectory().file("MTPluginConfig.json").get().getAsFile();
            // toString(2) pretty-prints the JSON with two-space indentation in UTF-8.
            FileUtils.writeStringToFile(file, json.toString(2), StandardCharsets.UTF_8);
        }
    }

    /**
     * Fails the build with one line per error when any collected MTL file is invalid.
     */
    public abstract static class ValidateMtlFilesTask extends DefaultTask {
        @InputFiles
        public abstract ConfigurableFileCollection getMtlFiles();

        @TaskAction
        public void doTask() {
            // The extension is filtered again because getMtlFiles() is public, and files may be
            // added from elsewhere.
            List<File> mtlFiles = getMtlFiles().getFiles().stream().filter(file -> file.getName().endsWith(".mtl")).toList();
            if (mtlFiles.isEmpty()) {
                getLogger().lifecycle("No MTL files found to validate");
                return;
            }
            List<String> errors = MtlValidator.validateAll(mtlFiles);
            if (!errors.isEmpty()) {
                StringBuilder message = new StringBuilder("MTL validation failed:\n");
                for (String error : errors) {
                    message.append("  - ").append(error).append("\n");
                }
                throw new GradleException(message.toString());
            }
        }
    }

    /**
     * Loads the configured mainPreference and interface classes from compiled output and hands
     * them to InterfaceValidator. Any reported error fails the build.
     */
    public abstract static class ValidateInterfacesTask extends DefaultTask {
        private MTPluginConfig mtpConfig;

        @Nested
        public MTPluginConfig getMtpConfig() {
            return mtpConfig;
        }

        public void setMtpConfig(MTPluginConfig mtpConfig) {
            this.mtpConfig = mtpConfig;
        }

        @InputFiles
        public abstract ConfigurableFileCollection getClasspath();

        @InputDirectory
        public abstract DirectoryProperty getClassesDirectory();

        @TaskAction
        public void doTask() {
            String mainPreference = mtpConfig.getMainPreference();
            String[] interfaces = mtpConfig.getInterfaces();
            // Validation is skipped only when both settings are absent or empty. With either one
            // present, the class loader is built.
            if ((mainPreference == null || mainPreference.isEmpty()) && (interfaces == null || interfaces.length == 0)) {
                getLogger().lifecycle("No mainPreference or interfaces configured, skipping validation");
                return;
            }

            // Compiled classes first, then the compile classpath
            List<URL> urls = new ArrayList<>();
            try {
                File classesDir = getClassesDirectory().getAsFile().get();
                if (classesDir.exists()) {
                    urls.add(classesDir.toURI().toURL());
                }
                for (File file : getClasspath().getFiles()) {
                    urls.add(file.toURI().toURL());
                }
            } catch (MalformedURLException e) {
                throw new GradleException("Failed to build classpath", e);
            }

            // The plugin's own class loader is the parent, and the loader is closed by
            // try-with-resources. A GradleException thrown inside passes through unchanged, while
            // a failure to close is rewrapped.
            try (URLClassLoader classLoader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader())) {
                InterfaceValidator validator = new InterfaceValidator(classLoader);
                List<String> errors = validator.validate(mainPreference, interfaces);
                if (!errors.isEmpty()) {
                    StringBuilder message = new StringBuilder("Interface validation failed:\n");
                    for (String error : errors) {
                        message.append("  - ").append(error).append("\n");
                    }
                    throw new GradleException(message.toString());
                }
            } catch (IOException e) {
                throw new GradleException("Failed to close classloader", e);
            }
        }
    }

    /**
     * Builds <pluginID>.mtp from the release APK. Writes manifest.json, then the dex code, then
     * every remaining APK entry not excluded by the config.
     */
    public abstract static class PackMTPFileTask extends DefaultTask {
        private MTPluginConfig mtpConfig;

        @Nested
        public MTPluginConfig getMtpConfig() {
            return mtpConfig;
        }

        public void setMtpConfig(MTPluginConfig mtpConfig) {
            this.mtpConfig = mtpConfig;
        }

        @Input
        public abstract Property<Integer> getMinAndroidVersion();

        @InputDirectory
        public abstract DirectoryProperty getInputDirectory();

        @OutputDirectory
        public abstract DirectoryProperty getOutputDirectory();

        @TaskAction
        public void doTask() throws IOException {
            MTPluginConfig mtpConfig = this.mtpConfig.validate();
            JSONObject config = mtpConfig.getConfigJson(getMinAndroidVersion().get());

            // Paths ending with "/" exclude whole directories
            HashSet<String> excludedFiles = new HashSet<>();
            List<String> excludedDirs = new ArrayList<>();
            // The config must contain an "excludedFiles" array, since getJSONArray throws if it is
            // absent.
            for (Object value : config.getJSONArray("excludedFiles")) {
                String path = value.toString();
                if (path.endsWith("/")) {
                    excludedDirs.add(path);
                } else {
                    excludedFiles.add(path);
                }
            }

            File outputDir = getOutputDirectory().getAsFile().get();
            // The file name comes from the plugin ID, so a rebuild overwrites the previous package
            // of the same ID.
            File outputFile = new File(outputDir, mtpConfig.getPluginID() + ".mtp");
            FileUtils.forceMkdir(outputDir);

            File inputDir = getInputDirectory().getAsFile().get();
            File metaFile = new File(inputDir, "output-metadata.json");
            JSONObject metaJson = new JSONObject(FileUtils.readFileToString(metaFile, StandardCharsets.UTF_8));
            // Only the first element listed in output-metadata.json is used as the APK.
            String apkFilename = metaJson.getJSONArray("elements").getJSONObject(0).getString("outputFile");

            try (ZipFile zipFile = new ZipFile(new File(inputDir, apkFilename));
                 ZipArchiveOutputStream zos = new ZipArchiveOutputStream(outputFile)) {
                JSONObject manifest = config.getJSONObject("manifest");
                ZipArchiveEntry manifestEntry = new ZipArchiveEntry("manifest.json");
                zos.putArchiveEntry(manifestEntry);
                zos.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8));
                zos.closeArchiveEntry();
                // Recording manifest.json as excluded stops a same-named APK entry from being
                // copied a second time later.
                excludedFiles.add(manifestEntry.getName());

                // This check only runs when the JVM has assertions enabled.
                assert manifest.getBoolean("dexMode");
                // Dex entries are added to the exclusions because their content is written here,
                // either raw or rebuilt.
                List<ZipArchiveEntry> dexEntries = getDexEntries(zipFile);
                dexEntries.stream().map(ZipArchiveEntry::getName).forEach(excludedFiles::add);
                if (dexEntries.size() == 1) {
                    ZipArchiveEntry dexEntry = dexEntries.get(0);
                    // A single dex is copied raw, keeping its compressed bytes and metadata
                    // without recompressing.
                    zos.addRawArchiveEntry(dexEntry, zipFile.getRawInputStream(dexEntry));
                } else {
                    // Merge all classes and split them again into as few dex files as possible
                    List<ClassDef> classes = new ArrayList<>();
                    for (ZipArchiveEntry dexEntry : dexEntries) {
                        try (BufferedInputStream in = new BufferedInputStream(zipFile.getInputStream(dexEntry))) {
                            DexBackedDexFile dexFile = DexBackedDexFile.fromInputStream(null, in);
                            classes.addAll(dexFile.getClasses());
                        }
                    }
                    // The pools write dex files with opcodes for the minimum API level.
                    Opcodes opcodes = Opcodes.forApi(getMinAndroidVersion().get());
                    DexPool dexPool = new DexPool(opcodes);
                    int currentDexIndex = 1;
                    int currentDexStart = 0;
                    int size = classes.size();
                    // Packs classes greedily in their read order. Each class is interned into the
                    // current pool until the pool reports an overflow.
                    for (int i = 0; i < size; i++) {
                        ClassDef classDef = classes.get(i);
                        dexPool.internClass(classDef);
                        // The overflowed pool already holds references from the class that did not
                        // fit. The current dex is rebuilt from scratch with only the classes from
                        // currentDexStart up to i - 1.
                        if (dexPool.hasOverflowed()) {
                            // Rebuild the current dex without the overflowing class
                            dexPool = new DexPool(opcodes);
                            for (int j = currentDexStart; j < i; j++) {
                                dexPool.internClass(classes.get(j));
                            }
                            writeDex(zos, dexPool, currentDexIndex++);
                            dexPool = new DexPool(opcodes);
                            // Example: with classes A, B and C, if C overflows, A and B are
                            // written as classes.dex. C starts a new pool that becomes
                            // classes2.dex unless a later class overflows again.
                            dexPool.internClass(classDef);
                            currentDexStart = i;
                        }
                    }
                    // The last pool always holds at least the class that started it, so it is
                    // written after the loop.
                    writeDex(zos, dexPool, currentDexIndex);
                }

                // Entries are read in the order they are stored in the APK, so the output keeps
                // the APK's file order.
                Enumeration<ZipArchiveEntry> entries = zipFile.getEntriesInPhysicalOrder();
                while (entries.hasMoreElements()) {
                    ZipArchiveEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // Directory entries and exact excluded names are skipped. Any name starting
                    // with an excluded directory prefix is skipped too, so "lib/" drops
                    // "lib/arm64-v8a/x.so".
                    if (name.endsWith("/") || excludedFiles.contains(name) || excludedDirs.stream().anyMatch(name::startsWith)) {
                        continue;
                    }
                    // A method other than STORED is copied raw with its compressed data
                    // intact. A stored entry gets a fresh entry with only its name, so it takes
                    // the output stream's default method instead of STORED.
                    if (entry.getMethod() != ZipArchiveEntry.STORED) {
                        zos.addRawArchiveEntry(entry, zipFile.getRawInputStream(entry));
                    } else {
                        zos.putArchiveEntry(new ZipArchiveEntry(entry.getName()));
                        IOUtils.copy(zipFile.getInputStream(entry), zos);
                        zos.closeArchiveEntry();
                    }
                }
            }
            getLogger().lifecycle("Output: {}", outputFile);
        }
    }

    /**
     * Writes fixed keep rules that preserve every constructor of classes that extend or implement
     * types in bin.mt.plugin.api or its subpackages.
     */
    public abstract static class GenerateKeepRulesTask extends DefaultTask {
        @OutputFile
        public abstract RegularFileProperty getOutputFile();

        @TaskAction
        public void doTask() throws IOException {
            File outputFile = getOutputFile().get().getAsFile();
            // The parent directory is created first because writeStringToFile is given a path
            // under build/generated, which may not exist yet.
            FileUtils.forceMkdirParent(outputFile);
            String content = "# Automatically generated by MTPlugin.\n"
                    + "-keep class * extends bin.mt.plugin.api.** { <init>(...); }\n"
                    + "-keep class * implements bin.mt.plugin.api.** { <init>(...); }\n";
            FileUtils.writeStringToFile(outputFile, content, StandardCharsets.UTF_8);
        }

        /**
         * Trims the name and adds it only when it is non-null and non-blank. The LinkedHashSet
         * ignores duplicates and keeps first-insertion order.
         */
        private static void addClassName(LinkedHashSet<String> classes, String className) {
            if (className == null) return;
            className = className.trim();
            if (!className.isEmpty()) {
                classes.add(className);
            }
        }
    }

    /**
     * The pool is serialized into memory first, and only getSize() bytes are written. The backing
     * buffer can be longer than the dex data.
     */
    private static void writeDex(ZipArchiveOutputStream zos, DexPool dexPool, int currentDexIndex) throws IOException {
        MemoryDataStore memoryDataStore = new MemoryDataStore();
        dexPool.writeTo(memoryDataStore);
        zos.putArchiveEntry(new ZipArchiveEntry(getDexName(currentDexIndex)));
        zos.write(memoryDataStore.getBuffer(), 0, memoryDataStore.getSize());
        zos.closeArchiveEntry();
    }

    /**
     * Probes classes.dex, classes2.dex and onward, and stops at the first missing name. For
     * example, with classes.dex, classes2.dex and classes4.dex present, only the first two are
     * returned.
     */
    private static List<ZipArchiveEntry> getDexEntries(ZipFile zipFile) throws IOException {
        int index = 0;
        String name = getDexName(++index);
        ZipArchiveEntry current = zipFile.getEntry(name);
        // An APK without classes.dex fails here, before anything is packed.
        if (current == null)
            throw new IOException("Entry not found: " + name);
        List<ZipArchiveEntry> result = new ArrayList<>();
        while (current != null) {
            result.add(current);
            name = getDexName(++index);
            current = zipFile.getEntry(name);
        }
        return result;
    }

    /**
     * Dex numbering skips "classes1.dex": 1 maps to classes.dex and 3 to classes3.dex. Numbers of
     * zero or less are rejected.
     */
    private static String getDexName(int number) {
        if (number <= 0) throw new IllegalArgumentException();
        return number == 1 ? "classes.dex" : "classes" + number + ".dex";
    }
}
