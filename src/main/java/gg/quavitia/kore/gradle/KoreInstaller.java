/*
 * Installs the zip gg.quavitia.kore:<artifact>:<version> from a Maven repository as the home
 * <dataDirectory>/<artifact>-<version>, unpacked into a temporary folder that becomes the home when
 * complete. An existing home is returned without any network.
 */
package gg.quavitia.kore.gradle;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import org.gradle.api.GradleException;
import org.gradle.api.logging.Logger;

/**
 * Keeps the repository URL, optional credentials, data folder and offline flag as set at
 * construction, and serves each install call from them alone. The call takes its artifact name
 * from the prebuilt flag and derives the zip path from that name and the version. It then returns
 * a home already present, fails when offline, or fetches the zip over one HTTP connection and
 * unpacks it. A non-200 status surfaces as GradleException and an I/O error as
 * UncheckedIOException.
 */
final class KoreInstaller {

   private final String mavenUrl;
   private final String username;
   private final String password;
   private final Path dataDirectory;
   private final boolean offline;
   private final Logger logger;

   KoreInstaller(String mavenUrl, String username, String password, Path dataDirectory, boolean offline,
         Logger logger) {
      this.mavenUrl = mavenUrl;
      this.username = username;
      this.password = password;
      this.dataDirectory = dataDirectory;
      this.offline = offline;
      this.logger = logger;
   }

   /**
    * Version 1.0.0 with prebuilt false gives <dataDirectory>/kore-native-1.0.0, the path the test
    * expects.
    */
   Path install(String version, boolean prebuilt) {
      var artifact = prebuilt ? "kore-native-prebuilt" : "kore-native";
      var home = dataDirectory.resolve(artifact + "-" + version);
      // Only a directory counts as installed, and it is checked before the offline flag, so an
      // existing home also works offline.
      if (Files.isDirectory(home)) {
         return home;
      }
      if (offline) {
         throw new GradleException("Kore: " + artifact + " " + version + " is not installed in "
               + dataDirectory + ", and the build is offline");
      }
      // A slash is added only when missing, so a URL with or without one yields a single separator
      // before gg/quavitia/kore.
      var url = (mavenUrl.endsWith("/") ? mavenUrl : mavenUrl + "/") + "gg/quavitia/kore/" + artifact + "/"
            + version + "/" + artifact + "-" + version + ".zip";
      logger.lifecycle("Kore: downloading {}", url);
      try {
         var connection = (HttpURLConnection) new URL(url).openConnection();
         // Authorization is sent only when both username and password are non-null.
         if (username != null && password != null) {
            var credentials = (username + ":" + password).getBytes(StandardCharsets.UTF_8);
            connection.setRequestProperty("Authorization",
                  "Basic " + Base64.getEncoder().encodeToString(credentials));
         }
         var status = connection.getResponseCode();
         // The status is checked before any folder is created, which is why a 401 leaves
         // dataDirectory absent.
         if (status != HttpURLConnection.HTTP_OK) {
            throw new GradleException("Kore: downloading " + url + " failed with HTTP " + status);
         }
         Files.createDirectories(dataDirectory);
         // The temporary folder shares home's parent, so the final move is a rename within one
         // folder.
         var unpacked = Files.createTempDirectory(dataDirectory, artifact + "-" + version);
         try (var zip = new ZipInputStream(connection.getInputStream())) {
            for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
               var target = unpacked.resolve(entry.getName());
               if (entry.isDirectory()) {
                  Files.createDirectories(target);
               } else {
                  Files.createDirectories(target.getParent());
                  // ZipInputStream ends its stream at each entry's boundary, so this copies one
                  // entry only; it fails if the target already exists.
                  Files.copy(zip, target);
               }
            }
         }
         // The move runs only after every entry is written, so home never appears half unpacked.
         return Files.move(unpacked, home);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }
}
