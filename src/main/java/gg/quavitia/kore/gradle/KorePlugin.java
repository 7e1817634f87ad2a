/*
 * Sets up Kore for every project in a build by reading Gradle properties, getting an install
 * directory from KoreInstaller and publishing that path as kotlin.native.home. apply returns early
 * when kore.enabled is false, fails on konan.data.dir, and skips installing when
 * kotlin.native.home is already given. Otherwise it registers a beforeProject hook that sets the
 * path on each project. The hook also checks the version of the Kotlin multiplatform plugin, and
 * one flag shared by all projects limits the mismatch warning to one per build.
 */
package gg.quavitia.kore.gradle;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.initialization.Settings;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.provider.ProviderFactory;

/**
 * Provisions Kore for a Gradle build and points the Kotlin Gradle plugin at it.
 *
 * <p>Applied from the consumer's settings script.
 */
public final class KorePlugin implements Plugin<Settings> {

   /**
    * The property that tells the Kotlin Gradle plugin where Kore lives. Kore sets it to its
    * own install directory.
    */
   static final String NATIVE_HOME = "kotlin.native.home";

   private static final Logger LOGGER = Logging.getLogger(KorePlugin.class);

   @Override
   public void apply(Settings settings) {
      var providers = settings.getProviders();
      // Only the word false, in any case, disables Kore; an absent property counts as true.
      if ("false".equalsIgnoreCase(
            providers.gradleProperty("kore.enabled").getOrElse("true"))) {
         LOGGER.info("Kore: disabled (kore.enabled=false)");
         return;
      }
      // This check runs before the kotlin.native.home check, so the build fails even when an
      // external home is supplied.
      if (providers.gradleProperty("konan.data.dir").isPresent()) {
         throw new GradleException("Kore: `konan.data.dir` is set, which makes the Kotlin Gradle plugin "
               + "ignore Kore. Remove it (use `kore.install.dir` to choose where Kore is installed), "
               + "or set `kore.enabled=false`.");
      }

      // With an external home, no install happens and no beforeProject hook is registered, so the
      // Kotlin version is never checked.
      var externalHome = providers.gradleProperty(NATIVE_HOME).getOrNull();
      if (externalHome != null) {
         LOGGER.lifecycle("Kore: using {}={} instead of installing Kore", NATIVE_HOME, externalHome);
         return;
      }

      var defaults = loadDefaults();
      var version = providers.gradleProperty("kore.version").getOrElse(defaults.getProperty("version"));
      var kotlinVersion = defaults.getProperty("kotlinVersion");

      // prebuilt is true unless kore.distribution equals regular, ignoring case; an absent
      // property falls back to prebuilt.
      var prebuilt = !"regular".equalsIgnoreCase(
            providers.gradleProperty("kore.distribution").getOrElse("prebuilt"));

      // Either credential may be null when its property is unset; the offline flag comes from the
      // build's start parameters.
      var installer = new KoreInstaller(
            providers.gradleProperty("kore.maven.url").getOrElse(defaults.getProperty("mavenUrl")),
            providers.gradleProperty("koreMavenUsername").getOrNull(),
            providers.gradleProperty("koreMavenPassword").getOrNull(),
            dataDirectory(providers),
            settings.getStartParameter().isOffline(),
            LOGGER);
      var homePath = installer.install(version, prebuilt).toString();
      LOGGER.info("Kore: {} {} at {}", prebuilt ? "kore-native-prebuilt" : "kore-native", version, homePath);

      // Every project's callback shares this one instance, so only the first project with a
      // mismatch logs the warning.
      var reported = new AtomicBoolean();
      settings.getGradle().beforeProject(project -> {
         // The value is set before the project is evaluated, so it is present when the project's
         // scripts and plugins run.
         project.getExtensions().getExtraProperties().set(NATIVE_HOME, homePath);
         // withPlugin fires now if the plugin is already applied, or later when it is applied;
         // projects without it are never checked.
         project.getPluginManager().withPlugin("org.jetbrains.kotlin.multiplatform",
               appliedPlugin -> checkKotlinVersion(project, kotlinVersion, version, reported));
      });
   }

   private static Properties loadDefaults() {
      var properties = new Properties();
      // The relative name resolves inside this class's package directory.
      try (InputStream in = KorePlugin.class.getResourceAsStream("kore.properties")) {
         if (in == null) {
            throw new GradleException("Kore: the plugin is missing its kore.properties");
         }
         properties.load(in);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
      return properties;
   }

   // kore.install.dir, then KONAN_DATA_DIR, then ~/.konan
   private static Path dataDirectory(ProviderFactory providers) {
      var configured = providers.gradleProperty("kore.install.dir").getOrNull();
      if (configured != null) {
         return Paths.get(configured);
      }
      var konanData = providers.environmentVariable("KONAN_DATA_DIR").getOrNull();
      if (konanData != null) {
         return Paths.get(konanData);
      }
      return Paths.get(providers.systemProperty("user.home").get(), ".konan");
   }

   /**
    * Warns, once per build, when the build uses a Kotlin Gradle plugin other than the one
    * Kore was built for. The plugin version is looked up reflectively; if that fails, no
    * check is made.
    */
   private static void checkKotlinVersion(
         Project project, String expected, String koreVersion, AtomicBoolean reported) {
      String used;
      try {
         var plugin = project.getPlugins().getPlugin("org.jetbrains.kotlin.multiplatform");
         // The class is loaded through the applied plugin's class loader and is not initialized.
         var kt = Class.forName(
               "org.jetbrains.kotlin.gradle.plugin.KotlinPluginWrapperKt", false, plugin.getClass().getClassLoader());
         used = (String) kt.getMethod("getKotlinPluginVersion", Project.class).invoke(null, project);
      } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
         // Any lookup or cast failure silently skips the check.
         return;
      }
      // For example, with expected 2.0.0 and used 2.1.0, the first call wins compareAndSet and
      // warns, and later calls find the flag set.
      if (!expected.equals(used) && reported.compareAndSet(false, true)) {
         LOGGER.warn(
               "Kore {} is built for the Kotlin Gradle plugin {}, but this build uses {}",
               koreVersion, expected, used);
      }
   }
}
