/*
 * Periodically asks an update service whether a newer XSD schema jar exists. If one does, it
 * downloads the jar next to the current one, reloads the schemas, deletes the old jar and sends a
 * notification. The local version is cut from the jar file name, while the remote version and the
 * jar bytes are fetched by keyMaster.getFsrarId(). Spring schedules updateXsd with a fixed delay,
 * so the next check starts only after the previous one has finished. Any exception is logged and
 * swallowed, and the two local flags decide how much is undone: updateJar shows a new file may
 * exist, and needRollback shows a reload was attempted.
 */
package ru.branora.transport.backbone.schedule;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import ru.branora.transport.backbone.notify.TelegramNotify;
import ru.branora.transport.backbone.schedule.domain.update.xsd.XsdVersion;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.util.JarUtils;
import ru.branora.transport.validate.SchemasService;

@Component
public class XsdUpdateJob {

  private static final Logger log = LoggerFactory.getLogger(XsdUpdateJob.class);

  private final SchemasService schemasService;
  private final KeyMaster keyMaster;
  private final RestTemplate domesticRestTemplate;
  private final TelegramNotify telegramNotify;

  @Value("${update.service.address}")
  String updateURL;
  @Value("${app.home}")
  String appHome;

  @Scheduled(fixedDelayString = "${xsd.try.update.delay.in.milliseconds:3600000}")
  private void updateXsd() {
    File updateJar = null;
    boolean needRollback = false;
    try {
      File jarFile = new File(JarUtils.findXsdJarPath(appHome));
      log.debug("[Xsd update] - Xsd jarFile найден: [{}]", jarFile.getAbsolutePath());
      // For a jar named xsd-1.2.3.jar, these two substring calls yield 1.2.3. A name without xsd-
      // yields an empty string.
      String currentVersion = StringUtils.substringAfter(jarFile.getName(), "xsd-");
      currentVersion = StringUtils.substringBefore(currentVersion, ".jar");

      log.debug("[Xsd update] - Текущая версия: [{}]", currentVersion);

      UriComponentsBuilder builder =
          UriComponentsBuilder.fromHttpUrl(updateURL)
              .pathSegment("xsd", "version", keyMaster.getFsrarId());
      XsdVersion newVersion =
          domesticRestTemplate.getForObject(builder.toUriString(), XsdVersion.class);

      log.debug("[Xsd update] - Версия на сервере: [{}]", newVersion.getVersion());

      // A blank remote version, or a compareVersions result of zero or more, ends the run before
      // any file is written, so nothing needs undoing.
      if (StringUtils.isBlank(newVersion.getVersion())
          || JarUtils.compareVersions(currentVersion, newVersion.getVersion()) >= 0) {

        log.debug("[Xsd update] - Обновление не требуется");
        return;
      }
      // The new jar goes into the same directory as the current one and is named after the remote
      // version, for example xsd-1.3.0.jar.
      updateJar = new File(jarFile.getParent(), "xsd-" + newVersion.getVersion() + ".jar");

      log.debug("[Xsd update] - Загрузка обновления: [{}]", updateJar.getAbsolutePath());

      // Same base URL as the version check, but the path is xsd/{id} instead of xsd/version/{id}.
      builder = UriComponentsBuilder.fromHttpUrl(updateURL).pathSegment("xsd", keyMaster.getFsrarId());
      byte[] downloaded =
          domesticRestTemplate.getForObject(builder.toUriString(), byte[].class);

      FileUtils.writeByteArrayToFile(
          updateJar,
          downloaded
      );

      log.debug("[Xsd update] - Переинициализация с новыми схемами");
      // from here on a failure requires reloading the previous schemas
      needRollback = true;
      // The reload runs while both jars are still in the directory. The old jar is deleted only
      // after the reload returns normally.
      schemasService.reloadSchemas();

      // If the delete fails, the run goes on and the update is still reported as done.
      if (jarFile.delete()) {
        log.debug("[Xsd update] - Удалена предыдущая версия xsd");
      }

      telegramNotify.notifyXsdUpdated(newVersion.getVersion());

    } catch (Exception e) {
      log.error("[Xsd update] - Ошибка обновления xsd", e);
      // A null updateJar means the failure came before a target file was chosen, so there is
      // nothing to remove or reload.
      if (updateJar != null) {
        log.debug("[Xsd update] - Удаление новой версии");
        updateJar.delete();
        // The schemas are reloaded again, without the deleted new jar, only if the first reload
        // was attempted. A failure here is logged and not rethrown.
        if (needRollback) {
          try {
            log.debug("[Xsd update] - Переинициализация со старыми схемами");
            this.schemasService.reloadSchemas();
          } catch (Exception ex) {
            log.error("Ошибка переинициализации со старыми схемами", ex);
          }
        }
      }
    }
  }

  public XsdUpdateJob(
      SchemasService schemasService,
      KeyMaster keyMaster,
      RestTemplate domesticRestTemplate,
      TelegramNotify telegramNotify) {
    this.schemasService = schemasService;
    this.keyMaster = keyMaster;
    this.domesticRestTemplate = domesticRestTemplate;
    this.telegramNotify = telegramNotify;
  }
}
