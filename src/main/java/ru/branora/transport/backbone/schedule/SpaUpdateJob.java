/*
 * Updates the SPA by downloading a newer office jar from an update server through an optional
 * proxy and installing it into the application home. The old spa directory is kept as a backup for
 * rollback. initClient builds ProxySettings once at startup. updateSpa compares the version in the
 * current office jar name with the server version, downloads the jar into lib, renames spa to a
 * versioned backup and runs PackageInstaller. It then deletes the backup and the old jar. On an
 * exception, the backup is restored if it still exists, and the downloaded jar is deleted.
 */
package ru.branora.transport.backbone.schedule;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import ru.branora.transport.backbone.notify.TelegramNotify;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.util.HttpClient2;
import ru.branora.transport.util.JarUtils;
import ru.branora.transport.util.PackageInstaller;
import ru.branora.transport.validate.bloom.ProxySettings;

@Component
public class SpaUpdateJob {

    private static final Logger log = LoggerFactory.getLogger(SpaUpdateJob.class);

    final KeyMaster keyMaster;

    final TelegramNotify telegramNotify;

    private ProxySettings proxySettings;

    private Lock lock = new ReentrantLock();

    @Value("${spa.updater.address}")
    String updaterAddress;

    @Value("${app.home}")
    String appHomePath;

    /**
     * Each proxy property defaults to an empty string and is passed to ProxySettings unchanged.
     */
    @Value("${proxy.host:}")
    String host;

    @Value("${proxy.port:}")
    String port;

    @Value("${proxy.user:}")
    String user;

    @Value("${proxy.password:}")
    String password;

    @PostConstruct
    private void initClient() {
        proxySettings = new ProxySettings(host, port, user, password);
        log.debug("[SPA] - Адрес сервера обновления: {}", updaterAddress);
    }

    @Scheduled(fixedDelayString = "${spa.try.update.delay.in.milliseconds:3600000}")
    public void updateSpa() {
        // tryLock makes a run that finds another one in progress return at once; the finally block
        // is reached only after the lock was acquired.
        if (!lock.tryLock()) return;
        log.debug("[SPA] - Запуск задачи обновления SPA");

        File appHome = new File(appHomePath);
        File spaHomeDir = new File(appHome, "spa");
        File spaHomeDirBackup = null;
        File libDir = new File(appHome, "lib");
        File updateJar = null;
        try {
            File jarFile = new File(JarUtils.findOfficeJarPath(appHomePath));
            log.debug("[SPA] - Office jarFile найден: [{}]", jarFile.getAbsolutePath());
            String currentVersion = StringUtils.substringBefore(StringUtils.substringAfter(jarFile.getName(), "office-"), ".jar");
            log.debug("[SPA] - Текущая версия: [{}]", currentVersion);

            // Named after the current version; for example, office-2.0.jar gives spa-2.0 next to
            // spa. It is set before the version check so that the catch block can look for it.
            spaHomeDirBackup = new File(appHome, "spa-" + currentVersion);

            // The /version endpoint returns the version as the plain text body.
            String newVersion = HttpClient2.get(updaterAddress + "/version", Collections.emptyMap(), proxySettings).getBody();
            log.debug("[SPA] - Версия на сервере: [{}]", newVersion);
            if (StringUtils.isBlank(newVersion) || JarUtils.compareVersions(currentVersion, newVersion) >= 0) {
                log.debug("[SPA] - Обновление не требуется");
                return;
            }
            updateJar = new File(libDir, "office-" + newVersion + ".jar");
            log.debug("[SPA] - Загрузка обновления: [{}]", updateJar.getAbsolutePath());
            // The /update endpoint is keyed by the fsrarId from KeyMaster; getContent returns the
            // raw bytes of the jar.
            byte[] updateJarArr = HttpClient2.get(updaterAddress + "/update/" + keyMaster.getFsrarId(), Collections.emptyMap(), proxySettings).getContent();
            FileUtils.writeByteArrayToFile(updateJar, updateJarArr);
            log.debug("[SPA] - Создание backup: [{}]", spaHomeDirBackup.getAbsolutePath());
            // Moving spa aside before installing lets the catch block bring it back if
            // PackageInstaller throws.
            spaHomeDir.renameTo(spaHomeDirBackup);
            log.debug("[SPA] - Деплой обновления: [{}]", spaHomeDir.getAbsolutePath());
            PackageInstaller.install(updateJar, appHome);

            log.debug("[SPA] - Удаление backup");
            FileUtils.deleteQuietly(spaHomeDirBackup);
            if (jarFile.delete()) {
                log.debug("[SPA] - Удалена предыдущая версия");
            }
            telegramNotify.notifySpaUpdated(newVersion);
        } catch (Exception e) {
            log.error("[SPA] - Ошибка обновления SPA", e);
            // Rollback happens only if the backup directory exists. The partly installed spa
            // directory is deleted first, so that the backup can be renamed back to spa.
            if (spaHomeDirBackup != null && spaHomeDirBackup.exists()) {
                log.debug("[SPA] - Откат на предыдущую версию");
                FileUtils.deleteQuietly(spaHomeDir);
                spaHomeDirBackup.renameTo(spaHomeDir);
            }
            if (updateJar != null) {
                log.debug("[SPA] - Удаление новой версии");
                updateJar.delete();
            }
        } finally {
            lock.unlock();
        }
    }

    private static String extractVersion(String fileName) {
        return StringUtils.substringBefore(StringUtils.substringAfter(fileName, "office-"), ".jar");
    }

    public SpaUpdateJob(KeyMaster keyMaster, TelegramNotify telegramNotify) {
        this.keyMaster = keyMaster;
        this.telegramNotify = telegramNotify;
    }
}
