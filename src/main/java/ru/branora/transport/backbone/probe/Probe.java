package ru.branora.transport.backbone.probe;

import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import ru.branora.transport.backbone.info.BuildInfo;
import ru.branora.transport.backbone.info.DBInfo;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.pki.state.RsaStateController;

/**
 * Текущие значения программы для служебной команды probe.&lt;имя&gt;.
 * Никогда не возвращает null и не бросает исключений: для неизвестного имени возвращается значение настройки или пустая строка.
 */
@Component
public class Probe {

    private static final Logger log = LoggerFactory.getLogger(Probe.class);

    private final Environment environment;
    private final ObjectProvider<KeyMaster> keyMaster;
    private final ObjectProvider<RsaStateController> rsaStateController;
    private final ObjectProvider<DBInfo> dbInfo;

    public Probe(Environment environment, ObjectProvider<KeyMaster> keyMaster,
                 ObjectProvider<RsaStateController> rsaStateController, ObjectProvider<DBInfo> dbInfo) {
        this.environment = environment;
        this.keyMaster = keyMaster;
        this.rsaStateController = rsaStateController;
        this.dbInfo = dbInfo;
    }

    public String getProperty(String name) {
        try {
            String value = resolve(String.valueOf(name));
            return value == null ? "" : value;
        } catch (Throwable t) {
            log.debug("Не удалось получить значение probe.{}", name, t);
            return "";
        }
    }

    private String resolve(String name) {
        switch (name) {
            case "version":
                return BuildInfo.getVersion();
            case "build":
                return BuildInfo.getBuildNumber();
            case "pid":
                return String.valueOf(ProcessHandle.current().pid());
            case "uptime":
                return String.valueOf(ManagementFactory.getRuntimeMXBean().getUptime());
            case "fsrarid":
                return keyMaster.getObject().getFsrarId();
            case "rsa":
                String error = rsaStateController.getObject().getLastError();
                return error == null ? "OK" : error;
            case "dbtime":
                return dbInfo.getObject().getCreationDate();
            default:
                return environment.getProperty(name, "");
        }
    }
}
