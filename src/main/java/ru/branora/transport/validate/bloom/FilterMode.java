package ru.branora.transport.validate.bloom;

/**
 * Режим фильтра марок на остатках.
 */
public enum FilterMode {
    /** фильтр загружен и применяется */
    ACTIVE("Фильтр загружен и применяется"),
    /** настройки получены, фильтр для организации отключен */
    READY("Настройки обновлены, фильтр отключен"),
    /** настройки еще не получены */
    NOT_UPDATED("Настройки еще не обновлены");

    private final String description;

    FilterMode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
