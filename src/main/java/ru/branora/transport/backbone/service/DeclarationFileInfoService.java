/*
 * Recognises and parses declaration file names in a main and a regional variant, each set up by
 * part patterns, a part order string and extensions. At startup, initialize fills blank regional
 * settings from the main ones, checks both order strings and builds six regular expressions: bare
 * name, input file and ready file for each variant. parseFileName checks a full file name against
 * the four file patterns, strips the extension and passes the base to parseDeclarationName. That
 * method picks the variant, splits the name by its delimiter and turns the quarter-and-year part
 * into a quarter label and a full year. The result is an immutable DeclarationFileInfoImpl.
 */
package ru.branora.transport.backbone.service;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import ru.branora.transport.backbone.declarator.DeclarationFileInfo;

@Service
public class DeclarationFileInfoService {
	
	/**
	 * Default prefix alternatives are grouped in parentheses so the alternation stays inside its
	 * own part once the parts are joined with the delimiter.
	 */
	private static final String DEF_PREFIX_REGEXP = "(D[1-7]|N[1-3]|R[1-2]|F[1-5]|V[1-3]|0[0-9]|1[0-1]|2[2-3])";
	private static final String DEF_INN_REGEXP = "\\d{10}(\\d{2})?";
	/**
	 * Three characters: a two-character quarter key (00, 03, 06 or 09) followed by one year digit,
	 * so 093 gives key 09 and year digit 3.
	 */
	private static final String DEF_QY_REGEXP = "0[0369]\\d";
	/**
	 * Eight digits read as day, month and a four-digit year from 1980 to 2999.
	 */
	private static final String DEF_TIME_REGEXP = "(0[1-9]|[1-2]\\d|3[0-1])(0[1-9]|1[0-2])(19[8-9]\\d|2\\d{3})";
	private static final String DEF_UID_REGEXP = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";
	private static final String DEF_EXT_IN_REGEXP = "\\.(xml|XML)";
	/**
	 * Ready files carry four stacked extensions, and each segment is accepted only in
	 * all-lowercase or all-uppercase.
	 */
	private static final String DEF_EXT_OUT_REGEXP = "\\.(xml|XML)\\.(sig|SIG)\\.(zip|ZIP)\\.(enc|ENC)";
	/**
	 * This is the only regional setting with a non-empty default, so the regional variant has a
	 * distinct prefix even when nothing regional is configured.
	 */
	private static final String DEF_REG_PREFIX_REGEXP = "0[78]";

	private static final String ERROR_MESSAGE_FILE = "Имя файла не соответствует требованиям к XML файлам формата " +
			"представления в электронной форме деклараций об объеме производства, оборота и (или) использования " +
			"этилового спирта, алкогольной и спиртосодержащей продукции, об использовании производственных мощностей.";

	private static final String ERROR_MESSAGE_ID = "Имя файла не соответствует требованиям к XML файлам формата " +
			"представления в электронной форме деклараций об объеме производства, оборота и (или) использования " +
			"этилового спирта, алкогольной и спиртосодержащей продукции, об использовании производственных мощностей.";

	/**
	 * Order strings may use only the letters P, I, Q, T and U, from one to five characters; a
	 * letter's position in the string is its part's position in the name.
	 */
	private static final String ORDER_REGEXP = "[PIQTU]{1,5}";
	
	@Value("${declaration.all.file.name.all.parts.order:PIQTU}")
	private String partsOrder;
	
	@Value("${declaration.all.file.name.parts.prefix.regexp:" + DEF_PREFIX_REGEXP + "}")
	private String prefixRegexp;
	
	@Value("${declaration.all.file.name.parts.inn.regexp:" + DEF_INN_REGEXP + "}")
	private String innRegexp;
	
	@Value("${declaration.all.file.name.parts.qy.regexp:" + DEF_QY_REGEXP + "}")
	private String qyRegexp;
	
	/**
	 * Substring bounds of the quarter key inside the quarter-and-year part, end exclusive; the
	 * defaults 0 to 2 take 09 from 093.
	 */
	@Value("${declaration.all.file.name.parts.q.start:0}")
	private int qStartIndex;
	
