/*
 * Turns exceptions thrown by controllers into JSON error bodies with a matching HTTP status. Each
 * handler logs the exception, picks a status and a message, and passes them to buildErrorBody,
 * which builds the same five-key map for every case. Validation errors give 400, errors from calls
 * to the egais service keep that service's status, signature errors give 422, and any other
 * Throwable gives 500. Spring chooses the most specific handler, so the Throwable handler only
 * runs when no other one matches.
 */
package ru.branora.transport.backbone.http.controller.api.v2;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.context.request.ServletWebRequest;

import ru.branora.transport.crypto.InvalidSignException;

@RestControllerAdvice
public class ApiExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(ApiExceptionHandler.class);

    /**
     * Each field error becomes "field: message" and the pieces are joined with "; ". For example,
     * a blank name and a negative age give "name: must not be blank; age: must be positive". If
     * there are no field errors (only object-level errors), the message is empty.
     */
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler(BindException.class)
    private Map<String, Object> handleBindException(BindException ex, ServletWebRequest request) {
        log.error("Ошибка валидации", ex);
        String message = ex.getBindingResult().getFieldErrors().stream()
                .map(err -> err.getField() + ": " + err.getDefaultMessage())
                .collect(Collectors.joining("; "));
        return buildErrorBody(message, HttpStatus.BAD_REQUEST, request);
    }

    /**
     * Builds the same 400 body as the BindException handler, here for request bodies that fail
     * validation.
     */
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler(MethodArgumentNotValidException.class)
    private Map<String, Object> handleValidationException(MethodArgumentNotValidException ex, ServletWebRequest request) {
        log.error("Ошибка валидации", ex);
        String message = ex.getBindingResult().getFieldErrors().stream()
                .map(err -> err.getField() + ": " + err.getDefaultMessage())
                .collect(Collectors.joining("; "));
        return buildErrorBody(message, HttpStatus.BAD_REQUEST, request);
    }

    /**
     * The status comes from the caught exception, not from an annotation, so it is set through
     * ResponseEntity. A 404 from the remote service is sent on to our client as 404.
     */
    @ExceptionHandler({HttpClientErrorException.class, HttpServerErrorException.class})
    private ResponseEntity handleHttpStatusException(HttpStatusCodeException ex, ServletWebRequest request) {
        log.error("Ошибка запроса на сервис егаис", ex);
        return ResponseEntity.status(ex.getStatusCode()).body(buildErrorBody("Error request from egais service: " + ex.getMessage(), ex.getStatusCode(), request));
    }

    /**
     * A failed signature check is a 422 whose message is the exception's own text; the log also
     * records the servlet path.
     */
    @ResponseStatus(HttpStatus.UNPROCESSABLE_ENTITY)
    @ExceptionHandler(InvalidSignException.class)
    private Map<String, Object> handleSignatureException(InvalidSignException ex, ServletWebRequest request) {
        log.error("Подпись невалидна {}", request.getRequest().getServletPath(), ex);
        return buildErrorBody(ex.getMessage(), HttpStatus.UNPROCESSABLE_ENTITY, request);
    }

    /**
     * Catch-all handler: the message is ex.getMessage(), which may be null, in which case the
     * body's "message" is null.
     */
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler(Throwable.class)
    private Map<String, Object> handleThrowable(Throwable ex, ServletWebRequest request) {
        log.error("Ошибка запроса на {}", request.getRequest().getServletPath(), ex);
        return buildErrorBody(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR, request);
    }

    /**
     * LinkedHashMap keeps the keys in insertion order (timestamp, status, error, message, path),
     * so the JSON fields always come out in that order. For status 400, "status" is 400 and
     * "error" is "Bad Request". "path" is the servlet path, without the context path or query
     * string.
     */
    private static Map<String, Object> buildErrorBody(String message, HttpStatus status, ServletWebRequest request) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("timestamp", new Date());
        body.put("status", status.value());
        body.put("error", status.getReasonPhrase());
        body.put("message", message);
        body.put("path", request.getRequest().getServletPath());
        return body;
    }
}
