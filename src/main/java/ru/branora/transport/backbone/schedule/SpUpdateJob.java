/*
 * Checks an update service for a newer Sp jar and, if there is one, downloads it next to the
 * current jar. It then applies configuration through SpService, deletes the old jar and sends a
 * Telegram notification. The current version is read from the jar file name and the server version
 * from a SpVersion response. Any exception is logged, and the downloaded jar is deleted while the
 * old jar stays in place.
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
import ru.branora.transport.backbone.schedule.domain.update.sp.SpVersion;
import ru.branora.transport.backbone.service.SpService;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.util.JarUtils;

@Component
public class SpUpdateJob {

    private static final Logger log = LoggerFactory.getLogger(SpUpdateJob.class);

    private final KeyMaster keyMaster;

    private final RestTemplate domesticRestTemplate;

    private final TelegramNotify telegramNotify;

    private final SpService spService;

    @Value("${update.service.address}")
    String updateURL;

    @Value("${app.home}")
    String appHome;

    @Scheduled(fixedDelayString = "${sp.try.update.delay.in.milliseconds:3600000}")
    private void updateSp() {
        File updateJar = null;
        try {

            File jarFile = new File(JarUtils.findSpJarPath(appHome));
            log.debug("[Sp update] - Sp jarFile найден: [{}]", jarFile.getAbsolutePath());

            // Takes the text between "sp-" and ".jar" in the file name; for example, sp-1.2.3.jar
            // gives 1.2.3.
            String currentVersion = StringUtils.substringBefore(StringUtils.substringAfter(jarFile.getName(), "sp-"), ".jar");
            log.debug("[Sp update] - Текущая версия: [{}]", currentVersion);

            // Builds updateURL/sp/version/<fsrarId>; the download at the next request uses
            // updateURL/sp/<fsrarId> instead.
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(updateURL).pathSegment("sp", "version", keyMaster.getFsrarId());
            SpVersion newVersion = domesticRestTemplate.getForObject(builder.toUriString(), SpVersion.class);
            log.debug("[Sp update] - Версия на сервере: [{}]", newVersion.getVersion());
            // A blank server version, or one equal to or older than the current one, ends the run
            // before any file is written.
            if (StringUtils.isBlank(newVersion.getVersion()) || JarUtils.compareVersions(currentVersion, newVersion.getVersion()) >= 0) {
                log.debug("[Sp update] - Обновление не требуется");
                return;
            }

            // Placed in the current jar's directory and named sp-<server version>.jar, the same
            // pattern that is parsed above.
            updateJar = new File(jarFile.getParent(), "sp-" + newVersion.getVersion() + ".jar");
            log.debug("[Sp update] - Загрузка обновления: [{}]", updateJar.getAbsolutePath());

            builder = UriComponentsBuilder.fromHttpUrl(updateURL).pathSegment("sp", keyMaster.getFsrarId());
            byte[] downloaded = domesticRestTemplate.getForObject(builder.toUriString(), byte[].class);
            FileUtils.writeByteArrayToFile(updateJar, downloaded);

            log.debug("[Sp update] - Инициализация с новыми настройками");
            spService.applyConfiguration();

            // The old jar is deleted only after applyConfiguration returns without an exception;
            // if the delete fails, the run still sends the notification.
            if (jarFile.delete()) {
                log.debug("[Sp update] - Удалена предыдущая версия sp");
            }

            telegramNotify.notifySpUpdated(newVersion.getVersion());
        } catch (Exception e) {
            log.error("[Sp update] - Ошибка обновления настроек", e);
            // updateJar is still null if the failure came before the new file name was chosen, so
            // only a file named in this run gets deleted.
            if (updateJar != null) {
                log.debug("[Sp update] - Удаление новой версии");
                updateJar.delete();
            }
        }
    }

    public SpUpdateJob(KeyMaster keyMaster, RestTemplate domesticRestTemplate, TelegramNotify telegramNotify, SpService spService) {
        this.keyMaster = keyMaster;
        this.domesticRestTemplate = domesticRestTemplate;
        this.telegramNotify = telegramNotify;
        this.spService = spService;
    }
}
