package ru.branora.transport.backbone.http.controller.workflow;

/**
 * Обработка чека прервана (касса разорвала соединение): ответ кассе не отправляется.
 */
public class AbortException extends RuntimeException {
}
