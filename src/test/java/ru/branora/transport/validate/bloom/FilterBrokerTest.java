package ru.branora.transport.validate.bloom;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

import ru.branora.stub.regulator.RegulatorServer;
import ru.branora.transport.backbone.service.TokenService;
import ru.branora.transport.backbone.token.TokenDbConfig;
import ru.branora.transport.persist.domain.config.Config;
import ru.branora.transport.persist.repository.ConfigRepository;
import ru.branora.transport.persist.service.CounterService;
import ru.branora.transport.persist.service.FilterService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Правила фильтра марок: режимы, взаимная обратность перемещений, фильтры документов, хранение между запусками.
 */
class FilterBrokerTest {

    private static final String ON_STOCK = "on-stock-1";
    private static final String ON_STOCK_2 = "on-stock-2";
    private static final String ABSENT = "absent-1";

    @TempDir
    Path home;
    @TempDir
    Path data;

    private RegulatorServer regulator;
    private final ConfigRepository configRepository = mock(ConfigRepository.class);
    private final CounterService counterService = mock(CounterService.class);

    @BeforeEach
    void start() throws Exception {
        regulator = RegulatorServer.start(0, data);
    }

    @AfterEach
    void stop() {
        regulator.stop();
    }

    private FilterBroker broker() throws Exception {
        FilterService filterService = mock(FilterService.class);
        when(filterService.findAll()).thenReturn(Collections.emptyList());
        FilterBroker broker = new FilterBroker(new TokenService(mock(TokenDbConfig.class), null, null, null),
                configRepository, counterService, filterService);
        ReflectionTestUtils.setField(broker, "acquireAddress", regulator.url() + "/filter");
        ReflectionTestUtils.setField(broker, "appHome", home.toString());
        broker.init();
        return broker;
    }

    @Test
    void modesFollowSettings() throws Exception {
        FilterBroker broker = broker();
        assertEquals(FilterMode.NOT_UPDATED, broker.getMode());
        assertTrue(broker.isUpdateRequired(false));
        assertFalse(broker.isUpdated());

        broker.updateSettings(); // без списка марок фильтр для организации отключен
        assertEquals(FilterMode.READY, broker.getStatus());
        assertTrue(broker.isUpdated());
        assertFalse(broker.isUpdateRequired(false));
        verify(configRepository).save(new Config(FilterBroker.FILTER_ENABLED, "false"));

        Files.write(data.resolve("marks.txt"), Arrays.asList(ON_STOCK, ON_STOCK_2), StandardCharsets.UTF_8);
        broker.updateSettings();
        assertEquals(FilterMode.ACTIVE, broker.getMode());
        assertTrue(broker.contains(ON_STOCK));
        assertFalse(broker.contains(ABSENT));
        verify(counterService, times(2)).update(0L, FilterBroker.INCONSISTENT_COUNTER);

        regulator.stop(); // ошибка обновления оставляет прежнее состояние
        broker.updateSettings();
        assertEquals(FilterMode.ACTIVE, broker.getMode());
    }

    @Test
    void saleAndReturnAreInverse() throws Exception {
        Files.write(data.resolve("marks.txt"), Arrays.asList(ON_STOCK, ON_STOCK_2), StandardCharsets.UTF_8);
        FilterBroker broker = broker();
        broker.updateSettings();

        broker.moveToDb(Arrays.asList(ON_STOCK, ON_STOCK));
        assertFalse(broker.contains(ON_STOCK));
        broker.moveToFilter(Arrays.asList(ON_STOCK, ON_STOCK));
        assertTrue(broker.contains(ON_STOCK));

        broker.moveToFilter(Collections.singletonList(ABSENT)); // возврат марки, которой не было в фильтре
        assertTrue(broker.contains(ABSENT));
        broker.moveToDb(Collections.singletonList(ABSENT));
        assertFalse(broker.contains(ABSENT));

        byte[] document = (ON_STOCK_2 + "\n").getBytes(StandardCharsets.UTF_8);
        broker.addFilter(document);
        assertFalse(broker.contains(ON_STOCK_2));
        broker.removeFilter(document);
        assertTrue(broker.contains(ON_STOCK_2));
    }

    @Test
    void dataAndMovesSurviveRestart() throws Exception {
        Files.write(data.resolve("marks.txt"), Arrays.asList(ON_STOCK, ON_STOCK_2), StandardCharsets.UTF_8);
        FilterBroker broker = broker();
        broker.updateSettings();
        broker.moveToDb(Collections.singletonList(ON_STOCK));
        when(configRepository.findById(FilterBroker.FILTER_ENABLED))
                .thenReturn(Optional.of(new Config(FilterBroker.FILTER_ENABLED, "true")));

        FilterBroker restarted = broker();
        assertEquals(FilterMode.ACTIVE, restarted.getMode());
        assertFalse(restarted.isUpdated());
        assertFalse(restarted.contains(ON_STOCK));
        assertTrue(restarted.contains(ON_STOCK_2));
    }
}
