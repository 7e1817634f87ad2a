/*
 * Runs the example build with Gradle (system property gradle) against stubs/KoreRepository.java,
 * serving a kore-native 1.0.0 zip. KONAN_DATA_DIR is an empty folder.
 */
package gg.quavitia.kore.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts one repository process for all tests, serving a zip that holds bin/ and bin/konanc, and
 * reads its URL from that process's first output line. Each test runs the gradle helper with extra
 * properties, then checks the exit status, the printed text and which folders exist. Each test
 * uses its own install folder under the shared temp folder. The offline check in the first test
 * relies on the home installed earlier in that same test.
 */
class KorePluginTest {

   @TempDir
   static Path temp;
   static Process repository;
   static String url;

   @BeforeAll
   static void startRepository() throws Exception {
      var zip = temp.resolve("repo/gg/quavitia/kore/kore-native/1.0.0/kore-native-1.0.0.zip");
      Files.createDirectories(zip.getParent());
      try (var out = new ZipOutputStream(Files.newOutputStream(zip))) {
         out.putNextEntry(new ZipEntry("bin/"));
         out.putNextEntry(new ZipEntry("bin/konanc"));
         out.write("kore".getBytes(StandardCharsets.UTF_8));
      }
      // Runs the source file with the current JDK's java on a free port, requiring the same
      // credentials the gradle helper passes.
      repository = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/KoreRepository.java", temp.resolve("repo").toString(), "0", "user", "secret").start();
      // Blocks until the server prints its URL, which it does only after starting, so no test runs
      // before the port is known.
      url = new BufferedReader(new InputStreamReader(repository.getInputStream())).readLine();
   }

   @AfterAll
   static void stopRepository() {
      // The server process has no stop of its own, so it is ended once all tests finish.
      repository.destroy();
   }

   /**
    * Extra args are appended after the defaults; the wrong-password test relies on this to replace
    * the password.
    */
   private static String gradle(boolean succeeds, String... args) throws Exception {
      var command = new ArrayList<>(List.of(System.getProperty("gradle", "gradle"), "-p", "example", "help",
            "-Pkore.maven.url=" + url, "-PkoreMavenUsername=user", "-PkoreMavenPassword=secret",
            "-Pkore.distribution=Regular"));
      command.addAll(List.of(args));
      var builder = new ProcessBuilder(command).redirectErrorStream(true);
      // Nothing creates temp/env, so a run without kore.install.dir finds no home there.
      builder.environment().put("KONAN_DATA_DIR", temp.resolve("env").toString());
      var process = builder.start();
      var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // The output serves as the assertion message, so a wrong exit status shows Gradle's log;
      // reading it before waitFor keeps the merged output from filling the pipe.
      assertEquals(succeeds, process.waitFor() == 0, output);
      return output;
   }

   @Test
   void installsAndPublishesTheHomeThenBuildsOffline() throws Exception {
      var dir = temp.resolve("install");
      var home = dir.resolve("kore-native-1.0.0");
      var output = gradle(true, "-Pkore.install.dir=" + dir);
      assertTrue(Files.isRegularFile(home.resolve("bin/konanc")));
      assertTrue(output.contains("\n: kotlin.native.home=" + home + "\n"), output);
      assertTrue(output.contains("\n:app kotlin.native.home=" + home + "\n"), output);
      // Two parts means the phrase occurs exactly once, since a second occurrence would give
      // three.
      assertEquals(2, output.split("is built for the Kotlin Gradle plugin").length, output);

      // This run is offline with the same folder, so it passes only because the existing home is
      // found before the offline check.
      output = gradle(true, "--offline", "-Pkore.install.dir=" + dir);
      assertTrue(output.contains("\n:app kotlin.native.home=" + home + "\n"), output);
      // Without kore.install.dir, KONAN_DATA_DIR is looked in.
      output = gradle(false, "--offline");
      assertTrue(output.contains("Kore: kore-native 1.0.0 is not installed in " + temp.resolve("env")
            + ", and the build is offline"), output);
   }

   @Test
   void wrongCredentialsFailAndLeaveNoHome() throws Exception {
      var dir = temp.resolve("unauthorized");
      // The wrong password draws a 401, and the folder stays absent because the status is checked
      // before any folder is made.
      var output = gradle(false, "-PkoreMavenPassword=wrong", "-Pkore.install.dir=" + dir);
      assertTrue(output.contains("kore-native-1.0.0.zip failed with HTTP 401"), output);
      assertFalse(Files.exists(dir));
   }

   @Test
   void disabledInstallsNothing() throws Exception {
      var dir = temp.resolve("disabled");
      // FALSE in capitals still disables the install, and the app reports a null home.
      var output = gradle(true, "-Pkore.enabled=FALSE", "-Pkore.install.dir=" + dir);
      assertTrue(output.contains("\n:app kotlin.native.home=null\n"), output);
      assertFalse(Files.exists(dir));
   }

   @Test
   void konanDataDirFailsTheBuild() throws Exception {
      assertTrue(gradle(false, "-Pkonan.data.dir=" + temp).contains("Kore: `konan.data.dir` is set"));
   }

   @Test
   void externalHomeInstallsNothing() throws Exception {
      var dir = temp.resolve("external");
      // An external kotlin.native.home takes precedence over installing, even when an install
      // folder is given.
      var output = gradle(true, "-Pkotlin.native.home=/opt/kore", "-Pkore.install.dir=" + dir);
      assertTrue(output.contains("Kore: using kotlin.native.home=/opt/kore instead of installing Kore"), output);
      assertFalse(Files.exists(dir));
   }
}
