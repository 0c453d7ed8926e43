/*
 * Exposes GET endpoints that report on and trigger updates through three injected collaborators:
 * Updater for the download status and the main update, SpaUpdateJob for the SPA update, and
 * FilterBroker for refreshing settings. Each handler logs the call and wraps the result in a small
 * response object returned as JSON. Only the SPA endpoint returns before its work finishes; the
 * others reply with what their collaborator call yields once it completes.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.branora.transport.backbone.http.domain.v2.update.Downloaded;
import ru.branora.transport.backbone.http.domain.v2.update.Exec;
import ru.branora.transport.backbone.http.domain.v2.update.FilterUpdate;
import ru.branora.transport.backbone.http.domain.v2.update.SpaUpdate;
import ru.branora.transport.backbone.schedule.SpaUpdateJob;
import ru.branora.transport.backbone.update.Updater;
import ru.branora.transport.validate.bloom.FilterBroker;

/**
 * REST API обновления УТМ
 */
@RestController
@RequestMapping("/api/update")
@Api(description = "Обновление УТМ и отдельных модулей")
@ApiResponses({
        @ApiResponse(code = 500, message = "Processing error")
})
@Slf4j
public class ApiUpdateController {

    private final Updater updater;
    private final SpaUpdateJob spaUpdateJob;
    private final FilterBroker filterBroker;

    @ApiOperation(value = "Запрос статуса загрузки обновления", response = Downloaded.class)
    @GetMapping(value="downloaded",
            produces = MediaType.APPLICATION_JSON_VALUE)
    private Downloaded getDownloadStatus() {
        log.debug("[API] - Запрос статуса загрузки обновления");
        // Reports Updater's downloaded flag as it is; this endpoint does not start a download
        // itself.
        return new Downloaded(updater.isDownloaded());
    }

    @ApiOperation(value = "Запрос запуска процесса обновления", response = Exec.class)
    @GetMapping(value="exec",
            produces = MediaType.APPLICATION_JSON_VALUE)
    private Exec startUpdateExec() {
        log.debug("[API] - Запрос запуска процесса обновления");
        // runUpdate runs on the request thread, so the reply waits for it to return and carries
        // its result.
        return new Exec(updater.runUpdate());
    }

    @ApiOperation(value = "Запрос запуска процесса обновления SPA", response = SpaUpdate.class)
    @GetMapping(value="spa",
            produces = MediaType.APPLICATION_JSON_VALUE)
    private SpaUpdate startSpaUpdate() {
        log.debug("[API] - Запрос запуска процесса обновления SPA");
        // updateSpa runs on a new plain thread, so the response goes out at once with a fixed
        // message that says nothing about the update's outcome; each request starts another
        // thread.
        final Thread thread = new Thread(spaUpdateJob::updateSpa);
        thread.start();
        return new SpaUpdate("Update SPA started");
    }

    @ApiOperation(value = "Запрос запуска процесса обновления настроек", response = FilterUpdate.class)
    @GetMapping(value="settings",
            produces = MediaType.APPLICATION_JSON_VALUE)
    private FilterUpdate getUpdateSettings() {
        log.debug("[API] - Запрос запуска процесса обновления настроек");
        // The status is read only after updateSettings returns, so the reply shows the broker's
        // state after that call; name and description come from two separate getStatus calls.
        filterBroker.updateSettings();
        final FilterUpdate filterUpdate = new FilterUpdate(filterBroker.getStatus().name(), filterBroker.getStatus().getDescription());
        log.debug("[API] - Ответ на запрос обновления настроек: {}", filterUpdate);
        return filterUpdate;
    }

    public ApiUpdateController(Updater updater, SpaUpdateJob spaUpdateJob, FilterBroker filterBroker) {
        this.updater = updater;
        this.spaUpdateJob = spaUpdateJob;
        this.filterBroker = filterBroker;
    }
}
