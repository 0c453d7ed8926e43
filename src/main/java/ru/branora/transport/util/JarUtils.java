package ru.branora.transport.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Поиск jar-файлов office-, sp-, xsd-&lt;версия&gt;.jar в каталоге &lt;app.home&gt;/lib и сравнение версий.
 */
public final class JarUtils {

    private JarUtils() {
    }

    /**
     * Если веб-интерфейс ещё не установлен, путь несуществующего office-0.jar: любая версия на сервере новее.
     */
    public static String findOfficeJarPath(String appHome) throws FileNotFoundException {
        try {
            return findJarPath(appHome, "office");
        } catch (FileNotFoundException e) {
            return new File(new File(appHome, "lib"), "office-0.jar").getAbsolutePath();
        }
    }

    public static String findSpJarPath(String appHome) throws FileNotFoundException {
        return findJarPath(appHome, "sp");
    }

    public static String findXsdJarPath(String appHome) throws FileNotFoundException {
        return findJarPath(appHome, "xsd");
    }

    /**
     * Сравнение версий по числовым частям через точку ("1.10" > "1.9").
     *
     * @throws NumberFormatException если часть версии не число
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? Long.parseLong(pa[i].trim()) : 0;
            long vb = i < pb.length ? Long.parseLong(pb[i].trim()) : 0;
            if (va != vb) {
                return Long.compare(va, vb);
            }
        }
        return 0;
    }

    /**
     * Путь к jar-файлу &lt;prefix&gt;-&lt;версия&gt;.jar с наибольшей версией.
     */
    private static String findJarPath(String appHome, String prefix) throws FileNotFoundException {
        File libDir = new File(appHome, "lib");
        Pattern pattern = Pattern.compile(Pattern.quote(prefix) + "-(\\d+(?:\\.\\d+)*)\\.jar");
        File[] files = libDir.listFiles();
        File found = null;
        String foundVersion = null;
        for (File file : files == null ? new File[0] : files) {
            Matcher m = pattern.matcher(file.getName());
            if (file.isFile() && m.matches() && (found == null || compareVersions(m.group(1), foundVersion) > 0)) {
                found = file;
                foundVersion = m.group(1);
            }
        }
        if (found == null) {
            throw new FileNotFoundException("Не найден " + prefix + "-<версия>.jar в " + libDir.getAbsolutePath());
        }
        return found.getAbsolutePath();
    }
}
