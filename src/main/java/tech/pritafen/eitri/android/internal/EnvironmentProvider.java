/*
 * Supplies one of two fixed environment descriptions. Each is built from a name, a share URL
 * template, a configure URL template and a PEM public key. The first getEnvironment call decides
 * which one applies by trying to load a class by name, and the answer is cached in
 * superAppTestCache so later calls skip the lookup.
 */
package tech.pritafen.eitri.android.internal;

import tech.pritafen.eitri.android.service.model.EnvironmentModel;

public final class EnvironmentProvider {
   public final EnvironmentModel production;
   public final EnvironmentModel local;
   /**
    * Stays null until the first getEnvironment call. After that it holds true or false for the
    * life of this object.
    */
   public Boolean superAppTestCache;

   public EnvironmentProvider() {
      // The configure template has two %s placeholders, and the second one is the bundleId query
      // value. The share template has one placeholder.
      this.production = new EnvironmentModel("production", "https://api.sdk-vendor.example/share-api/share/%s", "https://api.sdk-vendor.example/app-manager-api/o/environments/%s/configure?bundleId=%s", "\n-----BEGIN PUBLIC KEY-----\nMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEyFfyl6hhjiBI9HTb4fF5JrKmwxQT\n4pI+G43vQy8Lb+LVBB/RoXL3lQ4tRMf/94qMTUE6xpdaaIpvZVgCwykmWw==\n-----END PUBLIC KEY-----\n");
      this.local = new EnvironmentModel("local", "https://localhost/share-api/share/%s", "https://localhost/miniapp-manager-api/o/environments/%s/configure?bundleId=%s", "\n-----BEGIN PUBLIC KEY-----\nMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEyFfyl6hhjiBI9HTb4fF5JrKmwxQT\n4pI+G43vQy8Lb+LVBB/RoXL3lQ4tRMf/94qMTUE6xpdaaIpvZVgCwykmWw==\n-----END PUBLIC KEY-----\n");
   }

   // The local environment is used when the SuperAppTest class is on the classpath
   public final EnvironmentModel getEnvironment() {
      boolean isSuperAppTest;
      if (this.superAppTestCache != null) {
         isSuperAppTest = this.superAppTestCache;
      } else {
         try {
            Class.forName("tech.pritafen.eitri.android.SuperAppTest");
            this.superAppTestCache = true;
            isSuperAppTest = true;
         } catch (Exception e) {
            this.superAppTestCache = false;
            isSuperAppTest = false;
         }
      }

      return isSuperAppTest ? this.local : this.production;
   }
}
