package ru.branora.transport.validate.retail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Разобранный розничный чек.
 */
@Data
public class ChequeAdapter {
    private Type type;
    private String cashbox;
    private Integer shift;
    private Integer number;
    /** номер счета и номер ТТН: в формате Cheque не передаются */
    private String billNumber;
    private String ttnNumber;
    /** дата чека как в документе (ddMMyyHHmm) */
    private String date;
    private Date timestamp;
    private List<Bottle> bottles = new ArrayList<>();

    public boolean hasMarks() {
        return !bottles.isEmpty();
    }

    /**
     * Чек возврата: цена указывается со знаком минус.
     */
    public boolean isReturn() {
        return bottles.stream().anyMatch(bottle -> bottle.getPrice().signum() < 0);
    }

    /**
     * Позиция чека с маркой: Bottle (марка PDF-417) или Mark (DataMatrix, 150 символов).
     */
    @Data
    @AllArgsConstructor
    public static class Bottle {
        private String barcode;
        private String ean;
        private BigDecimal price;
        private BigDecimal volume;
    }

    /**
     * Вид чека по корневому элементу.
     */
    public enum Type {
        CHEQUE("Cheque"),
        CHEQUE_INCIDENT("ChequeIncident");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        static Type of(String root) {
            for (Type type : values()) {
                if (type.name.equals(root)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Неизвестный корневой элемент чека: " + root);
        }
    }
}
