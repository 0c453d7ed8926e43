package ru.branora.transport.validate.retail;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import ru.branora.transport.persist.model.enums.TicketType;

/**
 * Результат проверки марок чека фильтром: вид чека и марки, не прошедшие проверку.
 */
@Getter
@AllArgsConstructor
public class FilterResult {
    private final TicketType type;
    private final List<String> invalidMarks;
}
