package ru.branora.transport.backbone.notify;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import ru.branora.transport.pki.key.KeyMaster;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Уведомления об обновлениях компонентов в Telegram (Bot API sendMessage).
 * Без токена бота сообщение только пишется в лог. Исключений не выбрасывает, отправка — в фоне.
 */
@Component
public class TelegramNotify {

    private static final Logger log = LoggerFactory.getLogger(TelegramNotify.class);

    private final RestTemplate restTemplate;

    private final KeyMaster keyMaster;

    @Value("${notify.telegram.bot.token:}")
    String botToken;

    @Value("${notify.telegram.chat.id:}")
    String chatId;

    @Value("${notify.telegram.api.url:https://api.telegram.org}")
    String apiUrl;

    public TelegramNotify(@Qualifier("restTemplate") RestTemplate restTemplate, KeyMaster keyMaster) {
        this.restTemplate = restTemplate;
        this.keyMaster = keyMaster;
    }

    public void notifySpUpdated(String version) {
        notify("настройки (sp)", version);
    }

    public void notifySpaUpdated(String version) {
        notify("веб-интерфейс (spa)", version);
    }

    public void notifyXsdUpdated(String version) {
        notify("схемы (xsd)", version);
    }

    private void notify(String component, String version) {
        try {
            String text = String.format("%s: %s обновлены до версии %s", keyMaster.getFsrarId(), component, version);
            if (StringUtils.isBlank(botToken)) {
                log.info("[Telegram] - Токен бота не задан, уведомление не отправлено: {}", text);
                return;
            }
            Map<String, String> body = new HashMap<>();
            body.put("chat_id", chatId);
            body.put("text", text);
            CompletableFuture.runAsync(() -> {
                try {
                    restTemplate.postForObject(apiUrl + "/bot{token}/sendMessage", body, String.class, botToken);
                    log.debug("[Telegram] - Уведомление отправлено: {}", text);
                } catch (Exception e) {
                    log.warn("[Telegram] - Ошибка отправки уведомления: {}", e.getMessage());
                }
            });
        } catch (Exception e) {
            log.warn("[Telegram] - Ошибка формирования уведомления", e);
        }
    }
}