	@Value("${declaration.all.file.name.parts.q.end:2}")
	private int qEndIndex;
	
	/**
	 * Bounds of the year digit; the defaults 2 to 3 take 3 from 093.
	 */
	@Value("${declaration.all.file.name.parts.y.start:2}")
	private int yStartIndex;
	
	@Value("${declaration.all.file.name.parts.y.end:3}")
	private int yEndIndex;
	
	@Value("${declaration.all.file.name.parts.time.regexp:" + DEF_TIME_REGEXP + "}")
	private String creationDayRegexp;
	
	@Value("${declaration.all.file.name.parts.uid.regexp:" + DEF_UID_REGEXP + "}")
	private String uidRegexp;
	
	@Value("${declaration.all.file.name.parts.delimiter:_}")
	private String delimiter;
	
	@Value("${declaration.all.file.ext.in:" + DEF_EXT_IN_REGEXP + "}")
	private String extInRegexp;
	
	@Value("${declaration.all.file.ext.out:" + DEF_EXT_OUT_REGEXP + "}")
	private String extOutRegexp;
	
	@Value("${declaration.all.file.name.parts.q.1.key:03}")
	private String q1Key;
	
	@Value("${declaration.all.file.name.parts.q.2.key:06}")
	private String q2Key;
	
	@Value("${declaration.all.file.name.parts.q.3.key:09}")
	private String q3Key;
	
	@Value("${declaration.all.file.name.parts.q.4.key:00}")
	private String q4Key;
	
	@Value("${declaration.all.file.name.parts.q.1.val:I}")
	private String q1Val;
	
	@Value("${declaration.all.file.name.parts.q.2.val:II}")
	private String q2Val;
	
	@Value("${declaration.all.file.name.parts.q.3.val:III}")
	private String q3Val;
	
	@Value("${declaration.all.file.name.parts.q.4.val:IV}")
	private String q4Val;


	/**
	 * Regional settings default to empty, or to -1 for indices, and initialize replaces each such
	 * value with the matching main setting.
	 */
	@Value("${declaration.reg.file.name.parts.order:}")
	private String regPartsOrder;

	@Value("${declaration.reg.file.name.parts.prefix.regexp:" + DEF_REG_PREFIX_REGEXP + "}")
	private String regPrefixRegexp;

	@Value("${declaration.reg.file.name.parts.inn.regexp:}")
	private String regInnRegexp;

	@Value("${declaration.reg.file.name.parts.qy.regexp:}")
	private String regQyRegexp;

	@Value("${declaration.reg.file.name.parts.q.start:-1}")
	private int regQStartIndex;

	@Value("${declaration.reg.file.name.parts.q.end:-1}")
	private int regQEndIndex;

	@Value("${declaration.reg.file.name.parts.y.start:-1}")
	private int regYStartIndex;

	@Value("${declaration.reg.file.name.parts.y.end:-1}")
	private int regYEndIndex;

	@Value("${declaration.reg.file.name.parts.time.regexp:}")
	private String regCreationDayRegexp;

	@Value("${declaration.reg.file.name.parts.uid.regexp:}")
	private String regUidRegexp;

	@Value("${declaration.reg.file.name.parts.delimiter:}")
	private String regDelimiter;

	@Value("${declaration.reg.file.ext.in:}")
	private String regExtInRegexp;

	@Value("${declaration.reg.file.ext.out:}")
	private String regExtOutRegexp;

	@Value("${declaration.reg.file.name.parts.q.1.key:}")
	private String regQ1Key;

	@Value("${declaration.reg.file.name.parts.q.2.key:}")
	private String regQ2Key;

	@Value("${declaration.reg.file.name.parts.q.3.key:}")
	private String regQ3Key;

	@Value("${declaration.reg.file.name.parts.q.4.key:}")
	private String regQ4Key;

	@Value("${declaration.reg.file.name.parts.q.1.val:}")
	private String regQ1Val;

	@Value("${declaration.reg.file.name.parts.q.2.val:}")
	private String regQ2Val;

	@Value("${declaration.reg.file.name.parts.q.3.val:}")
	private String regQ3Val;

