package ru.branora.transport.validate.bloom;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.branora.transport.backbone.service.TokenService;
import ru.branora.transport.persist.domain.config.Config;
import ru.branora.transport.persist.domain.filter.Filters;
import ru.branora.transport.persist.repository.ConfigRepository;
import ru.branora.transport.persist.service.CounterService;
import ru.branora.transport.persist.service.FilterService;
import ru.branora.transport.util.HttpClient2;
import ru.branora.transport.util.HttpResponse2;

/**
 * Фильтр марок на остатках организации.
 * <p>
 * Настройки и данные фильтра получаются по адресу {@code filter.acquire.address}/FSRAR_ID: JSON
 * {@code {"enabled": true|false, "filter": "<base64 Guava BloomFilter марок на остатках>"}}.
 * После загрузки ведется локальный учет перемещений марок (продажа: -1, возврат: +1), поэтому
 * {@link #moveToDb} и {@link #moveToFilter} взаимно обратны. Марки исходящих документов исключаются
 * из остатков до удаления их фильтра ({@link #addFilter}/{@link #removeFilter}).
 * Данные фильтра и учет перемещений хранятся в app.home/filter, включение фильтра - в CONFIG filter.enabled.
 */
@Slf4j
@Component
public class FilterBroker {
    static final String FILTER_ENABLED = "filter.enabled";
    static final String INCONSISTENT_COUNTER = "FILTER_INCONSISTENT_DOCUMENTS_COUNTER";

    private final TokenService tokenService;
    private final ConfigRepository configRepository;
    private final CounterService counterService;
    private final FilterService filterService;

    @Value("${filter.acquire.address}")
    private String acquireAddress;
    @Value("${app.home}")
    private String appHome;
    @Value("${proxy.host:}")
    private String proxyHost;
    @Value("${proxy.port:}")
    private String proxyPort;
    @Value("${proxy.user:}")
    private String proxyUser;
    @Value("${proxy.password:}")
    private String proxyPassword;

    private final Object updateLock = new Object();
    private final AtomicBoolean updateRunning = new AtomicBoolean();
    private volatile boolean updated;
    /** null - настройки не получены */
    private volatile Boolean enabled;
    private volatile BloomFilter<CharSequence> filter;
    /** перемещения марок после загрузки фильтра, guarded by this */
    private final Map<String, Integer> moved = new HashMap<>();
    /** марки исходящих документов */
    private final Multiset<String> excluded = ConcurrentHashMultiset.create();

    public FilterBroker(TokenService tokenService, ConfigRepository configRepository,
                        CounterService counterService, FilterService filterService) {
        this.tokenService = tokenService;
        this.configRepository = configRepository;
        this.counterService = counterService;
        this.filterService = filterService;
    }

    @PostConstruct
    void init() throws IOException {
        configRepository.findById(FILTER_ENABLED).ifPresent(c -> enabled = Boolean.parseBoolean(c.getConfigValue()));
        if (Boolean.TRUE.equals(enabled) && filterFile().isFile()) {
            filter = readFilter(FileUtils.readFileToByteArray(filterFile()));
        }
        if (movedFile().isFile()) {
            for (String line : FileUtils.readLines(movedFile(), StandardCharsets.UTF_8)) {
                moved.put(line.substring(line.indexOf(' ') + 1), Integer.valueOf(line.substring(0, line.indexOf(' '))));
            }
        }
        for (Filters fs : filterService.findAll()) {
            addFilter(fs.getFilter());
        }
        log.info("[Filter] - режим при запуске: {}", getMode());
    }

    public boolean isUpdated() {
        return updated;
    }

