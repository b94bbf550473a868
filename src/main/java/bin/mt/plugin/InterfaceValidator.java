/*
 * Checks, through a supplied class loader, that each configured class name loads without being
 * initialized, is concrete, and has some supertype in its chain inside bin.mt.plugin.api or one of
 * its subpackages. validate passes the optional mainPreference and every interfaces entry to
 * validateClass, and all calls append to one shared list. The caller therefore gets every fault at
 * once, in setting order, and an empty list when all classes pass.
 */
package bin.mt.plugin;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks that the classes named by mainPreference and interfaces can be created and called by the
 * plugin host app: each must load, be concrete, and extend or implement a type of the plugin API.
 */
public class InterfaceValidator {
    private static final String API_PACKAGE = "bin.mt.plugin.api";

    private final ClassLoader classLoader;

    public InterfaceValidator(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public List<String> validate(String mainPreference, String[] interfaces) {
        List<String> errors = new ArrayList<>();
        if (mainPreference != null && !mainPreference.isEmpty()) {
            validateClass("mainPreference", mainPreference, errors);
        }
        if (interfaces != null) {
            for (String className : interfaces) {
                validateClass("interfaces", className, errors);
            }
        }
        return errors;
    }

    private void validateClass(String setting, String className, List<String> errors) {
        Class<?> clazz;
        try {
            // Passing false loads the class without running its static initializers; LinkageError
            // covers a class whose superclass is missing, which surfaces as NoClassDefFoundError.
            clazz = Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            errors.add(setting + ": class " + className + " cannot be loaded: " + e);
            return;
        }
        if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
            errors.add(setting + ": class " + className + " is an interface or abstract");
        }
        // This check runs even after the abstract check fails, so an abstract class outside the
        // API yields two messages.
        if (!isApiSubtype(clazz)) {
            errors.add(setting + ": class " + className + " does not extend or implement a type of " + API_PACKAGE);
        }
    }

    private static boolean isApiSubtype(Class<?> clazz) {
        // Walks direct superinterfaces and the superclass depth-first; Object has no superclass,
        // which ends the recursion. Example: demo.Settings extends demo.Base, whose interface
        // bin.mt.plugin.api.Api matches one level down.
        List<Class<?>> supertypes = new ArrayList<>(List.of(clazz.getInterfaces()));
        if (clazz.getSuperclass() != null) supertypes.add(clazz.getSuperclass());
        for (Class<?> type : supertypes) {
            String packageName = type.getPackageName();
            // The "." in the prefix test keeps a package such as bin.mt.plugin.apix from matching.
            if (packageName.equals(API_PACKAGE) || packageName.startsWith(API_PACKAGE + ".") || isApiSubtype(type)) {
                return true;
            }
        }
        return false;
    }
}
