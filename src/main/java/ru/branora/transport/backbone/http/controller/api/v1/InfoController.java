/*
 * Serves plain-text service information under /info: the build version text, the database creation
 * date, and the EGAIS server time as epoch milliseconds taken from the date synchronizer. Any
 * other GET path under /info is redirected to the site root. Each call reads current values and
 * stores nothing.
 */
package ru.branora.transport.backbone.http.controller.api.v1;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.view.RedirectView;

import ru.branora.transport.backbone.info.DBInfo;
import ru.branora.transport.backbone.info.BuildInfo;
import ru.branora.transport.validate.sync.DateSynchronizer;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Контроллер служебной информации
 */
@RestController
@Api(tags = "v1-api-info", description = "API v1. Служебная информация")
@ApiResponses(value = {
        @ApiResponse(code = 500, message = "Processing error")
})
@RequestMapping("/info")
public class InfoController {

    private static final Logger log = LoggerFactory.getLogger(InfoController.class);

    @Autowired
    DBInfo dbInfo;

    @Autowired
    DateSynchronizer dateSynchronizer;
    
    /**
     * Запрос версии УТМ
     *
     * @return текст версии
     */
    @GetMapping(value = "/version", produces = "text/plain")
    @ApiOperation(value = "Запрос на получение версии УТМ", response = String.class)
    private static String getVersion() {
        // Returns the full version text, not the separate version and build number the home page
        // shows.
        return BuildInfo.getVersionText();
    }

    /**
     * Запрос даты создания базы данных
     *
     * @return дата создания базы данных
     */
    @GetMapping(value = "/dbtime", produces = "text/plain")
    @ApiOperation(value = "Запрос даты создания базы данных", response = String.class)
    private String getDbTime() {
        return dbInfo.getCreationDate();
    }

    /**
     * Запрос текущего времени для ЕГАИС сервера
     *
     * @return время в ms
     */
    @GetMapping(value = "/srvtime", produces = "text/plain")
    @ApiOperation(value = "Запрос времени сервера ЕГАИС", response = String.class)
    private String getServerTime() {
        // The synchronizer can return null, for example before it has a date; the handler then
        // answers "undefined" instead of failing.
        Date date = dateSynchronizer.getDate();
        // Epoch milliseconds as a decimal string.
        return date != null ? String.valueOf(date.getTime()) : "undefined";
    }

    // Catch-all for other GETs under /info; Spring picks the more specific /version, /dbtime and
    // /srvtime mappings first, so only unmatched paths reach this redirect.
    @ApiOperation(value = "Перенаправление для поддержки устаревших запросов")
    @GetMapping("/**")
    @ApiIgnore
    private static RedirectView redirectToRoot() {
        return new RedirectView("/");
    }
}
