/*
 * Checks that each translation in LANGUAGES has every key of its English counterpart, both in the
 * Play messages file under conf and in every properties bundle under src/main/resources that has a
 * French sibling. keys reads a file as UTF-8 properties into a sorted key set. assertSameKeys
 * removes the translated keys from the English ones, so a failure names exactly the missing texts.
 * Extra keys in a translation are allowed.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The language menu offers seven languages (Logins, play.i18n.langs): each has every text of the English
 * default, in the pages' messages and in each core-library bundle that has translations.
 */
class LanguagesTest {

    private static final List<String> LANGUAGES = List.of("de", "fr", "es", "nl", "pl", "pt");

    private static Set<String> keys(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        // The TreeSet keeps the failure message's list of missing keys in sorted order.
        return new TreeSet<>(p.stringPropertyNames());
    }

    private static void assertSameKeys(Path english, Path translated) throws IOException {
        Set<String> missing = keys(english);
        // A translation file that does not exist makes newBufferedReader throw, which also fails
        // the test.
        missing.removeAll(keys(translated));
        assertEquals(Set.of(), missing, translated + " lacks texts");
    }

    @Test
    void everyOfferedLanguageHasEveryText() throws IOException {
        List<Path> bundles;
        try (Stream<Path> files = Files.walk(Path.of("src/main/resources"))) {
            // A bundle counts as an English base only if a _fr file sits next to it.
            // Foo.properties qualifies when Foo_fr.properties exists, but Foo_fr.properties itself
            // does not, since Foo_fr_fr.properties is absent.
            bundles = files.filter(f -> f.toString().endsWith(".properties") && Files.exists(Path.of(f.toString().replace(".properties", "_fr.properties")))).toList();
        }
        for (String language : LANGUAGES) {
            // The Play messages use a dot suffix (messages.de), while bundles use an underscore
            // suffix (Foo_de.properties).
            assertSameKeys(Path.of("conf/messages"), Path.of("conf/messages." + language));
            for (Path bundle : bundles) {
                assertSameKeys(bundle, Path.of(bundle.toString().replace(".properties", "_" + language + ".properties")));
            }
        }
    }
}