	@Value("${declaration.reg.file.name.parts.q.4.val:}")
	private String regQ4Val;

	/**
	 * The six patterns are built once in initialize and read by the parse methods; they are
	 * matched with String.matches, so each must cover the whole name.
	 */
	private String fileNamePattern;
	private String xmlPattern;
	private String readyPattern;
    private String regionalFileNamePattern;
    private String regionalXmlPattern;
    private String regionalReadyPattern;

	/**
	 * Literal extensions appended to a parsed name to derive its file names, kept apart from the
	 * extension patterns used for recognition.
	 */
	@Value("${declaration.all.file.in.extension:.xml}")
	private String fileExtension;

	@Value("${declaration.all.file.out.extension:.xml.sig.zip.enc}")
	private String readyFileExtension;

	@Value("${declaration.reg.file.in.extension:}")
	private String regFileExtension;

	@Value("${declaration.reg.file.out.extension:}")
	private String regReadyFileExtension;


	@PostConstruct
	private void initialize() {
        // Startup fails if every listed regional text setting is blank; because regPrefixRegexp
        // has a default, that happens only when it too is configured blank.
        if (StringUtils.isAllBlank(
                regPartsOrder,
                regPrefixRegexp,
                regInnRegexp,
                regQyRegexp,
                regCreationDayRegexp,
                regUidRegexp,
                regDelimiter
        )) {
            throw new IllegalStateException("Не заданы параметры регулярного выражения региональных деклараций");
        }
        if (StringUtils.isBlank(regPartsOrder)) {
            regPartsOrder = partsOrder;
        }
        if (StringUtils.isBlank(regPrefixRegexp)) {
            regPrefixRegexp = prefixRegexp;
        }
        if (StringUtils.isBlank(regInnRegexp)) {
            regInnRegexp = innRegexp;
        }
        if (StringUtils.isBlank(regQyRegexp)) {
            regQyRegexp = qyRegexp;
        }
        // -1 marks an index that was not configured, since an int property cannot be blank.
        if (regQStartIndex == -1) {
            regQStartIndex = qStartIndex;
        }
		if (regQEndIndex == -1) {
			regQEndIndex = qEndIndex;
		}
		if (regYStartIndex == -1) {
			regYStartIndex = yStartIndex;
		}
		if (regYEndIndex == -1) {
			regYEndIndex = yEndIndex;
		}
		if (StringUtils.isBlank(regCreationDayRegexp)) {
			regCreationDayRegexp = creationDayRegexp;
		}
		if (StringUtils.isBlank(regUidRegexp)) {
			regUidRegexp = uidRegexp;
		}
		if (StringUtils.isBlank(regDelimiter)) {
			regDelimiter = delimiter;
		}
		if (StringUtils.isBlank(regExtInRegexp)) {
			regExtInRegexp = extInRegexp;
		}
		if (StringUtils.isBlank(regExtOutRegexp)) {
			regExtOutRegexp = extOutRegexp;
		}
		if (StringUtils.isBlank(regQ1Key)) {
			regQ1Key = q1Key;
		}
		if (StringUtils.isBlank(regQ2Key)) {
			regQ2Key = q2Key;
		}
		if (StringUtils.isBlank(regQ3Key)) {
			regQ3Key = q3Key;
		}
		if (StringUtils.isBlank(regQ4Key)) {
			regQ4Key = q4Key;
		}
		if (StringUtils.isBlank(regQ1Val)) {
			regQ1Val = q1Val;
		}
		if (StringUtils.isBlank(regQ2Val)) {
			regQ2Val = q2Val;
		}
		if (StringUtils.isBlank(regQ3Val)) {
			regQ3Val = q3Val;
		}
		if (StringUtils.isBlank(regQ4Val)) {
			regQ4Val = q4Val;
		}
		if (StringUtils.isBlank(regFileExtension)) {
			regFileExtension = fileExtension;
		}
		if (StringUtils.isBlank(regReadyFileExtension)) {
			regReadyFileExtension = readyFileExtension;
		}

		// This check runs after the fallback, so a blank regional order is validated as the
		// inherited main order.
		if (!partsOrder.matches(ORDER_REGEXP) || !regPartsOrder.matches(ORDER_REGEXP)) {
			throw new IllegalArgumentException("Некорректный порядок частей имени файла декларации");
		}
		fileNamePattern = buildPattern(partsOrder, delimiter, prefixRegexp, innRegexp, qyRegexp, creationDayRegexp, uidRegexp);
		xmlPattern = buildPatternWithExt(partsOrder, delimiter, prefixRegexp, innRegexp, qyRegexp, creationDayRegexp, uidRegexp, extInRegexp);
		readyPattern = buildPatternWithExt(partsOrder, delimiter, prefixRegexp, innRegexp, qyRegexp, creationDayRegexp, uidRegexp, extOutRegexp);

        regionalFileNamePattern = buildPattern(regPartsOrder, regDelimiter, regPrefixRegexp, regInnRegexp, regQyRegexp, regCreationDayRegexp, regUidRegexp);
        regionalXmlPattern = buildPatternWithExt(regPartsOrder, regDelimiter, regPrefixRegexp, regInnRegexp, regQyRegexp, regCreationDayRegexp, regUidRegexp, regExtInRegexp);
        regionalReadyPattern = buildPatternWithExt(regPartsOrder, regDelimiter, regPrefixRegexp, regInnRegexp, regQyRegexp, regCreationDayRegexp, regUidRegexp, regExtOutRegexp);
        // Only the bare name patterns are compared, as text. Identical patterns would make every
        // main name parse as regional, because parseDeclarationName tests the regional pattern
        // first.
        if (regionalFileNamePattern.equals(fileNamePattern)) {
            throw new IllegalStateException("Регулярное выражение региональных деклараций не является уникальным");
        }

	}

