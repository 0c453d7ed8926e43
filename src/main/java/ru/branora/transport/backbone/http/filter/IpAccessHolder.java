package ru.branora.transport.backbone.http.filter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.branora.transport.config.AppConfig;

/**
 * Хелпер доступа по IP. Хранит и управляет списками IP доступа и попыток доступа
 * Учитывает, что IP может быть задан диапазоном (range)
 */
@Component
public class IpAccessHolder {

	private static final Logger log = LoggerFactory.getLogger(IpAccessHolder.class);

	public static final int RANGE_COUNT = 2;
	public static final String EMPTY = "";
	public static final String IPv4_LOCAL_IP = "127.0.0.1";
	public static final String IPv6_LOCAL_IP = "0:0:0:0:0:0:0:1";
	public static final String SEPARATOR_RANGE = "-";
	public static final String SEPARATOR_IPv6 = ":";
	public static final String SEPARATOR_IPv4 = ".";
	/** Наибольшее число адресов диапазона IPv6, разворачиваемого в список */
	public static final int MAX_IPv6_RANGE = 65536;

	public static final Pattern IP_V4_PATTERN =
			Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
	public static final Pattern IP_V4_PATTERN_RANGE =
			Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}-(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
	public static final Pattern IP_V6_STD_PATTERN =
			Pattern.compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");
	// Поддерживается только полная форма записи IPv6 (8 групп), сокращённые формы не распознаются
	public static final Pattern IP_V6_STD_PATTERN_RANGE =
			Pattern.compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}-(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");

	@Autowired
	private AppConfig appConfig;

	/**
	 * Guards only the writes to appConfig, not the in-memory sets.
	 */
	private Lock lock = new ReentrantLock();

	@Value("${web.server.apply.white.list:true}")
	boolean applyWhiteList;

	@Value("${web.server.ip.filter.regexp:(?:(?:(?:127|10)\\.\\d{1,3}|(?:192\\.168)|(?:172\\.(?:1[6-9]|2[0-9]|3[0-1])))\\.\\d{1,3}\\.\\d{1,3})|0:0:0:0:0:0:0:1}")
	String ipFilterRegexp;

	@Value("${web.server.lock.delay.seconds:5}")
	long lockDelay;

	@Value(value = "${web.server.access.ip:}")
	private List<String> accessIpsConfig;

	@Value(value = "${web.server.attempt.ip:}")
	private List<String> attemptIpsConfig;

	/*
	 * --- Основные коллекции / переменные
	 */

	private Set<String> accessIps;
	private Set<String> attemptIps;

	/**
	 * Адреса локального хоста, доступ с которых разрешен всегда
	 */
	private final Set<String> localhostIps = new HashSet<>(Arrays.asList(IPv4_LOCAL_IP, IPv6_LOCAL_IP));


	@PostConstruct
	private void init() {

		// With the filter off, accessIps and attemptIps stay null. Every method checks the flag
		// before touching them, and isAllowed returns true.
		if (!applyWhiteList) {
			log.warn("Фильтр ip адресов не активирован, {}: {}",
					"web.server.apply.white.list", applyWhiteList);
			return;
		}

		log.debug("Фильтр ip адресов активирован, {}: {}",
				"web.server.apply.white.list", applyWhiteList);
		log.debug("Фильтр ip адресов regexp, {}: [{}]",
				"web.server.ip.filter.regexp", ipFilterRegexp);

		/* --- Разбираемся с "доступом всем" или "доступом только с определенных хостов"  --- */

		this.accessIps = toIpSet(accessIpsConfig);

		// An empty access set does not deny everyone: isAllowed then checks the address against
		// ipFilterRegexp.
		if (accessIps.isEmpty())
			log.debug("Доступ разрешен для всех ip");
		else
			log.debug("Доступ разрешен для ip: {}", accessIps);

		this.attemptIps = toIpSet(attemptIpsConfig);

		log.debug("Были запросы от ip: {}", attemptIps);
	}


	public final Set<String> getAccessIps() throws IpFilterException {

		if (!applyWhiteList)
			throw new IpFilterException("Фильтр ip-адресов не активирован");

		return accessIps;
	}


	public final Set<String> getAttemptIps() throws IpFilterException {

		if (!applyWhiteList)
			throw new IpFilterException("Фильтр ip-адресов не активирован");

		return attemptIps;
	}



	/**
	 * Возвращает true, если IP адрес допущен
	 *
	 * Если список разрешенных ip адресов не задан (то есть пустой),
	 * то будет проверка ip адреса по regexp
	 * (см. web.server.apply.white.list, web.server.ip.filter.regexp).
	 *
	 * Если список разрешенных ip адресов задан явно,
	 * то будет проверка на присутствие в списке явно заданных ip адресов
	 * (см. web.server.access.ip).
	 *
	 * Неизвестный ip добавляется в список попыток доступа.
	 *
	 * @param ip ip адрес для проверки
	 * @return true Доступ разрешен
	 */
	public final boolean isAllowed(String ip) {

		if (!applyWhiteList)
			return true;

		// Localhost is accepted before the attempt is recorded, so it never enters the attempt
		// list or the settings.
		if (localhostIps.contains(ip))
			return true;


		/* --- Есть запрос от ip - сохраняем, если ранее такого не было  --- */

		if (attemptIps.add(ip)) {
			// The address is recorded before the access check, so allowed addresses are listed
			// too. Set.add is true only for the first request, so the setting is written once per
			// address.
			log.warn("Запрос от неизвестного ip: {}", ip);
			appendConfigIp("web.server.attempt.ip", ip);
			// isAllowed runs per request, possibly in parallel, so additions to this list are
			// serialized on the list itself.
			synchronized (attemptIpsConfig) {
				attemptIpsConfig.add(ip);
			}
		}


		/* --- Проверка приложения на доступ --- */

		boolean access = accessIps.isEmpty()
				? ip.matches(ipFilterRegexp)
				: accessIps.contains(ip);	// если доступ задан явно, проверяем наличие ip в списке

		// With an empty access set, access came from String.matches, which needs the whole address
		// to match. The default covers 127.x, 10.x, 192.168.x, 172.16–31.x and 0:0:0:0:0:0:0:1.
		if (!access) {
			log.warn("Доступ запрещен для ip: {}", ip);
		}

		return access;
	}


	/*
	 * --- Finalные методы измения коллекций
	 */

	/**
	 * Добавит ip в список разрешенных адресов {@link #accessIps},
	 * но только если он еще не значился там
	 *
	 * @param ip ip адрес для добавления в список доступа
	 * @see #accessIps
	 */
	public final boolean addAccessIp(String ip) throws IpFilterException {

		if (!applyWhiteList)
			throw new IpFilterException("Фильтр ip-адресов не активирован");

		return addAccessIpInternal(ip);
	}

	private boolean addAccessIpInternal(String ip) {

		// A range string is not an address, so it skips the set; instead the set is rebuilt from
		// the config list, which expands it. A single address already present returns false and
		// leaves the settings untouched.
		if (ip.contains(SEPARATOR_RANGE) || accessIps.add(ip.trim())) {

			appendConfigIp("web.server.access.ip", ip);
			accessIpsConfig.add(ip.trim());

			if ( ip.contains(SEPARATOR_RANGE) )
				accessIps = toIpSet(accessIpsConfig);

			log.debug("Доступ разрешен для ip: [{}]", ip);

			return true;
		}

		return false;
	}


	/**
	 * Удалит ip из списка разрешенных адресов {@link #accessIps},
	 * но только если он явно там содержался
	 *
	 * @param ipRange ip адрес для удаления из списка доступа
	 * @see #accessIps
	 */
	public final void removeAccessIp(String ipRange) throws IpFilterException {

		if (!applyWhiteList) throw new IpFilterException("Фильтр ip-адресов не активирован");

		// A range is removed only by its exact string. A single address taken from a range leaves
		// the set, but the range stays in the list and restores it on the next rebuild.
		if (ipRange.contains(SEPARATOR_RANGE) || accessIps.remove(ipRange.trim())) {

			removeConfigIp("web.server.access.ip", ipRange.trim());
			accessIpsConfig.remove(ipRange.trim());

			if ( ipRange.contains(SEPARATOR_RANGE) )
				accessIps = toIpSet(accessIpsConfig);

			log.debug("Доступ запрещен для ip: [{}]", ipRange);
		}
	}


	/**
	 * Добавит ip в "попытки входа" {@link #attemptIps View}, но только если он еще не значился там
	 * Дополнительно удалит его из "разрешенных" {@link #accessIps View}
	 *
	 * @param ip ip адрес, с которого был запрос
	 * @see #attemptIps
	 */
	private boolean addAttemptIp(String ip) throws IpFilterException {

		if (!applyWhiteList) throw new IpFilterException("Фильтр ip-адресов не активирован");

		// Moving an address to the attempts first withdraws its access.
		removeAccessIp(ip);

		if (!applyWhiteList) throw new IpFilterException("Фильтр ip-адресов не активирован");

		if (ip.contains(SEPARATOR_RANGE) || attemptIps.add(ip.trim())) {

			appendConfigIp("web.server.attempt.ip", ip.trim());
			attemptIpsConfig.add(ip.trim());

			if ( ip.contains(SEPARATOR_RANGE) )
				attemptIps = toIpSet(attemptIpsConfig);


			log.debug("В список попыток добавлен ip: [{}]", ip);

			return true;
		}

		return false;
	}


    /**
     * Same as addAttemptIp, but the address stays in the access list.
     */
    private boolean addAttemptIpInternal(String ip) throws IpFilterException {

        if (!applyWhiteList) throw new IpFilterException("Фильтр ip-адресов не активирован");

        if (ip.contains(SEPARATOR_RANGE) || attemptIps.add(ip.trim())) {

            appendConfigIp("web.server.attempt.ip", ip.trim());
            attemptIpsConfig.add(ip.trim());

            if ( ip.contains(SEPARATOR_RANGE) )
                attemptIps = toIpSet(attemptIpsConfig);

            log.debug("В список попыток добавлен ip: [{}]", ip);

            return true;
        }

        return false;
    }


	/**
	 * Удалит ip из списка "попыток соединения" {@link #attemptIps View}
	 *
	 * @param ipRange ip адрес, с которого был запрос
	 * @see #attemptIps
	 */
	public final void removeAttemptIp(String ipRange) throws IpFilterException {

		if (!applyWhiteList) throw new IpFilterException("Фильтр ip-адресов не активирован");

		if (ipRange.contains(SEPARATOR_RANGE) || attemptIps.remove(ipRange.trim())) {

			removeConfigIp("web.server.attempt.ip", ipRange.trim());
			attemptIpsConfig.remove(ipRange.trim());

			if ( ipRange.contains(SEPARATOR_RANGE) )
				attemptIps = toIpSet(attemptIpsConfig);

			log.debug("Из списка попыток соединения удалён ip: [{}]", ipRange);
		}
	}


	/**
	 * Выполнит полную очистку списка разрешенных адресов {@link #accessIps}
	 */
	private void clearAccessIps() throws IpFilterException {

		if (!applyWhiteList) {
			throw new IpFilterException("Фильтр ip-адресов не активирован");
		}

		clearConfigKey("web.server.access.ip");

		accessIpsConfig.clear();
		// Clearing leaves the access set empty, which makes isAllowed fall back to ipFilterRegexp.
		accessIps.clear();

		log.debug("Доступ запрещен для всех ip: {}", accessIps);
	}

	/*
	 * --- Методы для работы с настройками
	 */

	/**
	 * Добавляет ip (без пробелов) в значение настройки, отбрасывая пустые значения
	 *
	 * @param key настройка
	 * @param ip IP для добавления
	 */
	@SneakyThrows
	private void appendConfigIp(String key, String ip) {

		// Writes to the settings are serialized. Waiting longer than lockDelay seconds (default 5)
		// ends in IllegalStateException, and @SneakyThrows lets the InterruptedException of
		// tryLock through.
		if (!lock.tryLock(lockDelay, TimeUnit.SECONDS))
			throw new IllegalStateException("Не удалось изменить настройки: файл конфигурации заблокирован");

		try {
			String ipWithoutSpace = ip.replaceAll("\\s+","");
			// An absent setting yields a one-item list. Blank stored values are dropped, so an
			// empty setting leaves no empty item.
			Optional<String[]> currentIps = Optional.ofNullable(appConfig.getPropertyValues(key));
			appConfig.setPropertyValues(key, currentIps
					.flatMap(ips -> {
						List<String> listIps = new ArrayList<>( Arrays.stream(ips)
								.filter(StringUtils::isNotBlank)
								.collect(Collectors.toList()) );
						listIps.add(ipWithoutSpace);
						return Optional.of(listIps);
					})
					.orElse(Collections.singletonList(ipWithoutSpace)));
		} finally {
			lock.unlock();
		}

	}

	/**
	 * Удаляет ip из значения настройки; ошибки изменения настройки только логируются
	 *
	 * @param key настройка
	 * @param ip IP для удаления
	 */
	@SneakyThrows
	private void removeConfigIp(String key, String ip) {

		if (!lock.tryLock(lockDelay, TimeUnit.SECONDS))
			throw new IllegalStateException("Не удалось изменить настройки: файл конфигурации заблокирован");

		try {

			// Stored values are joined and split on commas, and only exact matches are dropped.
			// Any exception here, including the one String.join throws on a null value, is logged
			// and not rethrown.
			Optional<String> currentIps = Optional.of(String.join(",", appConfig.getPropertyValues(key)));

			if (currentIps.isPresent()) {
				appConfig.setProperty(key, Pattern
						.compile(",")
						.splitAsStream(currentIps.get())
						.filter(s -> !s.equals(ip))
						.collect(Collectors.joining(",")));
			}
		} catch (Exception ce) {
			log.error("Ошибка удаления из конфига {} ip: {}", key, ip);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Очищает значение настройки
	 *
	 * @param key   настройка ключ
	 */
	@SneakyThrows
	private void clearConfigKey(String key) {

		if (!lock.tryLock(lockDelay, TimeUnit.SECONDS))
			throw new IllegalStateException("Не удалось изменить настройки: файл конфигурации заблокирован");

		try {
			appConfig.setProperty(key, EMPTY);
		} finally {
			lock.unlock();
		}
	}

	/*
	 * --- Helper
	 */

	/**
	 * Преобразует список ip адресов и диапазонов в потокобезопасное множество адресов
	 *
	 * @param line список ip адресов и диапазонов
	 * @return множество ip адресов на основе {@link ConcurrentHashMap}
	 */
	private static Set<String> toIpSet(List<String> line) {

		// A ConcurrentHashMap key set is used because isAllowed adds to attemptIps from concurrent
		// requests.
		final Set<String> concurrentHashSet = ConcurrentHashMap.newKeySet();

		if (line.isEmpty()) {
			return concurrentHashSet;
		}

		concurrentHashSet.addAll(line.stream()
				.filter(StringUtils::isNotBlank)
				.map(ip -> {

					// The patterns are anchored, so find() matches only a whole entry. IPv4 is
					// tried first, and entries matching neither form are logged and dropped.
					if (	IP_V4_PATTERN.matcher(ip).find()
							||
							IP_V4_PATTERN_RANGE.matcher(ip).find()
							) {
						return expandIpv4Range(ip);
					} else if (	IP_V6_STD_PATTERN.matcher(ip).find() ||
							IP_V6_STD_PATTERN_RANGE.matcher(ip).find()
							) {
						return expandIpv6Range(ip);
					} else {
						log.warn("IP " + ip + " НЕ соответствует никакому шаблону");
						return new String[] {};
					}

				})
				.flatMap(Arrays::stream)
				.map(String::trim)
				.filter(StringUtils::isNotBlank)
				.collect(Collectors.toConcurrentMap(k -> k, k -> true, (k1, k2) -> true, ConcurrentHashMap::new))
				.keySet()
		);

		return concurrentHashSet;
	}


	/**
	 * Разворачивает диапазон IPv4 адресов в список адресов
	 *
	 * @param ip ip адрес или диапазон адресов через '-'
	 * @return адреса диапазона, либо исходная строка без пробелов, если это не диапазон
	 */
	private static String[] expandIpv4Range(String ip) {

		ip = ip.replaceAll("\\s+", EMPTY);

		String[] ips = StringUtils.split(ip, SEPARATOR_RANGE);

		// Without "-" the single address is returned as written, minus whitespace. If the start is
		// above the end, the loop yields nothing.
		if (ips.length == RANGE_COUNT) {

			List<Integer> ipFrom = Arrays.stream(StringUtils.split(ips[0].trim(), SEPARATOR_IPv4))
					.map(Integer::valueOf)
					.collect(Collectors.toList());
			List<Integer> ipTo = Arrays.stream(StringUtils.split(ips[1].trim(), SEPARATOR_IPv4))
					.map(Integer::valueOf)
					.collect(Collectors.toList());

			List<String> range = new ArrayList<>();

			// диапазон непрерывный: адреса как 32-битные числа от начала до конца
			long from = ipFrom.stream().mapToLong(Integer::longValue).reduce(0, (address, octet) -> address << 8 | octet);
			long to = ipTo.stream().mapToLong(Integer::longValue).reduce(0, (address, octet) -> address << 8 | octet);
			for (long address = from; address <= to; address++) {
				range.add(String.format("%s.%s.%s.%s", address >> 24 & 255, address >> 16 & 255, address >> 8 & 255, address & 255));
			}

			ips = range.toArray(new String[] {});
		}

		return ips;
	}


	/**
	 * Разворачивает диапазон IPv6 адресов в список адресов
	 *
	 * @param ip ip адрес или диапазон адресов через '-'
	 * @return адреса диапазона, либо исходная строка без пробелов, если это не диапазон
	 */
	private static String[] expandIpv6Range(String ip) {

		ip = ip.replaceAll("\\s+", EMPTY);

		String[] ips = StringUtils.split(ip, SEPARATOR_RANGE);

		if (ips.length == RANGE_COUNT) {

			List<Integer> ipFrom = Arrays.stream(StringUtils.split(ips[0].trim(), SEPARATOR_IPv6))
					.map(item -> Integer.decode("0x"+item))
					.collect(Collectors.toList());
			List<Integer> ipTo = Arrays.stream(StringUtils.split(ips[1].trim(), SEPARATOR_IPv6))
					.map(item -> Integer.decode("0x"+item))
					.collect(Collectors.toList());

			List<String> range = new ArrayList<>();

			// диапазон непрерывный: адреса как 128-битные числа от начала до конца
			BigInteger from = ipFrom.stream().map(BigInteger::valueOf).reduce(BigInteger.ZERO, (address, group) -> address.shiftLeft(16).or(group));
			BigInteger to = ipTo.stream().map(BigInteger::valueOf).reduce(BigInteger.ZERO, (address, group) -> address.shiftLeft(16).or(group));
			// A range expands to at most 65536 addresses. 0:0:0:0:0:0:0:0-0:0:0:0:0:0:0:ffff
			// (difference 65535) is expanded, while a difference of 65536 or more yields nothing.
			// If the start is above the end, the difference is negative and the loop yields
			// nothing.
			if (to.subtract(from).compareTo(BigInteger.valueOf(MAX_IPv6_RANGE)) >= 0) {
				log.warn("Диапазон IPv6 " + ip + " шире " + MAX_IPv6_RANGE + " адресов и не применяется");
				return new String[] {};
			}
			for (BigInteger address = from; address.compareTo(to) <= 0; address = address.add(BigInteger.ONE)) {
				String[] groups = new String[8];
				for (int group = 0; group < groups.length; group++) {
					// Group 0 is the top 16 bits, shifted down by 112. Groups are printed
					// lower-case without leading zeros, e.g. 0:0:0:0:0:0:0:1, which is the form of
					// IPv6_LOCAL_IP.
					groups[group] = address.shiftRight(112 - 16 * group).and(BigInteger.valueOf(0xffff)).toString(16);
				}
				range.add(String.join(SEPARATOR_IPv6, groups));
			}

			ips = range.toArray(new String[] {});
		}

		return ips;
	}
}
