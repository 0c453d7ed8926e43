/*
 * Serves HTTP endpoints under /api/filter that read and edit the two IP lists kept by one shared
 * IpAccessHolder: the allowed list and the list of addresses that attempted requests. Every
 * handler delegates to that holder and wraps the outcome in an IpFilterList or IpFilterMessage
 * JSON body. Each handler that calls the holder maps an IpFilterException to 403 Forbidden and any
 * other exception to 500 with the exception message. Adding an address already in the allowed list
 * answers 400. Moving an allowed address back to attempts is always refused with 400 and never
 * reaches the holder.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.branora.transport.backbone.http.domain.v2.ip.filter.IpFilterList;
import ru.branora.transport.backbone.http.domain.v2.ip.filter.IpFilterMessage;
import ru.branora.transport.backbone.http.filter.IpAccessHolder;
import ru.branora.transport.backbone.http.filter.IpFilterException;

@RestController
@RequestMapping("/api/filter")
@Api(description = "Настройка IP фильтра")
@ApiResponses({@ApiResponse(code = 500, message = "Processing error"), @ApiResponse(code = 400, message = "Invalid " +
        "request")})
public class ApiIpFilterController {
    private static final Logger log = LoggerFactory.getLogger(ApiIpFilterController.class);

    // The single collaborator for both lists, shared by every handler and set once by the
    // constructor.
    private final IpAccessHolder holder;

    @ApiOperation(value = "Запрос на получение всех списков с IP адресами", response = IpFilterList.class)
    @GetMapping(produces = "application/json")
    private ResponseEntity<Object> listIpFilters() {
        try {
            log.debug("Запрос на получение всех списков с IP адресами");
            String[] webServerAccessIp = holder.getAccessIps()
                    .stream()
                    .filter(StringUtils::isNotBlank)
                    .toArray(String[]::new);
            String[] webServerAttemptIp = holder.getAttemptIps()
                    .stream()
                    .filter(StringUtils::isNotBlank)
                    .toArray(String[]::new);

            return ResponseEntity.ok(new IpFilterList(webServerAccessIp, webServerAttemptIp));
        } catch (IpFilterException e) {
            log.error("Ошибка при попытке получения всех списков с IP адресами", e);
            return ResponseEntity
                    .status(HttpStatus.FORBIDDEN)
                    .body(new IpFilterMessage(false, e.getMessage()));
        } catch (Exception e) {
            // The body carries e.getMessage(), which can be null, so the message field may be
            // null.
            log.error("Ошибка при попытке получения всех списков с IP адресами", e);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new IpFilterMessage(false, e.getMessage()));
        }
    }

    @ApiOperation(value = "Запрос на удаление IP адреса из списка разрешенных", response = IpFilterMessage.class)
    @DeleteMapping(value = "/access", produces = "application/json")
    private ResponseEntity<Object> removeAccessIp(@RequestParam String ip) {
        try {
            log.debug("Запрос на удаление IP адреса [{}] из списка разрешенных", ip);
            // The holder's result is not inspected, so the response reports removal whenever this
            // call returns without throwing.
            holder.removeAccessIp(ip);

            return ResponseEntity.ok(new IpFilterMessage(true, new StringBuilder("ip: ").append(ip).append(" - " +
                    "удален из списка разрешенных").toString()));
        } catch (IpFilterException e) {
            log.error("Ошибка при попытке удаления access", e);
            return ResponseEntity
                    .status(HttpStatus.FORBIDDEN)
                    .body(new IpFilterMessage(false, e.getMessage()));
        } catch (Exception e) {
            log.error("Ошибка при попытке удаления access", e);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new IpFilterMessage(false, e.getMessage()));
        }
    }

    @ApiOperation(value = "Запрос на удаление IP адреса из списка пытавшихся выполнить http запрос в УТМ", response = IpFilterMessage.class)
    @DeleteMapping(value = "/attempt", produces = "application/json")
    private ResponseEntity<Object> removeAttemptIp(@RequestParam String ip) {
        try {
            log.debug("Запрос на удаление IP адреса [{}] из списка пытавшихся выполнить http запрос в УТМ", ip);
            // Like the access removal, success is reported whenever the holder returns without
            // throwing, whether or not the address was listed.
            holder.removeAttemptIp(ip);
            return ResponseEntity.ok(new IpFilterMessage(true, new StringBuilder("ip: ").append(ip).append(" - удален" +
                    " из списка попыток соединения").toString()));
        } catch (IpFilterException e) {
            log.error("Ошибка при попытке удаления attempt", e);
            return ResponseEntity
                    .status(HttpStatus.FORBIDDEN)
                    .body(new IpFilterMessage(false, e.getMessage()));
        } catch (Exception e) {
            log.error("Ошибка при попытке удаления attempt", e);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new IpFilterMessage(false, e.getMessage()));
        }
    }

    @ApiOperation(value = "Запрос на добавление IP адреса из списка пытавшихся в разрешенные", response = IpFilterMessage.class)
    @PutMapping(value = "/access", produces = "application/json")
    private ResponseEntity<Object> moveAttemptToAccess(@RequestParam String ip) {
        try {
            log.debug("Запрос на добаление IP адреса [{}] из списка пытавшихся в разрешенные", ip);

            // This handler makes the same holder call and returns the same responses as
            // addAccessIp. The handler itself does not touch the attempt list. A true result means
            // the address was added and gives 200. A false result falls through to the 400 reply.
            if (holder.addAccessIp(ip))
                return ResponseEntity.ok(new IpFilterMessage(true, new StringBuilder("ip: ").append(ip).append(" - добавлен в список разрешенных").toString()));

            // Reached only when addAccessIp returned false, which this code treats as the address
            // already being allowed.
            log.warn("IP адрес [{}] уже есть в списке разрешенных", ip);
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body(new IpFilterMessage(false, new StringBuilder("ip: ").append(ip).append(" - уже есть в " +
                            "списке разрешенных").toString()));
        } catch (IpFilterException e) {
            log.error("Ошибка при попытке переноса из attempt а access", e);
            return ResponseEntity
                    .status(HttpStatus.FORBIDDEN)
                    .body(new IpFilterMessage(false, e.getMessage()));
        } catch (Exception e) {
            log.error("Ошибка при попытке переноса из attempt а access", e);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new IpFilterMessage(false, e.getMessage()));
        }
    }

    @ApiOperation(value = "Запрос на перенос IP адреса из списка разрешенных в пытавшиеся", response = IpFilterMessage.class)
    @PutMapping(value = "/attempt", produces = "application/json")
    private static ResponseEntity<Object> moveAccessToAttempt(@RequestParam String ip) {
        try {
            log.debug("Запрос на перенос IP адреса [{}] из списка разрешенных в пытавшиеся", ip);

            log.warn("Перенос в список попыток соединения запрещен");
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body(new IpFilterMessage(false, "Перенос в список попыток соединения запрещен"));
        } catch (Exception e) {
            log.error("Ошибка при попытке переноса из access в attempt", e);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new IpFilterMessage(false, e.getMessage()));
        }
    }

    // Mapped to PUT on the bare /api/filter path with ip as a query parameter. The PUT on /access
    // is mapped to the same holder call.
    @ApiOperation(value = "Запрос на добавление IP адреса в список разрешенных", response = IpFilterMessage.class)
    @PutMapping(produces = "application/json")
    private ResponseEntity<Object> addAccessIp(@RequestParam String ip) {
        try {
            log.debug("Запрос на добавление IP адреса [{}] в список разрешенных", ip);

            if (holder.addAccessIp(ip))
                return ResponseEntity.ok(new IpFilterMessage(true, new StringBuilder("ip: ").append(ip).append(" - добавлен в список разрешенных").toString()));

            log.warn("IP адрес [{}] уже есть в списке разрешенных", ip);
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body(new IpFilterMessage(false, new StringBuilder("ip: ").append(ip).append(" - уже есть в " +
                            "списке разрешенных").toString()));
        } catch (IpFilterException e) {
            log.error("Ошибка при попытке добавления access", e);
            return ResponseEntity
                    .status(HttpStatus.FORBIDDEN)
                    .body(new IpFilterMessage(false, e.getMessage()));
        } catch (Exception e) {
            log.error("Ошибка при попытке добавления access", e);
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new IpFilterMessage(false, e.getMessage()));
        }
    }

    // As the only constructor, it receives the IpAccessHolder that the container resolves when it
    // creates this controller.
    public ApiIpFilterController(IpAccessHolder holder) {
        this.holder = holder;
    }
}