	/**
	 * Joins the part patterns by the position of each letter in order: the TreeMap sorts by that
	 * position, and letters absent from order drop their part. For example, order QIP with
	 * delimiter _ yields qy_inn_prefix. The delimiter is inserted unescaped, so it is read as
	 * regex, the same way parseDeclarationName splits by it.
	 */
	private static String buildPattern(String order, String delimiter,
									   String prefixRegexp, String innRegexp, String qyRegexp, String timeRegexp, String idRegexp) {
		Map<Integer, String> sorted = new TreeMap<>();
		if (order.contains("P")) {
			sorted.put(order.indexOf("P"), prefixRegexp);
		}
		if (order.contains("I")) {
			sorted.put(order.indexOf("I"), innRegexp);
		}
		if (order.contains("Q")) {
			sorted.put(order.indexOf("Q"), qyRegexp);
		}
		if (order.contains("T")) {
			sorted.put(order.indexOf("T"), timeRegexp);
		}
		if (order.contains("U")) {
			sorted.put(order.indexOf("U"), idRegexp);
		}
		String[] parts = sorted.values().toArray(new String[] {});
		return String.join(delimiter, parts);
	}

	/**
	 * Appends the extension pattern directly after the last part, with no delimiter between them.
	 */
	private static String buildPatternWithExt(String order, String delimiter,
											  String prefixRegexp, String innRegexp, String qyRegexp, String timeRegexp, String idRegexp, String extRegexp) {
		return buildPattern(order, delimiter, prefixRegexp, innRegexp, qyRegexp, timeRegexp, idRegexp) + extRegexp;
	}

	/**
	 * Counterpart of buildPattern for concrete values: each value is placed at its letter's
	 * position in the chosen order, and the values are joined with delimiter.
	 */
	private String formatName(String prefix, String inn, String quarterYear, String creationDay, String uid, boolean regional) {
		Map<Integer, String> sorted = new TreeMap<>();
		String order = regional ? regPartsOrder : partsOrder;
		if (order.contains("P")) {
			sorted.put(order.indexOf("P"), prefix);
		}
		if (order.contains("I")) {
			sorted.put(order.indexOf("I"), inn);
		}
		if (order.contains("Q")) {
			sorted.put(order.indexOf("Q"), quarterYear);
		}
		if (order.contains("T")) {
			sorted.put(order.indexOf("T"), creationDay);
		}
		if (order.contains("U")) {
			sorted.put(order.indexOf("U"), uid);
		}
		String[] parts = sorted.values().toArray(new String[] {});
		return String.join(delimiter, parts);
	}