    /**
     * Запуск обновления настроек в фоне, если оно еще не идет.
     */
    public void startUpdate() {
        if (updateRunning.compareAndSet(false, true)) {
            Thread thread = new Thread(() -> {
                try {
                    updateSettings();
                } finally {
                    updateRunning.set(false);
                }
            }, "filter-update");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Обновление настроек и данных фильтра. Ошибка обновления оставляет прежнее состояние.
     */
    public void updateSettings() {
        synchronized (updateLock) {
            try {
                String url = acquireAddress + "/" + tokenService.getFsrarId();
                HttpResponse2 response = HttpClient2.get(url, Collections.emptyMap(),
                        new ProxySettings(proxyHost, proxyPort, proxyUser, proxyPassword));
                if (response.getStatusCode() != 200) {
                    throw new IOException("HTTP " + response.getStatusCode() + ": " + response.getBody());
                }
                JsonNode settings = new ObjectMapper().readTree(response.getBody());
                boolean on = settings.path("enabled").asBoolean(false);
                byte[] data = on ? Base64.getDecoder().decode(settings.path("filter").asText()) : null;
                BloomFilter<CharSequence> loaded = on ? readFilter(data) : null;
                synchronized (this) {
                    if (on) {
                        FileUtils.writeByteArrayToFile(filterFile(), data);
                    } else {
                        FileUtils.deleteQuietly(filterFile());
                    }
                    filter = loaded;
                    enabled = on;
                    moved.clear();
                    saveMoved();
                }
                configRepository.save(new Config(FILTER_ENABLED, String.valueOf(on)));
                counterService.update(0L, INCONSISTENT_COUNTER);
                updated = true;
                log.info("[Filter] - настройки обновлены: {}", getMode());
            } catch (Exception e) {
                log.error("[Filter] - ошибка обновления настроек", e);
            }
        }
    }

    public FilterMode getMode() {
        Boolean on = enabled;
        if (on == null) {
            return FilterMode.NOT_UPDATED;
        }
        return on && filter != null ? FilterMode.ACTIVE : FilterMode.READY;
    }

    public FilterMode getStatus() {
        return getMode();
    }

    /**
     * @param force считать обновление необходимым в любом случае
     * @return настройки фильтра еще не получены (или force)
     */
    public boolean isUpdateRequired(boolean force) {
        return force || enabled == null;
    }

    /**
     * @return марка на остатках: в загруженном фильтре с учетом перемещений и не в исходящем документе
     */
    public boolean contains(String barcode) {
        BloomFilter<CharSequence> f = filter;
        int count = f != null && f.mightContain(barcode) ? 1 : 0;
        synchronized (this) {
            count += moved.getOrDefault(barcode, 0);
        }
        return count > 0 && excluded.count(barcode) == 0;
    }

    /**
     * Проданные марки уходят с остатков.
     */
    public synchronized void moveToDb(List<String> barcodes) throws IOException {
        move(barcodes, -1);
    }

    /**
     * Возвращенные марки снова на остатках.
     */
    public synchronized void moveToFilter(List<String> barcodes) throws IOException {
        move(barcodes, 1);
    }

    /**
     * Марки исходящего документа исключаются из остатков.
     */
    public void addFilter(byte[] documentFilter) {
        excluded.addAll(marks(documentFilter));
    }

    /**
     * Марки исходящего документа возвращаются на остатки.
     */
    public void removeFilter(byte[] documentFilter) {
        marks(documentFilter).forEach(excluded::remove);
    }

    static List<String> marks(byte[] documentFilter) {
        List<String> marks = new ArrayList<>();
        if (documentFilter != null) {
            for (String mark : new String(documentFilter, StandardCharsets.UTF_8).split("\n")) {
                if (!mark.isEmpty()) {
                    marks.add(mark);
                }
            }
        }
        return marks;
    }

    private void move(List<String> barcodes, int delta) throws IOException {
        for (String barcode : new LinkedHashSet<>(barcodes)) {
            moved.merge(barcode, delta, (a, b) -> a + b == 0 ? null : a + b);
        }
        saveMoved();
    }

    private void saveMoved() throws IOException {
        List<String> lines = new ArrayList<>();
        moved.forEach((mark, delta) -> lines.add(delta + " " + mark));
        FileUtils.writeLines(movedFile(), "UTF-8", lines);
    }

    private static BloomFilter<CharSequence> readFilter(byte[] data) throws IOException {
        return BloomFilter.readFrom(new ByteArrayInputStream(data), Funnels.stringFunnel(StandardCharsets.UTF_8));
    }

    private File filterFile() {
        return new File(appHome, "filter/filter.bin");
    }

    private File movedFile() {
        return new File(appHome, "filter/moved.txt");
    }
}
