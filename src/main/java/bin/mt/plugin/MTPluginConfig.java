/*
 * Holds the mtPlugin settings as a bean whose getters Gradle treats as task inputs. validate
 * collects every missing or malformed required setting into a single GradleException.
 * getConfigJson writes the settings into a "manifest" object, together with the SDK version, a
 * supplied minimum Android version and dexMode, and places the excludedFiles list beside it.
 * getConfigJson checks nothing itself, so validate must come first whenever the required fields
 * must be present.
 */
package bin.mt.plugin;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.GradleException;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Optional;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The {@code mtPlugin { }} settings of an application project, checked by {@link #validate()} and
 * turned by {@link #getConfigJson(int)} into the plugin package's manifest.
 */
public class MTPluginConfig {
    private String pluginID;
    private int versionCode;
    private String versionName;
    private String name;
    private String description;
    private String mainPreference;
    /**
     * Empty arrays by default, so the non-optional array inputs are not null unless a build sets
     * them so, and getConfigJson then writes empty JSON arrays.
     */
    private String[] interfaces = new String[0];
    private String[] excludedFiles = new String[0];

    @Input
    @Optional
    public String getPluginID() {
        return pluginID;
    }

    public void setPluginID(String pluginID) {
        this.pluginID = pluginID;
    }

    @Input
    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    @Input
    @Optional
    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Input
    @Optional
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Input
    @Optional
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Input
    @Optional
    public String getMainPreference() {
        return mainPreference;
    }

    public void setMainPreference(String mainPreference) {
        this.mainPreference = mainPreference;
    }

    @Input
    public String[] getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(String[] interfaces) {
        this.interfaces = interfaces;
    }

    @Input
    public String[] getExcludedFiles() {
        return excludedFiles;
    }

    public void setExcludedFiles(String[] excludedFiles) {
        this.excludedFiles = excludedFiles;
    }

    /**
     * Returns this config when every required setting is present and well-formed; otherwise
     * throws, naming each setting at fault.
     */
    public MTPluginConfig validate() {
        List<String> errors = new ArrayList<>();
        if (isEmpty(pluginID)) {
            errors.add("pluginID is not set");
        } else if (!pluginID.matches("[A-Za-z0-9_.]+")) {
            errors.add("pluginID may only hold letters, digits, '_' and '.': " + pluginID);
        }
        // The field defaults to 0, so an unset versionCode and a negative one both count as not
        // set.
        if (versionCode <= 0) errors.add("versionCode is not set");
        if (isEmpty(versionName)) errors.add("versionName is not set");
        if (isEmpty(name)) errors.add("name is not set");
        if (isEmpty(description)) errors.add("description is not set");
        if (!errors.isEmpty()) {
            // Each fault goes on its own line, e.g. "Invalid mtPlugin config:\n  - versionCode is
            // not set\n  - name is not set".
            throw new GradleException("Invalid mtPlugin config:\n  - " + String.join("\n  - ", errors));
        }
        return this;
    }

    /**
     * Builds {"manifest": {...}, "excludedFiles": [...]}; the caller supplies minAndroidVersion,
     * which this class does not store.
     */
    public JSONObject getConfigJson(int minAndroidVersion) {
        JSONObject manifest = new JSONObject();
        manifest.put("pluginSdkVersion", MTPlugin.PLUGIN_SDK_VERSION);
        manifest.put("pluginID", pluginID);
        manifest.put("versionCode", versionCode);
        manifest.put("versionName", versionName);
        manifest.put("name", name);
        manifest.put("description", description);
        manifest.put("interfaces", new JSONArray(interfaces));
        // put drops a null value, so an unset mainPreference is left out of the manifest.
        manifest.put("mainPreference", isEmpty(mainPreference) ? null : mainPreference);
        manifest.put("minAndroidVersion", minAndroidVersion);
        manifest.put("dexMode", true);
        JSONObject json = new JSONObject();
        json.put("manifest", manifest);
        json.put("excludedFiles", new JSONArray(excludedFiles));
        return json;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