	private String buildFileName(String prefix, String inn, String quarterYear, String creationDay, String uid, boolean regional) {
		// The result is the formatted name plus the literal input extension of the chosen variant.
		String ext = regional ? regFileExtension : fileExtension;
		return formatName(prefix, inn, quarterYear, creationDay, uid, regional) + ext;
	}

	private String buildReadyFileName(String prefix, String inn, String quarterYear, String creationDay, String uid, boolean regional) {
		// Same as buildFileName, but with the ready-file extension of the chosen variant.
		String ext = regional ? regReadyFileExtension : readyFileExtension;
		return formatName(prefix, inn, quarterYear, creationDay, uid, regional) + ext;
	}

	/**
	 * Picks the variant by full match, regional first. The default main prefix 0[0-9] also covers
	 * the regional 07 and 08, so a name with either prefix is treated as regional. Throws
	 * IllegalArgumentException when neither pattern matches.
	 */
	public final DeclarationFileInfo parseDeclarationName(String declarationName) {
		boolean regional;
		if (declarationName.matches(regionalFileNamePattern)) {
			regional = true;
		} else if (declarationName.matches(fileNamePattern)) {
			regional = false;
		} else {
			throw new IllegalArgumentException(ERROR_MESSAGE_ID);
		}
		String order = regional ? regPartsOrder : partsOrder;
		String fileExt = regional ? regFileExtension : fileExtension;
		String readyFileExt = regional ? regReadyFileExtension : readyFileExtension;
		// split takes a regex, the same reading the delimiter had in the pattern; each part is
		// then read at its letter's index in the order string, where buildPattern placed it.
		String[] parts = regional ? declarationName.split(regDelimiter) : declarationName.split(delimiter);
		String prefix = order.contains("P") ? parts[order.indexOf("P")] : null;
		String inn = order.contains("I") ? parts[order.indexOf("I")] : null;
		String quarterAndYear = order.contains("Q") ? parts[order.indexOf("Q")] : null;
		String creationDay = order.contains("T") ? parts[order.indexOf("T")] : null;
		String uuid = order.contains("U") ? parts[order.indexOf("U")] : null;
		QuarterYear quarterYear = resolveQuarterYear(quarterAndYear, regional);
		String quarter = quarterYear.getQuarter();
		String year = quarterYear.getYear();
		// Arguments must follow the field order of DeclarationFileInfoImpl, because the Lombok
		// constructor takes fields in declaration order. The name serves as id, and the two file
		// names add the literal extensions.
		return new DeclarationFileInfoImpl(prefix, inn, quarterAndYear, quarter, year, creationDay, uuid, regional, declarationName, declarationName.concat(fileExt), declarationName.concat(readyFileExt));
	}

	/**
	 * Identical to parseDeclarationName; the id is the bare name without an extension.
	 */
	public final DeclarationFileInfo getDeclarationFileInfo(String declarationId) {
		return parseDeclarationName(declarationId);
	}

	public final DeclarationFileInfo parseFileName(String fileName) {
		// Any of the four file patterns is accepted, so main and regional files, both input and
		// ready, pass here.
		if (fileName.matches(xmlPattern) || fileName.matches(readyPattern) ||
				fileName.matches(regionalXmlPattern) || fileName.matches(regionalReadyPattern)) {
			// Cuts at the first dot: no default part pattern allows a dot, so everything after it
			// is extension, and a ready file loses .xml.sig.zip.enc in one step. The base is
			// matched again in parseDeclarationName to choose the variant.
			String base = StringUtils.substringBefore(fileName, ".");
			return parseDeclarationName(base);
		}
		throw new IllegalArgumentException(ERROR_MESSAGE_FILE);
	}
	
	/**
	 * Cuts the quarter key and year digit from the quarter-and-year part using the variant's
	 * bounds; with defaults, 093 gives key 09, label III and year digit 3. The year is completed
	 * against the current calendar year, so the result depends on when parsing runs.
	 */
	private QuarterYear resolveQuarterYear(String quarterAndYear, boolean regional) {
		int startIndexQuarter = regional ? regQStartIndex : qStartIndex;
		int endIndexQuarter = regional ? regQEndIndex : qEndIndex;
		int startIndexYear = regional ? regYStartIndex : yStartIndex;
		int endIndexYear = regional ? regYEndIndex : yEndIndex;
		String quarterID = quarterAndYear.substring(startIndexQuarter, endIndexQuarter);
		String yearID = quarterAndYear.substring(startIndexYear, endIndexYear);
		String textQuarter = resolveQuarter(quarterID, regional);
		String textYear = resolveYear(Calendar.getInstance().get(Calendar.YEAR), Integer.parseInt(yearID));
		return new QuarterYear(textQuarter, textYear);
	}
	
	/**
	 * Compares quarterID against keys 1 to 4 in order and returns the label of the first match; an
	 * unknown key such as 01 throws IllegalStateException. If two keys were configured equal, the
	 * lower quarter wins.
	 */
	private String resolveQuarter(String quarterID, boolean regional) {
		String q1KeyL = regional ? regQ1Key : q1Key;
		String q2KeyL = regional ? regQ2Key : q2Key;
		String q3KeyL = regional ? regQ3Key : q3Key;
		String q4KeyL = regional ? regQ4Key : q4Key;
		String q1ValL = regional ? regQ1Val : q1Val;
		String q2ValL = regional ? regQ2Val : q2Val;
		String q3ValL = regional ? regQ3Val : q3Val;
		String q4ValL = regional ? regQ4Val : q4Val;
		if (quarterID.equals(q1KeyL)) {
			return q1ValL;
		} else if (quarterID.equals(q2KeyL)) {
			return q2ValL;
		} else if (quarterID.equals(q3KeyL)) {
			return q3ValL;
		} else if (quarterID.equals(q4KeyL)) {
			return q4ValL;
		} else {
			throw new IllegalStateException("Неправильный идентификатор квартала " + quarterID);
		}
	}
	
	// Finds the most recent of the last ten years whose last digit equals yearID
	private String resolveYear(int currentYear, int yearID) {
		// With yearID 3 and a current year ending in 5, the loop stops at i = 2. Every last digit
		// occurs once in ten consecutive years, so any yearID from 0 to 9 is found, and the
		// exception is reached only for values outside that range.
		for (int i = 0; i < 10; i++) {
			String yearBefore = String.valueOf(currentYear - i);
			if (lastDigit(yearBefore) == yearID) {
				return yearBefore;
			}
		}
		throw new RuntimeException("Не удалось распознать год декларации " + yearID);
	}
	
	private static int lastDigit(String year) {
		// Takes the final character of the year's decimal text as an int.
		return Integer.parseInt(year.substring(year.length() - 1));
	}

	private String getFileNamePattern() {
		return this.fileNamePattern;
	}

	private String getXmlPattern() {
		return this.xmlPattern;
	}

	private String getReadyPattern() {
		return this.readyPattern;
	}

    private String getRegionalFileNamePattern() {
        return regionalFileNamePattern;
    }

    private String getRegionalXmlPattern() {
        return regionalXmlPattern;
    }

    private String getRegionalReadyPattern() {
        return regionalReadyPattern;
    }

    @lombok.Value
    static class QuarterYear {
		String quarter;
		String year;
	}

	/**
	 * Immutable parse result; Lombok generates private final fields, getters, equals, hashCode and
	 * a constructor taking the fields in the listed order.
	 */
	@lombok.Value
	static class DeclarationFileInfoImpl implements DeclarationFileInfo {
		String prefix;
		String inn;
		/**
		 * The raw quarter-and-year part, kept alongside the quarter label and the full year
		 * derived from it.
		 */
		String quarterAndYear;
		String quarter;
		String year;
		String creationDay;
		String uuid;
		boolean regional;
		/**
		 * The bare declaration name without any extension; the two file names below append the
		 * literal extensions to it.
		 */
		String id;
		String fileName;
		String readyToSendFileName;
	}
}
